/*
 * Models a Set's add call for points-to analysis by merging the points-to set of the first
 * argument into the receiver's collection-element field. canHandle accepts a call only when its
 * declaring type is the handled class and its name is add. handle then dispatches on the name
 * alone, so the declaring-type check happens only in canHandle.
 */
package sdr.analysis.pointsto.models;

import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

import sdr.analysis.pointsto.PointsToGraph;
import sdr.analysis.util.AllocationContext;
import sdr.analysis.util.ObjectAllocation;

/**
 * Handler implementation for add calls on set objects.
 * 
 *
 */
public interface SetHandler extends CustomClassHandler {

	static final String ADD_METHOD_NAME = "add";

	default boolean isSetType(IMethodBinding targetMethod) {
		// getTypeDeclaration maps a parameterized type such as Set<String> to its generic
		// declaration, so every instantiation matches the single qualified name.
		return targetMethod.getDeclaringClass().getTypeDeclaration().getQualifiedName().equals(getHandledClassName());
	}

	default boolean isAddMethod(IMethodBinding targetMethod) {
		return targetMethod.getName().equals(ADD_METHOD_NAME);
	}

	default boolean handleAddMethod(IMethodBinding targetMethod, List<Expression> actuals,
			AllocationContext formalsContext, AllocationContext actualsContext, MethodInvocation methodInvocation,
			PointsToGraph graph) {
			
		// Requires at least one argument. All added values are merged into one COLLECTION_ELEMENT
		// field of the receiver, with no record of order or position.
		formalsContext.getObjectContext().addFieldValue(ObjectAllocation.COLLECTION_ELEMENT, 
				graph.getPointsToSet(actuals.get(0), actualsContext));
		return false;
	}

	@Override
	default boolean canHandle(IMethodBinding targetMethod) {
		
		if(isSetType(targetMethod)) {
			if(isAddMethod(targetMethod)) {
				return true;
			}
		}
		return false;
	}

	@Override
	default boolean handle(IMethodBinding targetMethod, List<Expression> actuals, AllocationContext formalsContext,
			AllocationContext actualsContext, MethodInvocation methodInvocation, PointsToGraph graph) {

		if(isAddMethod(targetMethod)) {
			return handleAddMethod(targetMethod, actuals, formalsContext, actualsContext, methodInvocation, graph);
		}
		return false;
	}

}
