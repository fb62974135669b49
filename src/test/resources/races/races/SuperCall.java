package races;

// Middle passes step() on to Base with super.step(); the threads are Leaf objects
public class SuperCall {
	public static void main(String[] args) {
		new Leaf().start();
		new Leaf().start();
	}
}

class Base extends Thread {
	void step() {
		Counter.unguardedTotal++;
	}

	public void run() {
		step();
	}
}

class Middle extends Base {
	void step() {
		// This must resolve to Base.step, the method above Middle. Resolving from the receiver's
		// class Leaf would lead back here.
		super.step();
	}
}

class Leaf extends Middle {
}

// each thread makes a Job; the fields of its nested enum are the enum's, not the Job's
class NestedEnum {
	public static void main(String[] args) {
		new JobMaker().start();
		new JobMaker().start();
	}
}

class JobMaker extends Thread {
	public void run() {
		new Job();
	}
}

class Job {
	enum State {
		NEW;

		/**
		 * This runs when the constant is created, not with each Job, so the test expects no race.
		 */
		int order = next();

		static int next() {
			return Counter.unguardedTotal++;
		}
	}
}
