/*
 * Leaves points-to sets at full size by returning the given set instance itself, not a copy.
 */
package sdr.analysis.pointsto.sampling;

import java.util.Set;

import sdr.analysis.util.ObjectAllocation;

public class DefaultSamplingStrategy implements PointsToSetSamplingStrategy {

	@Override
	public Set<ObjectAllocation> sample(Set<ObjectAllocation> pointsToSet) {
		return pointsToSet;
	}

	@Override
	public String getName() {
		return "FULL ANALYSIS";
	}

}
