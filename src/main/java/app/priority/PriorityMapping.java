/*
 * Converts between datatransport Priority constants and small integer codes in both directions. A
 * HashMap maps Priority to int, and a SparseArray maps int back to Priority.
 */
package app.priority;

import android.util.SparseArray;

import java.util.HashMap;

import com.google.android.datatransport.Priority;

public final class PriorityMapping {

	private static SparseArray<Priority> valueToPriority = new SparseArray<Priority>();
	private static HashMap<Priority, Integer> priorityToValue = new HashMap<Priority, Integer>();

	static {
		priorityToValue.put(Priority.DEFAULT, 0);
		priorityToValue.put(Priority.VERY_LOW, 1);
		priorityToValue.put(Priority.HIGHEST, 2);
		// The reverse table is built from the forward one, so the two always agree;
		// SparseArray.append still places keys correctly when HashMap iteration does not yield
		// them in ascending order.
		for (Priority p : priorityToValue.keySet()) {
			valueToPriority.append(priorityToValue.get(p), p);
		}
	}

	/**
	 * A null argument also reaches the IllegalStateException branch, because HashMap.get(null)
	 * returns null here.
	 */
	public static int toValue(Priority priority) {
		Integer retVal = priorityToValue.get(priority);
		if (retVal == null)
			throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
		return retVal;
	}

	/**
	 * For example, 2 gives HIGHEST, while 3 or any other unlisted code throws
	 * IllegalArgumentException.
	 */
	public static Priority fromValue(int priorityValue) {
		Priority retVal = valueToPriority.get(priorityValue);
		if (retVal == null)
			throw new IllegalArgumentException("Unknown Priority for value " + priorityValue);
		return retVal;
	}
}
