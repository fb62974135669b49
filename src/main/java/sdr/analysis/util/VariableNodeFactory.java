/*
 * Keeps one node per variable binding key, created on first lookup, and each node holds a separate
 * points-to set for every allocation context, so equal bindings share one node.
 */
package sdr.analysis.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.IVariableBinding;

/**
 * Holds one node per local variable or parameter, each with a points-to set
 * per allocation context.
 *
 */
public class VariableNodeFactory {

	public static class VariableNode {
		private Map<AllocationContext, Set<ObjectAllocation>> pointsToSets = new HashMap<>();

		public void initPointsToSet(AllocationContext context) {
			pointsToSets.computeIfAbsent(context, c -> new HashSet<>());
		}

		/**
		 * Until initPointsToSet has run for this context, this returns an immutable empty set, so
		 * callers must initialize before adding objects.
		 */
		public Set<ObjectAllocation> getPointsToSet(AllocationContext context) {
			return pointsToSets.getOrDefault(context, Set.of());
		}
	}

	private Map<String, VariableNode> nodes = new HashMap<>();

	public VariableNode get(IVariableBinding binding) {
		return nodes.computeIfAbsent(binding.getKey(), k -> new VariableNode());
	}
}
