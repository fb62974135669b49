/*
 * Implements the points-to graph by storing each points-to set in one of four places, chosen by
 * the expression. Local variables use per-context nodes from VariableNodeFactory. Instance fields,
 * static fields and array elements are named field values on ObjectAllocation objects: static
 * fields sit on a per-type static stub, and array elements sit under COLLECTION_ELEMENT. Any other
 * expression keeps a per-context map as an AST node property. getPointsToSetRaw reads and
 * addToPointsToSet writes with the same dispatch, so a write is seen by a later read. The base
 * objects of field and array accesses are looked up through getPointsToSet, so the sampling
 * strategy applies to them.
 */
package sdr.analysis.pointsto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.TypeLiteral;

import sdr.analysis.pointsto.sampling.PointsToSetSamplingStrategy;
import sdr.analysis.util.AllocationContext;
import sdr.analysis.util.FieldAccessUtils;
import sdr.analysis.util.ObjectAllocation;
import sdr.analysis.util.ObjectAllocationFactory;
import sdr.analysis.util.TypeBindingUtils;
import sdr.analysis.util.VariableNodeFactory;

public class PointsToGraphImpl implements PointsToGraph
{
    /**
     * Source of every allocation this graph hands out: instance objects, static stubs, type
     * literals and the default context all come from this factory.
     */
    ObjectAllocationFactory objectFactory = new ObjectAllocationFactory();
    /**
     * Maps each local variable binding to the node that holds its points-to sets, one set per
     * AllocationContext.
     */
    VariableNodeFactory nodeFactory = new VariableNodeFactory();

    /**
     * Applied only in getPointsToSet; getPointsToSetRaw returns unsampled sets.
     */
    PointsToSetSamplingStrategy samplingStrategy;

    public VariableNodeFactory getNodeFactory()
    {
        return this.nodeFactory;
    }

    public ObjectAllocationFactory getObjectFactory()
    {
        return this.objectFactory;
    }

    PointsToGraphImpl(PointsToSetSamplingStrategy samplingStrategy)
    {
        this.samplingStrategy = samplingStrategy;
    }

    /**
     * Walks outward from context through each object's enclosing object context until
     * TypeBindingUtils.isSuperOrSameClass accepts its type declaration against the field's
     * declaring class. If no object matches, it stops at the global object and returns that. Take
     * a field of an outer class read inside an inner-class instance: the inner object fails the
     * test, so its enclosing object is returned. Type declarations are compared so that
     * Box<String> and Box<T> count as the same class.
     */
    @Override
    public ObjectAllocation findScopeObject(IVariableBinding binding, ObjectAllocation context)
    {
        for (; !context.isGlobal(); context = context.getContext().getObjectContext())
        {
            if (TypeBindingUtils.isSuperOrSameClass(context.getTypeBinding().getTypeDeclaration(),
                    binding.getDeclaringClass().getTypeDeclaration()))
            {
                break;
            }
        }

        return context;
    }

    /**
     * Same outward walk for a method's declaring class, but without the global-object stop: the
     * loop ends only on a match.
     */
    @Override
    public ObjectAllocation findScopeObject(IMethodBinding binding, ObjectAllocation context)
    {
        for (; ; context = context.getContext().getObjectContext())
        {
            if (TypeBindingUtils.isSuperOrSameClass(context.getTypeBinding().getTypeDeclaration(),
                    binding.getDeclaringClass().getTypeDeclaration()))
            {
                break;
            }
        }

        return context;
    }

    /**
     * Same walk keyed on a type binding; getPointsToSetRaw uses it to resolve a qualified this
     * such as Outer.this.
     */
    @Override
    public ObjectAllocation findScopeObject(ITypeBinding binding, ObjectAllocation context)
    {
        for (; ; context = context.getContext().getObjectContext())
        {
            if (TypeBindingUtils.isSuperOrSameClass(context.getTypeBinding().getTypeDeclaration(),
                    binding.getTypeDeclaration()))
            {
                break;
            }
        }

        return context;
    }

