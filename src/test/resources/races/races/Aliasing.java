package races;

// the threads share a counter that may be either of two
public class Aliasing {
	public static void main(String[] args) {
		// Both branches allocate, so the shared counter has two possible objects. The test expects
		// this race to be weak only.
		Counter either = args.length > 0 ? new Counter() : new Counter();
		new Incrementer(either).start();
		new Incrementer(either).start();
	}
}

// the threads share a counter that may be any of six
class Sampling {
	public static void main(String[] args) {
		Counter any = args.length == 0 ? new Counter()
				: args.length == 1 ? new Counter()
				: args.length == 2 ? new Counter()
				: args.length == 3 ? new Counter()
				: args.length == 4 ? new Counter()
				: new Counter();
		new Incrementer(any).start();
		new Incrementer(any).start();
	}
}
