/*
 * Records the allocations locked at an access as a stack of allocation sets, copying each level on
 * construction, and compares two records; disjoint fails once any level of one shares an
 * allocation with any level of the other, whatever the nesting depth.
 */
package sdr.analysis.conflict;

import java.util.Collections;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import sdr.analysis.util.ObjectAllocation;

public class LockSituation {
	/**
	 * Its stack is empty, so both checks return true against any other situation.
	 */
	public static LockSituation EMPTY_LOCK = new LockSituation();
	Stack<Set<ObjectAllocation>> locksStack = new Stack<>();

	private LockSituation() {
	}

	public LockSituation(Stack<Set<ObjectAllocation>> locksStack) {
		for (Set<ObjectAllocation> locks : locksStack) {
			this.locksStack.push(Set.copyOf(locks));
		}
	}

	public boolean disjoint(LockSituation other) {
		for (int i = 0; i < locksStack.size(); i++) {
			for (int j = 0; j < other.locksStack.size(); j++) {
				if (!Collections.disjoint(locksStack.get(i), other.locksStack.get(j))) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean maybeDisjoint(LockSituation other) {
		for (int i = 0; i < locksStack.size(); i++) {
			for (int j = 0; j < other.locksStack.size(); j++) {
				// Only single-allocation levels can rule out disjointness here, and the
				// allocations are compared by reference, not equals.
				if (locksStack.get(i).size() == 1 && other.locksStack.get(j).size()==1 ) {
					if(locksStack.get(i).iterator().next() == other.locksStack.get(j).iterator().next())
					{
						return false;						
					}
				}
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return locksStack.stream()
				.map(s -> s.stream().map(o -> o.getId() + "").sorted().collect(Collectors.joining(", ")))
				.collect(Collectors.joining(" | "));
	}
}
