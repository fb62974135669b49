/*
 * Checks every pair of a copied list of shared-access sets with the conflict condition set before
 * perform (the default one otherwise) and concatenates the conflict groups each pair returns.
 */
package sdr.analysis.conflict;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConflictAnalysis {

	List<SharedAccessesSet> sharedAccessesSets = new ArrayList<>();

	public ConflictAnalysis(List<SharedAccessesSet> sharedAccessesSets) {
		this.sharedAccessesSets.addAll(sharedAccessesSets);
	}

	SharedAccessConflictCondition conflictCondition = new DefaultSharedAccessConflictCondition();

	public void setConflictCondition(SharedAccessConflictCondition conflictCondition) {
		this.conflictCondition = conflictCondition;
	}

	public List<ConflictGroup> perform() {
		List<ConflictGroup> conflictGroups = new LinkedList<>();
		for (int i = 0; i < sharedAccessesSets.size(); i++) {
			// Starting j at i checks each set against itself and each unordered pair once: three
			// sets give six calls.
			for (int j = i; j < sharedAccessesSets.size(); j++) {
				SharedAccessesSet set1 = sharedAccessesSets.get(i);
				SharedAccessesSet set2 = sharedAccessesSets.get(j);
				conflictGroups.addAll(set1.analyseConflicts(set2, conflictCondition));
			}
		}
		return conflictGroups;
	}
}
