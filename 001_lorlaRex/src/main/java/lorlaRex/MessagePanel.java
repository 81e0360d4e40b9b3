/*
 * Shows the accumulated errors and warnings, plus an optional information message, as one HTML
 * page in a read-only editor pane inside a scroll pane. Each page it renders is also passed to an
 * optional listener. displayError and displayWarning append to HTML buffers and to parallel
 * plain-text buffers, then call displayMessage(null) to rebuild the whole page. Once a system
 * error is set, it replaces everything else until clearErrors resets the state.
 */
package lorlaRex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.DefaultCaret;

import lorlaRex.utils.Utils;

// Panel that displays html formatted errors, warnings and information.
@SuppressWarnings("serial")
public class MessagePanel extends JPanel {

	String defaultText = "<html><body>" + "<h1>My First Heading</h1>" + "<p>My first paragraph.</p>" + "</body></html>";
	JLabel label;
	JEditorPane text;
	JScrollPane scrollPane;
	/**
	 * Null means nothing is recorded yet; the buffer is created on the first displayError, and
	 * each entry is prefixed with "<br>".
	 */
	StringBuffer errors = null;
	StringBuffer warnings = null;
	/**
	 * Holds a complete HTML page; while it is non-null, displayMessage shows this page and nothing
	 * else.
	 */
	String systemError = null;
	StringBuffer errorsText;
	StringBuffer warningsText;
	/**
	 * Receives every string written to the pane, including the empty string from clear.
	 */
	private java.util.function.Consumer<String> fxListener;

	public void setFxListener(java.util.function.Consumer<String> l) { this.fxListener = l; }
	private void notifyFx(String s) { if (fxListener != null) fxListener.accept(s); }


	/*
	 * Initialize a special non-editable text panel that displays properly html'd
	 * text.
	 * 
	 * 
	 */

	public MessagePanel() {
		Utils.debug(this, Color.GREEN);
		

		setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();

		text = new JEditorPane();
	
		
		// Auto scrolling to end...
		((DefaultCaret)text.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		
		text.setEditable(false);
		text.setVisible(true);
		text.setContentType("text/html");
		
		// The height comes from the property MessagePanel.Height, default 55. A preferred width of
		// 0 leaves the width to the layout, and the maximum is three times the height, e.g. 165
		// for 55.
		int height = Utils.getProperty("MessagePanel.Height",(55)).intValue();
		text.setPreferredSize(new Dimension(0,height));
		text.setMaximumSize(new Dimension(0,height*3));
		
		Utils.debug(text, Color.PINK);

	
		scrollPane = new JScrollPane(text);
		
		// A single cell at 0,0 with weights of 1 and BOTH fill lets the scroll pane take all of
		// the panel's space.
		Utils.resetConstraints(constraints,0,0,GridBagConstraints.WEST);
		constraints.weightx = 1.0f;
		constraints.weighty = 1.0f;
		constraints.fill = GridBagConstraints.BOTH;
		this.add(scrollPane, constraints);

	}

	/**
	 * This does not repaint; the old text stays until the next display call rebuilds the page.
	 */
	public void clearErrors() {

		errors = null;
		warnings = null;
		systemError = null;

	}

	/* Display a message in the Panel, */
	public String displayMessage(String message) {

		// A system error short-circuits the page; the message argument is not used and null is
		// returned instead of a page.
		if ((systemError != null)) {
			text.setText(systemError);
			notifyFx(systemError);
			validate();
			return (null);
		}

		StringBuffer htmlBuf = new StringBuffer();
		StringBuffer textBuf = new StringBuffer(); 

			// Sections go in the order errors, warnings, information. For one error "X" this
			// appends the heading, then "<hr><b><br>X</b><br><br>".
			if (errors != null) { // Displays errors...
			htmlBuf.append(font("ariel", bold(colour("RED","Error")))+newline(bold(errors.toString())+"<br><br>"));
			textBuf.append("Error \n"+errorsText.toString()+"\n\n");
		}

		if (warnings != null) { // Displays warnings...
			htmlBuf.append(font("ariel", bold(colour("#FF8C00","Warning")))+newline(bold(warnings.toString()))+"<br><br>");
			textBuf.append("Warning \n"+warningsText.toString()+"\n\n");
		}

		if (message != null) {
			htmlBuf.append(font("ariel", bold(spanClass("info-heading","Information"))+newline(message)));
			textBuf.append("Information \n"+message+"\n\n");
		}
		// When there are no errors, no warnings and a null message, this produces an empty
		// "<html><body></body></html>" page.
		String page = html(htmlBuf.toString());
		text.setText(page);
		notifyFx(page);
		validate();
		return (page);

	}
	// various 'decorating' html functions
	public String font(String type, String div) {
		return ("<font face=" + type + ">" + div + "</font>");
	}

	/**
	 * Errors accumulate across calls until clearErrors, and every call redraws all of them.
	 */
	public void displayError(String error) {

		if (errors == null) {
			errors = new StringBuffer();
			errorsText = new StringBuffer();
		}

		errors.append("<br>" + error);
		errorsText.append("\n" + error);

		displayMessage(null);

		validate();
	}

	public void displaySystemError(String error) {

		// The page is stored first, so the displayMessage call that follows takes the system-error
		// branch.
		systemError = html(font("ariel",bold(colour("RED","System Error"))+newline(bold(error))));	
		displayMessage("Oops... this shouldn't happen - please report to maintainer@mail.example");
   		validate();
	}

	public void displayWarning(String warning) {
		if (warnings == null) {
			warnings = new StringBuffer();
			warningsText = new StringBuffer();
		}

		warnings.append("<br>" + warning);
		warningsText.append("\n" + warning);
		displayMessage(null);
	
		validate();
	}

	/**
	 * Copies the warning HTML into the error buffer, so the next redraw also shows it under Error;
	 * the error buffer must already exist.
	 */
	public void addWarningtoError() {
		errors.append(warnings);
	}

	// Clear the display panel.
	public void clear() {

		// Only the pane is emptied; the buffers are kept, so the next display call shows them
		// again.
		text.setText("");
		notifyFx("");

	}

	private String html(String text) {
		return ("<html>" + "<body>" + text + "</body>" + "</html>");
	}

	private String paragraph(String text) {
		return ("<p>" + text);
	}

	private String newline(String text) {
		return ("<hr>" + text);
	}

	private String h1(String text) {
		return ("<h1>" + text + "</h1>");
	}

	private String bold(String text) {
		return ("<b>" + text + "</b>");
	}

	private String colour(String col, String text) {

		return ("<FONT COLOR=\"" + col + "\">" + text + "</FONT>");
	}

	private String spanClass(String className, String text) {
		return "<span class=\"" + className + "\">" + text + "</span>";
	}

}
