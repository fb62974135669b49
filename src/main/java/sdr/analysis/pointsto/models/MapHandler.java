/*
 * Models java.util map classes by keeping all keys of a map object in its KEY_ELEMENT field and
 * all values in its COLLECTION_ELEMENT field. The map object is the one taken from formalsContext.
 * put writes both fields from its arguments, get returns every stored value, and keySet returns a
 * synthetic collection object whose elements are the keys. canHandle checks the class and method
 * name, while handle dispatches on the name alone.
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

public interface MapHandler extends CustomClassHandler {
    String PUT_METHOD_NAME = "put";
    String GET_METHOD_NAME = "get";
    String KEYSET_METHOD_NAME = "keySet";

    default boolean isMapType(IMethodBinding targetMethod) {
        return targetMethod.getDeclaringClass().getTypeDeclaration().getQualifiedName().equals(getHandledClassName());
    }

    default boolean isGetMethod(IMethodBinding targetMethod) {
        return targetMethod.getName().equals(GET_METHOD_NAME);
    }

    default boolean isPutMethod(IMethodBinding targetMethod) {
        return targetMethod.getName().equals(PUT_METHOD_NAME);
    }

    default boolean isKeySetMethod(IMethodBinding targetMethod) {
        return targetMethod.getName().equals(KEYSET_METHOD_NAME);
    }

    default boolean handlePutMethod(
            IMethodBinding targetMethod,
            List<Expression> actuals,
            AllocationContext formalsContext,
            AllocationContext actualsContext,
            MethodInvocation methodInvocation,
            PointsToGraph graph) {

        // put(key, value): argument 0 goes to the keys and argument 1 to the values; both sets
        // only grow.
        formalsContext.getObjectContext().addFieldValue(
                ObjectAllocation.KEY_ELEMENT,
                graph.getPointsToSet(actuals.get(0), actualsContext));

        formalsContext.getObjectContext().addFieldValue(
                ObjectAllocation.COLLECTION_ELEMENT,
                graph.getPointsToSet(actuals.get(1), actualsContext));

        return false;
    }

    default boolean handleGetMethod(
            IMethodBinding targetMethod,
            List<Expression> actuals,
            AllocationContext formalsContext,
            AllocationContext actualsContext,
            MethodInvocation methodInvocation,
            PointsToGraph graph) {
        // The key argument is ignored, so the result is every value ever put into this map object.
        graph.addToPointsToSet(
                methodInvocation,
                actualsContext,
                formalsContext.getObjectContext().getFieldValue(ObjectAllocation.COLLECTION_ELEMENT));

        return false;
    }

    default boolean handleKeySetMethod(
            IMethodBinding targetMethod,
            List<Expression> actuals,
            AllocationContext formalsContext,
            AllocationContext actualsContext,
            MethodInvocation methodInvocation,
            PointsToGraph graph) {
        // The synthetic set is allocated at the invocation with the invocation's resolved return
        // type, in the caller's context.
        ObjectAllocation syntheticReturnValue = graph.getInstanceObject(
                new ObjectAllocationFactory.ObjectCreation(methodInvocation, methodInvocation.resolveMethodBinding().getReturnType()),
                actualsContext);

        // The keys become this object's COLLECTION_ELEMENT, so code that reads elements from it,
        // as array and list reads do, sees them.
        syntheticReturnValue.addFieldValue(
                ObjectAllocation.COLLECTION_ELEMENT,
                formalsContext.getObjectContext().getFieldValue(ObjectAllocation.KEY_ELEMENT));

        // The keySet call's result points to the synthetic set object in the caller's context.
        graph.addToPointsToSet(methodInvocation, actualsContext, syntheticReturnValue);

        return false;
    }

    @Override
    default boolean canHandle(IMethodBinding targetMethod) {
        if (isMapType(targetMethod) && (isPutMethod(targetMethod)
                || isGetMethod(targetMethod)
                || isKeySetMethod(targetMethod))) {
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
                           PointsToGraph graph) {
        if (isPutMethod(targetMethod))
            return handlePutMethod(targetMethod, actuals, formalsContext, actualsContext, methodInvocation, graph);
        if (isGetMethod(targetMethod))
            return handleGetMethod(targetMethod, actuals, formalsContext, actualsContext, methodInvocation, graph);
        if (isKeySetMethod(targetMethod))
            return handleKeySetMethod(targetMethod, actuals, formalsContext, actualsContext, methodInvocation, graph);

        return false;
    }
}
