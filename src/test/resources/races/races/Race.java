/*
 * Two threads share one Counter, and each one increments its value field once with no lock around
 * the update.
 */
package races;

public class Race {
	public static void main(String[] args) {
		Counter counter = new Counter();
		new Incrementer(counter).start();
		new Incrementer(counter).start();
	}
}

class Incrementer extends Thread {
	Counter counter;

	Incrementer(Counter counter) {
		this.counter = counter;
	}

	public void run() {
		// The read, add and write are separate steps, so the two threads' updates can interleave.
		counter.value++;
	}
}
