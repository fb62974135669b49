/*
 * Holds the ordering cases: a write in main before a single start, one creation site run four
 * times, writes in nested loops before each start, and two threads that recurse.
 */
package races;

// main writes before it starts the thread
public class Ordering {
	public static void main(String[] args) {
		Counter counter = new Counter();
		counter.value = 1;
		new Incrementer(counter).start();
	}
}

class StartInLoop {
	public static void main(String[] args) {
		Counter counter = new Counter();
		// One creation site starts four threads, so the same site must be taken for more than one
		// thread.
		for (int i = 0; i < 4; i++) {
			new Incrementer(counter).start();
		}
	}
}

// main writes before it starts each thread, in nested loops
class NestedLoops {
	public static void main(String[] args) {
		Counter counter = new Counter();
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				// Every write in main precedes a start, but earlier-started threads may still be
				// running when it happens.
				counter.value = j;
				new Thread(new MethodLocker(counter)).start();
			}
		}
	}
}

class Recursion {
	public static void main(String[] args) {
		Counter counter = new Counter();
		new Recurser(counter).start();
		new Recurser(counter).start();
	}
}

class Recurser extends Thread {
	Counter counter;

	Recurser(Counter counter) {
		this.counter = counter;
	}

	public void run() {
		// count(3) writes value three times, recursing until n reaches 0.
		count(3);
	}

	void count(int n) {
		if (n > 0) {
			counter.value++;
			count(n - 1);
		}
	}
}
