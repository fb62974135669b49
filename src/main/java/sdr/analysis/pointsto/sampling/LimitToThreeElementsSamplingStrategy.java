/*
 * Caps a points-to set at three elements by drawing three distinct members at random with a
 * per-instance seed. Sets of size two or less are returned as given.
 */
package sdr.analysis.pointsto.sampling;

import java.util.Random;
import java.util.Set;

import sdr.analysis.util.ObjectAllocation;

public class LimitToThreeElementsSamplingStrategy implements PointsToSetSamplingStrategy {

	private int seed = new Random().nextInt();

	@Override
	public Set<ObjectAllocation> sample(Set<ObjectAllocation> pointsToSet) {

		/* Remove some of the elements if the set is too large. */
		if (pointsToSet.size() > 2) {
			Random random = new Random(seed);

			ObjectAllocation[] asArray = pointsToSet.toArray(ObjectAllocation[]::new);

			// The swap-with-last step removes each picked slot from later draws. For length 5, the
			// indices come from [0,5), [0,4) and [0,3).
			int index = random.nextInt(asArray.length);
			ObjectAllocation element1 = asArray[index];
			asArray[index] = asArray[asArray.length - 1];

			index = random.nextInt(asArray.length - 1);
			ObjectAllocation element2 = asArray[index];
			asArray[index] = asArray[asArray.length - 2];

			index = random.nextInt(asArray.length - 2);
			ObjectAllocation element3 = asArray[index];

			// Set.of yields an immutable set.
			return Set.of(element1, element2, element3);
		}
		return pointsToSet;
	}

	@Override
	public String getName() {
		return "LIMIT TO 3";
	}

}
