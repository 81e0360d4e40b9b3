/*
 * Contract for a window that takes a title and redraws itself from a list of FeedbackType entries.
 */
package lorlaRex.additionalFeedback;

import java.util.List;

import uk.ac.vellemex.users.nns.marking.FeedbackType;

public interface TitledFeedbackWindow {
	public void setTitle(String t);

	public void updateView(List<FeedbackType> feedback);
}
