/*
 * Tests whether two shared accesses conflict, leaving the rule to implementations.
 */
package sdr.analysis.conflict;

public interface SharedAccessConflictCondition {

	public boolean conflicting(SharedAccess access1, SharedAccess access2);
	
}
