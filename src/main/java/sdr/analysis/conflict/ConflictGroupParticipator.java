package sdr.analysis.conflict;

import java.util.Set;

import sdr.analysis.util.ObjectAllocation;

/**
 * A thread taking part in a conflict group together with its shared accesses.
 *
 */
public class ConflictGroupParticipator {
	private ObjectAllocation thread;
	private Set<SharedAccess> sharedAccesses;

	public ConflictGroupParticipator(ObjectAllocation thread, Set<SharedAccess> sharedAccesses) {
		this.thread = thread;
		this.sharedAccesses = sharedAccesses;
	}

	public ObjectAllocation getThread() {
		return thread;
	}

	public Set<SharedAccess> getSharedAccesses() {
		return sharedAccesses;
	}

}
