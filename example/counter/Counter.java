// Sample program for the README's example: two workers race on hits, while a lock protects total.
public class Counter {
	int hits;
	int total;

	public static void main(String[] args) {
		Counter counter = new Counter();
		new Worker(counter).start();
		new Worker(counter).start();
	}
}

class Worker extends Thread {
	Counter counter;

	Worker(Counter counter) {
		this.counter = counter;
	}

	public void run() {
		counter.hits++;
		synchronized (counter) {
			counter.total++;
		}
	}
}
