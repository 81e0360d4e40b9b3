package lorlaRex.utils;

import java.util.Comparator;

import uk.ac.vellemex.users.nns.marking.FeedbackType;

/**
 * A class to allow feedback element lists to be kept in alphabetical order of feedback name
 * Sorted on feedback text
 */
public class TaskComparator  implements Comparator<FeedbackType> {

	@Override
	public int compare(FeedbackType f1, FeedbackType f2) {
		// Case-insensitive, so "abc" and "ABC" compare equal; null feedback text on either side
		// throws.
		return f1.getFeedback().compareToIgnoreCase(f2.getFeedback());
	}

}
