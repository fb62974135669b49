/*
 * Models Class.newInstance for the points-to analysis by allocating an object of the class's type
 * argument at the invocation and making the invocation point to it. canHandle selects newInstance
 * declared on java.lang.Class. handle then dispatches on the method name alone.
 */
package sdr.analysis.pointsto.models;

import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

import sdr.analysis.pointsto.PointsToGraph;
import sdr.analysis.util.AllocationContext;
import sdr.analysis.util.ObjectAllocation;
import sdr.analysis.util.ObjectAllocationFactory;

public class ClassHandler implements CustomClassHandler {
    private static final String CLASS_QUALIFIED_NAME = "java.lang.Class";
    private static final String NEW_INSTANCE_METHOD_NAME = "newInstance";

    private static boolean isClassType(IMethodBinding targetMethod)
    {
        // Compares the erased declaration, so a call on Class<Foo> matches java.lang.Class.
        return targetMethod.getDeclaringClass().getTypeDeclaration().getQualifiedName().equals(CLASS_QUALIFIED_NAME);
    }

    private static boolean isNewInstanceMethod(IMethodBinding targetMethod)
    {
        return targetMethod.getName().equals(NEW_INSTANCE_METHOD_NAME);
    }

    private static boolean handleNewInstanceMethod(
            IMethodBinding targetMethod,
            List<Expression> actuals,
            AllocationContext formalsContext,
            AllocationContext actualsContext,
            MethodInvocation methodInvocation,
            PointsToGraph graph)
    {
        if (formalsContext.getObjectContext().getTypeBinding().getName().contains("Action"))
        {
            System.out.println(formalsContext.getObjectContext().getTypeBinding().getQualifiedName());
        }

        // The new object's type is the first type argument of the receiver's Class type: for
        // Class<Foo> it is Foo. This assumes the receiver type is parameterized so that index 0
        // exists. The invocation node is the allocation site, and actualsContext is the caller's
        // context.
        ObjectAllocation implicitObject = graph.getInstanceObject(new ObjectAllocationFactory.ObjectCreation(
                        methodInvocation,
                        formalsContext.getObjectContext().getTypeBinding().getTypeArguments()[0]),
                actualsContext);

        // The call's result points to the new object in the caller's context.
        graph.addToPointsToSet(methodInvocation, actualsContext, implicitObject);
        return false;
    }

    @Override
    public boolean canHandle(IMethodBinding targetMethod)
    {
        if (isClassType(targetMethod) && isNewInstanceMethod(targetMethod))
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
        // Only the name is checked here; the java.lang.Class check is done in canHandle.
        if (isNewInstanceMethod(targetMethod))
            return handleNewInstanceMethod(targetMethod, actuals, formalsContext, actualsContext, methodInvocation, graph);

        return false;
    }

    @Override
    public String getHandledClassName() {
        return CLASS_QUALIFIED_NAME;
    }
}
