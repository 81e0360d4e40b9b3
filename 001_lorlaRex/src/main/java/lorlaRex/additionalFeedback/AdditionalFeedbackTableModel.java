/*
 * Swing table model over a list of rows, each wrapping a FeedbackType. Only the checkbox and text
 * columns are named, and they map to the default-included flag and the feedback text. Edits are
 * written straight into the wrapped FeedbackType objects through the row setters.
 */
package lorlaRex.additionalFeedback;

import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/* Additional feedback table model: a default checkbox and the feedback text per row.
 */
@SuppressWarnings("serial")
public class AdditionalFeedbackTableModel extends AbstractTableModel {
	public final static int CHECKCOLUMN = 0;
	public final static int FEEDBACKCOLUMN = 1;
	/**
	 * This index lies beyond the two column names, so getColumnCount never exposes it; getValueAt
	 * still answers it with the number of student ids.
	 */
	public final static int COUNTCOLUMN = 2;

	private String[] columns = { "Default", "Feedback" };

	private List<AdditionalFeedbackTableModelRow> components;

	public AdditionalFeedbackTableModel() {
		components = new Vector<AdditionalFeedbackTableModelRow>();
	}

	public int getColumnCount() {
		return (columns.length);
	}

	public int getRowCount() {

		return (components.size());
	}

	public Object getValueAt(int rowIndex, int columnIndex) {

		if (components == null)
			return (null);
		// An empty list returns null before any indexing is tried.
		if (components.size() == 0)
			return (null);

		switch (columnIndex) {
		case CHECKCOLUMN:
			return (components.get(rowIndex).getCheckbox()); // (Boolean)

		case FEEDBACKCOLUMN:
			return (components.get(rowIndex).getFeedbackText());

		case COUNTCOLUMN:
			return (components.get(rowIndex).getFeedback().getStudentId().size());
			

		}
		return (null);
	}

	public String getColumnName(int columnIndex) {
		return (columns[columnIndex]);
	}

	/**
	 * Returning Boolean makes JTable draw the first column as a checkbox.
	 */
	public Class<?> getColumnClass(int columnIndex) {

		switch (columnIndex) {
		case CHECKCOLUMN:
			return (Boolean.class);

		case FEEDBACKCOLUMN:
			return (String.class);

		}
		return (null);
	}

	/*
	 * All cells are editable.
	 */

	public boolean isCellEditable(int rowIndex, int columnIndex) {

		return (true);
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {

		AdditionalFeedbackTableModelRow row = components.get(rowIndex);

		// Update just one column at a time.

		if (columnIndex == 0)
			row.setCheckbox((Boolean) value);
		// Only a text edit fires a cell update; a checkbox edit writes the flag without firing an
		// event.
		if (columnIndex == 1) {
			row.setFeedbackText((String) value);
			this.fireTableCellUpdated(rowIndex, columnIndex);
		}


	}

	public AdditionalFeedbackTableModelRow getComponent(int rowIndex) {

		return (components.get(rowIndex));
	}

	/**
	 * Fires no table event.
	 */
	public void addRow(AdditionalFeedbackTableModelRow feedback) {
		components.add(feedback);

	}

	public AdditionalFeedbackTableModelRow removeRow(int rowIndex) {
		AdditionalFeedbackTableModelRow feedback = components.get(rowIndex);
		components.remove(rowIndex);
		this.fireTableDataChanged();
		return (feedback);
	}

	public void clearTable() {
		components.clear();
		this.fireTableDataChanged();
	}

	/**
	 * Returns the live list, so changes made through it fire no events.
	 */
	public List<AdditionalFeedbackTableModelRow> getComponents() {
		return components;
	}


}
