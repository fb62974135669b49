package sdr.analysis.conflict;

/**
 * Performs the following per-object test. If any of the following conditions is
 * false the conflict-condition does not apply: <br>
 * <br>
 * <ol>
 * <li>the access types are both WRITE (a write/write conflict will be
 * reported), or one of the access types is WRITE and the other is READ (a
 * read/write conflict will be reported).</li>
 * <br>
 * <li>the lock situations do not have any locks in common</li>
 * <br>
 * <li>the set of base objects for both accesses contains only the same element</li>
 * <br>
 * <li>the field binding is the same for both accesses</li>
 * </ol>
 *
 */
public class DefaultSharedAccessConflictCondition implements SharedAccessConflictCondition {

	@Override
	public boolean conflicting(SharedAccess access1, SharedAccess access2) {
		
		boolean conflictingAccessTypes = (access1.getAccessType() == SharedAccess.ACCESS_TYPE.WRITE
				&& access2.getAccessType() == SharedAccess.ACCESS_TYPE.WRITE)
				|| (access1.getAccessType() == SharedAccess.ACCESS_TYPE.READ
						&& access2.getAccessType() == SharedAccess.ACCESS_TYPE.WRITE)
				|| (access1.getAccessType() == SharedAccess.ACCESS_TYPE.WRITE
						&& access2.getAccessType() == SharedAccess.ACCESS_TYPE.READ);
		boolean noCommonLock = access1.getLocks().disjoint(access2.getLocks());

		boolean sameObjects = (access1.getBaseObjects().size() == 1
				&& access1.getBaseObjects().equals(access2.getBaseObjects())) ? true : false;
		
		boolean sameField = access1.getFieldBinding() == null && access2.getFieldBinding() == null ||
				(access1.getFieldBinding() != null && access2.getFieldBinding() != null) && access1.getFieldBinding().isEqualTo(access2.getFieldBinding());

		if (conflictingAccessTypes && noCommonLock && sameObjects && sameField)
			return true;
		return false;
	}

}
