/*
 * Contract for models of library classes: a handler names its class, says which method bindings it
 * covers, and applies a call's effect to the PointsToGraph from the argument expressions, both
 * contexts and the invocation node.
 */
package sdr.analysis.pointsto.models;

import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

import sdr.analysis.pointsto.PointsToGraph;
import sdr.analysis.util.AllocationContext;

public interface CustomClassHandler
{
    String getHandledClassName();

    boolean canHandle(IMethodBinding targetMethod);

    boolean handle(IMethodBinding targetMethod,
                   List<Expression> actuals,
                   AllocationContext formalsContext,
                   AllocationContext actualsContext,
                   MethodInvocation methodInvocation,
                   PointsToGraph graph);
}