    @Override
    public Set<ObjectAllocation> getPointsToSet(Expression expr, AllocationContext context)
    {
        // The base objects and the element or field sets read through them are reduced by the
        // sampling strategy here, while the sets stored in the graph stay whole.
        return this.samplingStrategy.sample(getPointsToSetRaw(expr, context));
    }

    /**
     * Dispatches on the expression's form and returns the stored set itself where one exists, not
     * a copy. Adding to the result of the property or local-variable branches therefore changes
     * the graph.
     */
    public Set<ObjectAllocation> getPointsToSetRaw(Expression expr, AllocationContext context)
    {
        if (expr instanceof ThisExpression)
        {
            ThisExpression thisExpr = (ThisExpression) expr;
            // Unqualified this is the current object context; a qualified this walks out to the
            // enclosing object of the qualifier's type.
            if (thisExpr.getQualifier() == null)
            {
                return Set.of(context.getObjectContext());
            }
            else
            {
                return Set.of(findScopeObject(thisExpr.getQualifier().resolveTypeBinding(), context.getObjectContext()));
            }
        }
        else if (expr instanceof TypeLiteral)
        {
            return Set.of(objectFactory.getTypeLiteral((TypeLiteral)expr));
        }
        else if (expr instanceof ArrayAccess)
        {
            // All indices of an array share one element set, so a[i] with a pointing to {A1, A2}
            // yields the union of A1's and A2's COLLECTION_ELEMENT values.
            expr = ((ArrayAccess)expr).getArray();
            return getPointsToSet(expr, context).stream()
                    .flatMap(obj -> obj.getFieldValue(ObjectAllocation.COLLECTION_ELEMENT).stream())
                    .collect(Collectors.toSet());
        }

        IVariableBinding variableBinding = FieldAccessUtils.getIVariableBinding(expr);
        if (variableBinding == null)
        {
            // expressions without a variable binding keep their points-to sets as an AST node property
            return getPointsToSetProperty(expr).computeIfAbsent(context, c -> new HashSet<>());
        }
        else if (FieldAccessUtils.isLocalVar(variableBinding))
        {
            return nodeFactory.get(variableBinding).getPointsToSet(context);
        }
        else if (FieldAccessUtils.isObjectField(variableBinding))
        {
            Expression baseExpr = FieldAccessUtils.getBaseExpression(expr);
            // A field named without a base expression, such as count instead of o.count, belongs
            // to the enclosing object found by findScopeObject.
            if (baseExpr == null)
            {
                return findScopeObject(variableBinding, context.getObjectContext())
                        .getFieldValue(variableBinding.getName());
            }
            else
            {
                // With a base expression, the result is the union of that field over every object
                // the base may point to.
                return getPointsToSet(baseExpr, context)
                        .stream()
                        .flatMap(obj -> obj.getFieldValue(variableBinding.getName()).stream())
                        .collect(Collectors.toSet());
            }
        }
        else if (FieldAccessUtils.isStaticField(variableBinding))
        {
            // Static fields live on a single stub per declaring type declaration, shared by all
            // contexts.
            return objectFactory.getStaticStub(variableBinding.getDeclaringClass().getTypeDeclaration())
                    .getFieldValue(variableBinding.getName());
        }
        else
        {
            // A binding that is none of local, object field or static field gets the shared
            // immutable empty set, which must not be added to.
            return EMPTY_POINTS_TO_SET;
        }
    }

    @Override
    public boolean addToPointsToSet(Expression expr, AllocationContext context, ObjectAllocation obj)
    {
        return addToPointsToSet(expr, context, Set.of(obj));
    }


    /**
     * Key under which the per-context map is attached to an AST node.
     */
    public static final String EXPR_POINTS_TO_SET_PROPERTY_NAME = "exprPointsToSet";
    /**
     * Creates the map lazily on first access and attaches it to the node. The unchecked cast
     * relies on this property holding only maps written here.
     */
    private Map<AllocationContext, Set<ObjectAllocation>> getPointsToSetProperty(Expression expr)
    {
        Map<AllocationContext, Set<ObjectAllocation>> pointsToSets;
        Object pointsToSetPropertyValue = expr.getProperty(EXPR_POINTS_TO_SET_PROPERTY_NAME);
        if (pointsToSetPropertyValue == null)
        {
            pointsToSets = new HashMap<>();
            expr.setProperty(EXPR_POINTS_TO_SET_PROPERTY_NAME, pointsToSets);
        }
        else
        {
            pointsToSets = (Map<AllocationContext, Set<ObjectAllocation>>)pointsToSetPropertyValue;
        }

        return pointsToSets;
    }

