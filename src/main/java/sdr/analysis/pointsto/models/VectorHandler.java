/*
 * Models Vector calls for points-to analysis on top of the list model it extends. addElement
 * writes the first argument's points-to set into the receiver's collection-element field, and
 * elementAt reads that field back into the call expression's points-to set. Calls not matched by
 * these two names fall through to the inherited list handling.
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
 * Handler implementation for method calls on java.util.Vector objects.
 * 
 *
 */
public class VectorHandler implements ListHandler {

	public static final String ADD_ELEMENT_METHOD_NAME = "addElement";
	public static final String GET_ELEMENT_AT_METHOD_NAME = "elementAt";

	@Override
	public String getHandledClassName() {
		return "java.util.Vector";
	}

	/**
	 * getTypeDeclaration lets a parameterized Vector<T> match the raw qualified name
	 * "java.util.Vector".
	 */
	boolean isVectorType(IMethodBinding targetMethod) {
		return targetMethod.getDeclaringClass().getTypeDeclaration().getQualifiedName().equals(getHandledClassName());
	}

	boolean isAddElementMethod(IMethodBinding targetMethod) {
		return targetMethod.getName().equals(ADD_ELEMENT_METHOD_NAME);
	}

	boolean isElementAtMethod(IMethodBinding targetMethod) {
		return targetMethod.getName().equals(GET_ELEMENT_AT_METHOD_NAME);
	}

	@Override
	public boolean canHandle(IMethodBinding targetMethod) {
		// The inherited list checks run first, and the Vector-specific names are tried only when
		// they reject the call.
		if (ListHandler.super.canHandle(targetMethod)) {
			return true;
		}
		if (isVectorType(targetMethod)) {
			// The name check applies only when the declaring type is exactly Vector.
			if (isAddElementMethod(targetMethod) || isElementAtMethod(targetMethod)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean handle(IMethodBinding targetMethod, List<Expression> actuals, AllocationContext formalsContext,
			AllocationContext actualsContext, MethodInvocation methodInvocation, PointsToGraph graph) {

		// The Vector-specific names are tested before delegating, so the inherited handler never
		// sees addElement or elementAt.
		if (isAddElementMethod(targetMethod)) {
			return handleAddElementMethod(targetMethod, actuals, formalsContext, actualsContext, methodInvocation,
					graph);
		}

		if (isElementAtMethod(targetMethod)) {
			return handleGetElementAtMethod(targetMethod, actuals, formalsContext, actualsContext, methodInvocation,
					graph);
		}
		return ListHandler.super.handle(targetMethod, actuals, formalsContext, actualsContext, methodInvocation, graph);
	}

	private boolean handleGetElementAtMethod(IMethodBinding targetMethod, List<Expression> actuals,
			AllocationContext formalsContext, AllocationContext actualsContext, MethodInvocation methodInvocation,
			PointsToGraph graph) {

		// The index argument is ignored, so the result may point to anything ever added to this
		// vector's object context. The value lands in the caller's context, keyed by the
		// invocation expression.
		graph.addToPointsToSet(methodInvocation, actualsContext,
				formalsContext.getObjectContext().getFieldValue(ObjectAllocation.COLLECTION_ELEMENT));

		return false;
	}

	private boolean handleAddElementMethod(IMethodBinding targetMethod, List<Expression> actuals,
			AllocationContext formalsContext, AllocationContext actualsContext, MethodInvocation methodInvocation,
			PointsToGraph graph) {
			
		// Same effect as add: the first argument, which must be present, is merged into the
		// element field.
		formalsContext.getObjectContext().addFieldValue(ObjectAllocation.COLLECTION_ELEMENT, 
				graph.getPointsToSet(actuals.get(0), actualsContext));
		return false;
	}

}
