/*
 * A window that can be asked to redraw its feedback view.
 */
package lorlaRex.results.optionalFeedback;

public interface RefreshableFeedbackWindow {
	public void updateView();
}
