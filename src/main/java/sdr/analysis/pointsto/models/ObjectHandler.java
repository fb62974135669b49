/*
 * Models calls to java.lang.Object.getClass for the points-to analysis by making the call
 * expression point to the class-literal object of the receiver's type, instead of analysing a
 * method body. canHandle picks out these calls, and handle records the result in the shared
 * PointsToGraph.
 */
package sdr.analysis.pointsto.models;

import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

import sdr.analysis.pointsto.PointsToGraph;
import sdr.analysis.util.AllocationContext;
import sdr.analysis.util.ObjectAllocation;

public class ObjectHandler implements CustomClassHandler
{
    private static final String OBJECT_QUALIFIED_NAME = "java.lang.Object";
    private static final String GET_CLASS_METHOD_NAME = "getClass";

    private static boolean isObjectType(IMethodBinding targetMethod)
    {
        return targetMethod.getDeclaringClass().getTypeDeclaration().getQualifiedName().equals(OBJECT_QUALIFIED_NAME);
    }

    private static boolean isGetClassMethod(IMethodBinding targetMethod)
    {
        return targetMethod.getName().equals(GET_CLASS_METHOD_NAME);
    }

    private static boolean handleGetClassMethod(
            IMethodBinding targetMethod,
            List<Expression> actuals,
            AllocationContext formalsContext,
            AllocationContext actualsContext,
            MethodInvocation methodInvocation,
            PointsToGraph graph)
    {
        // The receiver's type comes from the formals context, so each receiver type gets its own
        // type-literal allocation from the graph. The invocation's points-to set is then keyed by
        // the caller's actuals context.
        ObjectAllocation classObject = graph.getTypeLiteral(formalsContext.getObjectContext().getTypeBinding());
        graph.addToPointsToSet(methodInvocation, actualsContext, classObject);
        return false;
    }

    @Override
    public boolean canHandle(IMethodBinding targetMethod)
    {
        // Both tests must pass, so a method named getClass that is declared in any other class is
        // not taken by this handler.
        if (isObjectType(targetMethod) && isGetClassMethod(targetMethod))
            return true;

        return false;
    }

    @Override
    public boolean handle(IMethodBinding targetMethod,
                          List<Expression> actuals,
                          AllocationContext formalsContext,
                          AllocationContext actualsContext,
                          MethodInvocation methodInvocation,
                          PointsToGraph graph)
    {
        // canHandle has already checked the declaring class, so only the name is tested here, and
        // any other method returns false.
        if (isGetClassMethod(targetMethod))
            return handleGetClassMethod(targetMethod, actuals, formalsContext, actualsContext, methodInvocation, graph);

        return false;
    }


    @Override
    public String getHandledClassName() {
        return OBJECT_QUALIFIED_NAME;
    }
}
