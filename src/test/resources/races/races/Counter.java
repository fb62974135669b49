/*
 * Shared counter for the race programs, with fields written under a lock and fields written
 * without one.
 */
package races;

public class Counter {
	int value;
	int unguarded;
	static int total;
	static int unguardedTotal;

	synchronized void incrementSynchronized() {
		value++;
	}

	void incrementTotalOnClass() {
		synchronized (getClass()) {
			total++;
		}
	}

	static synchronized void incrementStatic() {
		total++;
	}
}
