/*
 * Decides whether two shared accesses may conflict. A conflict is reported only when at least one
 * side writes, their lock sets may be disjoint, their possible base objects overlap, and they
 * touch the same field.
 */
package sdr.analysis.conflict;

import java.util.HashSet;
import java.util.Set;

import sdr.analysis.util.ObjectAllocation;

public class WeakSharedAccessConflictCondition implements SharedAccessConflictCondition {

	/**
	 * Conflicting if <br> 
	 * (1) conflicting access types (write-write/read-write/write-read) <br>
	 * (2) may no common locks <br>
	 * (3) may share a base object <br>
	 * (4) same field
	 */
	@Override
	public boolean conflicting(SharedAccess access1, SharedAccess access2) {
		// Every READ/WRITE pairing except READ-READ counts; any other access type value makes this
		// false.
		boolean conflictingAccessTypes = (access1.getAccessType() == SharedAccess.ACCESS_TYPE.WRITE && access2.getAccessType() == SharedAccess.ACCESS_TYPE.WRITE) ||
				 (access1.getAccessType() == SharedAccess.ACCESS_TYPE.READ && access2.getAccessType() == SharedAccess.ACCESS_TYPE.WRITE) || 
				 (access1.getAccessType() == SharedAccess.ACCESS_TYPE.WRITE && access2.getAccessType() == SharedAccess.ACCESS_TYPE.READ); 
		boolean maybeNoCommonLock = access1.getLocks().maybeDisjoint(access2.getLocks());
		
		// Intersects a copy, so retainAll leaves the access's own base-object set untouched; one
		// shared allocation is enough to count as possibly the same object.
		Set<ObjectAllocation> tmp = new HashSet<>(access1.getBaseObjects());
		tmp.retainAll(access2.getBaseObjects());
		boolean maybeSameObj = tmp.size() > 0;
		// Two null field bindings count as the same field; one null and one non-null never do.
		boolean sameField = (access1.getFieldBinding() == null && access2.getFieldBinding() == null) ||
				(access1.getFieldBinding() != null && access2.getFieldBinding() != null &&
				access1.getFieldBinding().isEqualTo(access2.getFieldBinding()));
		if (conflictingAccessTypes && maybeNoCommonLock && maybeSameObj && sameField) {
			return true;
		}
		return false;
	}

}
