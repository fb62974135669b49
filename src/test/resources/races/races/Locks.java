/*
 * Each BlockLocker gets the same lock object, so value is always written under one lock and
 * unguarded is not.
 */
package races;

// each main starts two threads that increment value (or total) under one lock, and unguarded without
public class Locks {
	public static void main(String[] args) {
		Counter counter = new Counter();
		Object lock = new Object();
		new BlockLocker(counter, lock).start();
		new BlockLocker(counter, lock).start();
	}
}

class SynchronizedMethods {
	public static void main(String[] args) {
		Counter counter = new Counter();
		new Thread(new MethodLocker(counter)).start();
		new Thread(new MethodLocker(counter)).start();
	}
}

class StaticSynchronized {
	public static void main(String[] args) {
		new Thread(new StaticLocker()).start();
		// Both threads lock Counter's class object: one through a static synchronized method, the
		// other through Counter.class and getClass(). Only unguardedTotal is left without a lock.
		new Thread(new LiteralLocker(), "literal").start();
	}
}

class BlockLocker extends Thread {
	Counter counter;
	Object lock;

	BlockLocker(Counter counter, Object lock) {
		this.counter = counter;
		this.lock = lock;
	}

	public void run() {
		synchronized (lock) {
			counter.value++;
		}
		counter.unguarded++;
	}
}

class MethodLocker implements Runnable {
	Counter counter;

	MethodLocker(Counter counter) {
		this.counter = counter;
	}

	public void run() {
		counter.incrementSynchronized();
		counter.unguarded++;
	}
}

class StaticLocker implements Runnable {
	public void run() {
		Counter.incrementStatic();
		Counter.unguardedTotal++;
	}
}

class LiteralLocker implements Runnable {
	public void run() {
		synchronized (Counter.class) {
			Counter.total++;
		}
		// getClass() on a new Counter yields the same Class object as Counter.class, so this is
		// the same lock as the block above.
		new Counter().incrementTotalOnClass();
		Counter.unguardedTotal++;
	}
}
