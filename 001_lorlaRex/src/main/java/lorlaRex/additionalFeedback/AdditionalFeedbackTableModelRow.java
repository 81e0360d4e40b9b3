/*
 * Adapts one FeedbackType into table cell values, reading and writing its default-included flag
 * and its feedback text directly.
 */
package lorlaRex.additionalFeedback;

import uk.ac.vellemex.users.nns.marking.FeedbackType;

public class AdditionalFeedbackTableModelRow {
	private FeedbackType feedback = null;

	public AdditionalFeedbackTableModelRow(FeedbackType type) {
		feedback = type;
	}

	public FeedbackType getFeedback() {
		return feedback;
	}

	public void setFeedback(FeedbackType feedback) {
		this.feedback = feedback;
	}

	public boolean getCheckbox() {
		return (feedback.isDefaultIncluded());
	}

	public void setCheckbox(Boolean checkbox) {
		feedback.setDefaultIncluded(checkbox);
	}

	public String getFeedbackText() {
		return (feedback.getFeedback());
	}

	public void setFeedbackText(String feedbackText) {

		// Text equal to the current text is a no-op; the current text must be non-null, or equals
		// throws.
		if ((feedback.getFeedback()).equals(feedbackText))
			return;

		if (feedback.getStudentId().isEmpty()) {
			// Not yet given to any student.
			feedback.setFeedback(feedbackText);
		} else {
			feedback.setFeedback(feedbackText);

		}

	}

}
