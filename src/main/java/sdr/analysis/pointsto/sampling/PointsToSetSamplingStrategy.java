package sdr.analysis.pointsto.sampling;

import java.util.Set;

import sdr.analysis.util.ObjectAllocation;

/**
 * The implementations in this package never modify the input; they return it unchanged or return a
 * new immutable subset.
 */
public interface PointsToSetSamplingStrategy {

	/**
	 * Takes a set and returns smaller one in some way.
	 * 
	 * @param pointsToSet
	 * @return
	 */
	public Set<ObjectAllocation> sample(Set<ObjectAllocation> pointsToSet);
	
	/**
	 * String name of strategy giving the used strategy.
	 * 
	 * @return
	 */
	public String getName();
}
