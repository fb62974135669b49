/*
 * Models java.util list classes by merging all elements of a list into one COLLECTION_ELEMENT
 * field on the object taken from formalsContext, which these handlers treat as the list being
 * called. add and set write the element argument's points-to set into that field. get and
 * element-returning remove copy the field into the invocation's points-to set. Positions are not
 * tracked. Implementers here supply only getHandledClassName, and canHandle and handle dispatch on
 * the method name.
 */
package sdr.analysis.pointsto.models;

import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

import sdr.analysis.pointsto.PointsToGraph;
import sdr.analysis.util.AllocationContext;
import sdr.analysis.util.ObjectAllocation;

public interface ListHandler extends CustomClassHandler
{
    /**
     * Matched against the binding's name only, so every overload of a name is accepted.
     */
    String ADD_METHOD_NAME = "add";
    String GET_METHOD_NAME = "get";
    String REMOVE_METHOD_NAME = "remove";
    String SET_METHOD_NAME = "set";

    default boolean isListType(IMethodBinding targetMethod)
    {
        // getTypeDeclaration drops type arguments, so ArrayList<String> compares as
        // java.util.ArrayList.
        return targetMethod.getDeclaringClass().getTypeDeclaration().getQualifiedName().equals(getHandledClassName());
    }

    default boolean isAddMethod(IMethodBinding targetMethod)
    {
        return targetMethod.getName().equals(ADD_METHOD_NAME);
    }

    default boolean isGetMethod(IMethodBinding targetMethod) {
        return targetMethod.getName().equals(GET_METHOD_NAME);
    }

    default boolean isRemoveMethod(IMethodBinding targetMethod) {
        return targetMethod.getName().equals(REMOVE_METHOD_NAME);
    }

    default boolean isSetMethod(IMethodBinding targetMethod) {
        return targetMethod.getName().equals(SET_METHOD_NAME);
    }

    default boolean handleAddMethod(
            IMethodBinding targetMethod,
            List<Expression> actuals,
            AllocationContext formalsContext,
            AllocationContext actualsContext,
            MethodInvocation methodInvocation,
            PointsToGraph graph)
    {
        int parameterCount = targetMethod.getParameterTypes().length;

        // The element is the last declared parameter: add(E) has one parameter and reads
        // actuals.get(0), while add(int, E) has two and reads actuals.get(1).
        Expression addedObject = actuals.get(parameterCount - 1);
        // Elements are added to the field and none are removed.
        formalsContext.getObjectContext().addFieldValue(
                ObjectAllocation.COLLECTION_ELEMENT,
                graph.getPointsToSet(addedObject, actualsContext));

        return false;
    }

    default boolean handleGetMethod(
            IMethodBinding targetMethod,
            List<Expression> actuals,
            AllocationContext formalsContext,
            AllocationContext actualsContext,
            MethodInvocation methodInvocation,
            PointsToGraph graph)
    {
        // The index argument is ignored; the call may return any element ever stored in the list.
        graph.addToPointsToSet(
                methodInvocation,
                actualsContext,
                formalsContext.getObjectContext().getFieldValue(ObjectAllocation.COLLECTION_ELEMENT));

        // Unlike the other list handlers, get reports true.
        return true;
    }

    default boolean handleRemoveMethod(
            IMethodBinding targetMethod,
            List<Expression> actuals,
            AllocationContext formalsContext,
            AllocationContext actualsContext,
            MethodInvocation methodInvocation,
            PointsToGraph graph)
    {
        // remove() and remove(int) return the removed element
        if (targetMethod.getParameterTypes().length == 0 || targetMethod.getParameterTypes()[0].isPrimitive())
            return handleGetMethod(targetMethod, actuals, formalsContext, actualsContext, methodInvocation, graph);

        // remove(Object) has a reference parameter and returns a boolean, so it leaves the graph
        // unchanged.
        return false;
    }

    default boolean handleSetMethod(
            IMethodBinding targetMethod,
            List<Expression> actuals,
            AllocationContext formalsContext,
            AllocationContext actualsContext,
            MethodInvocation methodInvocation,
            PointsToGraph graph)
    {
        // set(int, E) has two parameters, so the shared add logic stores actuals.get(1). The
        // replaced element that set returns is not added to the invocation.
        return handleAddMethod(targetMethod, actuals, formalsContext, actualsContext, methodInvocation, graph);
    }

    @Override
    default boolean canHandle(IMethodBinding targetMethod)
    {
        // Requires both the declaring class and one of the four names.
        if (isListType(targetMethod) && (isAddMethod(targetMethod)
                || isGetMethod(targetMethod)
                || isRemoveMethod(targetMethod)
                || isSetMethod(targetMethod)))
        {
            return true;
        }

        return false;
    }

    @Override
    default boolean handle(IMethodBinding targetMethod,
                          List<Expression> actuals,
                          AllocationContext formalsContext,
                          AllocationContext actualsContext,
                          MethodInvocation methodInvocation,
                          PointsToGraph graph)
    {
        if (isAddMethod(targetMethod))
            return handleAddMethod(targetMethod, actuals, formalsContext, actualsContext, methodInvocation, graph);
        if (isGetMethod(targetMethod))
            return handleGetMethod(targetMethod, actuals, formalsContext, actualsContext, methodInvocation, graph);
        if (isRemoveMethod(targetMethod))
            return handleRemoveMethod(targetMethod, actuals, formalsContext, actualsContext, methodInvocation, graph);
        if (isSetMethod(targetMethod))
            return handleSetMethod(targetMethod, actuals, formalsContext, actualsContext, methodInvocation, graph);

        return false;
    }
}