    @Override
    public boolean addToPointsToSet(Expression expr, AllocationContext context, Set<ObjectAllocation> objs)
    {
        // A null target is ignored and reports false.
        if (expr == null)
            return false;

        // Array stores add objs to every array object the array expression may point to, whatever
        // the index, and nothing is ever removed. This branch returns before the binding lookup.
        if (expr instanceof ArrayAccess)
        {
            expr = ((ArrayAccess)expr).getArray();
            for (ObjectAllocation array : getPointsToSet(expr, context))
            {
                array.addFieldValue(ObjectAllocation.COLLECTION_ELEMENT, objs);
            }

            return false;
        }

        IVariableBinding lhsVariableBinding = FieldAccessUtils.getIVariableBinding(expr);
        if (lhsVariableBinding == null)
        {
            // expressions without a variable binding keep their points-to sets as an AST node property
            getPointsToSetProperty(expr)
                    .computeIfAbsent(context, c -> new HashSet<>())
                    .addAll(objs);
        }
        else if (FieldAccessUtils.isLocalVar(lhsVariableBinding))
        {
            // The node's set for this context is prepared first and then extended; the read path
            // does not make this call.
            getNodeFactory().get(lhsVariableBinding).initPointsToSet(context);

            getNodeFactory()
                    .get(lhsVariableBinding)
                    .getPointsToSet(context)
                    .addAll(objs);

        }
        else if (FieldAccessUtils.isObjectField(lhsVariableBinding))
        {
            Expression baseExpr = FieldAccessUtils.getBaseExpression(expr);
            // Owner objects are chosen as in getPointsToSetRaw: the enclosing scope object for a
            // bare field name, otherwise every object the base may point to. Each owner gets all
            // of objs added.
            Set<ObjectAllocation> baseObjects = baseExpr == null ?
                    Set.of(findScopeObject(lhsVariableBinding, context.getObjectContext()))
                    : getPointsToSet(baseExpr, context);

            for (ObjectAllocation baseObject : baseObjects)
            {
                baseObject.addFieldValue(lhsVariableBinding.getName(), objs);
            }
        }
        else if (FieldAccessUtils.isStaticField(lhsVariableBinding))
        {
            getObjectFactory().getStaticStub(lhsVariableBinding.getDeclaringClass().getTypeDeclaration())
                    .addFieldValue(lhsVariableBinding.getName(), objs);
        }

        // Every path of this method ends by returning false.
        return false;
    }

    /**
     * Built with Set.of, so any attempt to add to it throws UnsupportedOperationException.
     */
    private static final Set<ObjectAllocation> EMPTY_POINTS_TO_SET = Set.of();

    @Override
    public ObjectAllocation getInstanceObject(ObjectAllocationFactory.ObjectCreation creation, AllocationContext context)
    {
        return objectFactory.getInstanceObject(creation, context);
    }

    @Override
    public ObjectAllocation getStaticStub(ITypeBinding typeBinding) {
        return objectFactory.getStaticStub(typeBinding);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("all allocated objects:\n");
        // Lists each object the factory has allocated, one per line, with no field contents beyond
        // what the object's own toString prints.
        for (ObjectAllocation obj : getObjectFactory().getAllObjects())
        {
            sb.append("  ")
                    .append(obj)
                    .append("\n");
        }
        return sb.toString();
    }

    @Override
    public ObjectAllocation getTypeLiteral(ITypeBinding typeBinding)
    {
        return objectFactory.getTypeLiteral(typeBinding);
    }

    @Override
    public AllocationContext getDefaultContext() {
        return objectFactory.DEFAULT_CONTEXT;
    }
}
