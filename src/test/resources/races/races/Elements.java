/*
 * Two threads get the same array, list, map and set, each holding one int array. Each thread
 * increments element 0 of all four arrays, so every write is to an element, not to a named field.
 */
package races;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Elements {
	public static void main(String[] args) {
		int[] array = new int[1];
		ArrayList<int[]> list = new ArrayList<>();
		list.add(new int[1]);
		HashMap<String, int[]> map = new HashMap<>();
		map.put("key", new int[1]);
		HashSet<int[]> set = new HashSet<>();
		set.add(new int[1]);
		new ElementWriter(array, list, map, set).start();
		new ElementWriter(array, list, map, set).start();
	}
}

class ElementWriter extends Thread {
	int[] array;
	ArrayList<int[]> list;
	HashMap<String, int[]> map;
	HashSet<int[]> set;

	ElementWriter(int[] array, ArrayList<int[]> list, HashMap<String, int[]> map, HashSet<int[]> set) {
		this.array = array;
		this.list = list;
		this.map = map;
		this.set = set;
	}

	public void run() {
		array[0]++;
		list.get(0)[0]++;
		map.get("key")[0]++;
		// The set's arrays are reached only through this loop variable, not through a call that
		// returns them.
		for (int[] element : set) {
			element[0]++;
		}
	}
}
