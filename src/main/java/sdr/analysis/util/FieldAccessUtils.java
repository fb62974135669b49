/*
 * Finds which abstract objects own the field that a name or field-access expression reads or
 * writes, using a PointsToGraph. getBaseObjectsOfFieldAccess drives the flow. getIVariableBinding
 * resolves the variable binding, and isLocalVar and isObjectField classify it. For qualified
 * accesses, getBaseExpression supplies the qualifier whose points-to set gives the owners. Static
 * fields map to one stub per declaring class. All methods are static and keep no state.
 */
package sdr.analysis.util;

import java.util.Set;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;

import sdr.analysis.pointsto.PointsToGraph;

public class FieldAccessUtils {

    /**
     * Return the objects whose field is accessed by the given expression.
     * Handles SimpleName, QualifiedName and FieldAccess; static fields map to
     * the static stub of their declaring class.
     */
    public static Set<ObjectAllocation> getBaseObjectsOfFieldAccess(Expression node, AllocationContext context, PointsToGraph graph) {

        IVariableBinding variableBinding = getIVariableBinding(node);

        // Expressions that are not names or field accesses, and names that resolve to types or
        // packages, end here with an empty set.
        if (variableBinding == null)  {
            return Set.of();
        }

        // Final fields, static or not, report no base objects.
        if (Modifier.isFinal(variableBinding.getModifiers())) {
            return Set.of();
        }

        
        // Locals and parameters belong to no object, so there is nothing to report.
        if (isLocalVar(variableBinding)) {
            return Set.of();
        }

        Set<ObjectAllocation> baseObjects;

        if (isObjectField(variableBinding)) {
            
            // For `a.b.f` this is `a.b`, and the owners are whatever `a.b` may point to.
            Expression baseExpr = getBaseExpression(node);

            if (baseExpr != null) {
                baseObjects = graph.getPointsToSet(baseExpr, context);
            } else {
                // A bare name such as `f` has no qualifier, so its owner is taken as the scope
                // object for the binding in the current object context.
                baseObjects = Set.of(graph.findScopeObject(variableBinding, context.getObjectContext()));
            }

        } else {
            // getTypeDeclaration maps a parameterized class such as `Box<String>` to its generic
            // declaration, so every instantiation shares one static stub.
            baseObjects = Set.of(graph.getStaticStub(variableBinding.getDeclaringClass().getTypeDeclaration()));
        }

        return baseObjects;

    }

    /**
     * Returns the explicit qualifier, or null for a bare SimpleName and for any other expression
     * kind.
     */
    public static Expression getBaseExpression(Expression expr) {

        if (expr instanceof QualifiedName) {
            return ((QualifiedName) expr).getQualifier();
            
        }

        if (expr instanceof FieldAccess) {
            return ((FieldAccess) expr).getExpression();
        }

        if (expr instanceof SimpleName) {
            
           return null;

        }

        // TODO ArrayAccess
        // TODO more

        return null;

    }

    public static boolean isObjectField(IVariableBinding binding) {

        // Null or non-field bindings give false, as they do in the two checks below.
        if (binding != null && binding.isField() && !Modifier.isStatic(binding.getModifiers())) {
            return true;
        }

        return false;
       
    }

    public static boolean isStaticField(IVariableBinding binding) {
        
        if (binding != null && binding.isField() && Modifier.isStatic(binding.getModifiers())) {
            return true;
        }

        return false;

    }

    public static boolean isLocalVar(IVariableBinding binding) {

        // Any non-field variable counts here, including method parameters.
        if (binding != null && !binding.isField()) {
            return true;
        }

        return false;

    }

    public static IVariableBinding getIVariableBinding(Expression name) {
        if (name instanceof SimpleName) {
            IBinding binding = ((SimpleName) name).resolveBinding();

            if (binding instanceof IVariableBinding) {
                return (IVariableBinding) binding;
            }

            return null;

        } else if (name instanceof QualifiedName) {

            QualifiedName qualifiedName = (QualifiedName) name;
            IBinding binding = qualifiedName.resolveBinding();

            if (binding instanceof IVariableBinding) {
                return (IVariableBinding) binding;
            }

            return null;

        } else if (name instanceof FieldAccess) {

            FieldAccess fieldAccess = (FieldAccess) name;
            // Unlike the name branches, this needs no instanceof check, because the field binding
            // is already typed as a variable binding.
            return fieldAccess.resolveFieldBinding();
            
        } else {
            // TODO handle other cases?
            return null;
        }

    }
    
}
