/*
 * Swing table model that shows a list of feedback rows as an "Included" checkbox column and a
 * "Feedback" text column. It passes cell reads and edits through to each row object, and it
 * notifies the host grades panel whenever ticks or rows change. The host is fixed at construction
 * and must be non-null before any edit or addRow call.
 */
package lorlaRex.results.optionalFeedback;

import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import lorlaRex.results.GradesEntryHost;

public class AdditionalFeedbackEntryTableModel extends  AbstractTableModel {



	public final static int CHECKCOLUMN = 0;
	public final static int FEEDBACKCOLUMN = 1;
	public final static int COUNTCOLUMN = 2;
	/**
	 * Only two names are listed, so getColumnCount reports two columns and the table never asks
	 * for COUNTCOLUMN.
	 */
	private String[] columns = {"Included", "Feedback"};
	/**
	 * getComponents hands out this same list, so changes made through it fire no table events.
	 */
	private List<AdditionalFeedbackEntryTableModelRow> components = new Vector<AdditionalFeedbackEntryTableModelRow>();
	private GradesEntryHost gradesPanel;
	
	public AdditionalFeedbackEntryTableModel(GradesEntryHost host) {
		super();
		this.gradesPanel = host;
	}
	
	 public int getColumnCount() {
		 return columns.length;
	 }

	 public int getRowCount() {
		 return components.size();
	 }
		 

	 /**
	  * Out-of-range rows and any exception give null, so a view still holding a stale row index
	  * after a removal shows an empty cell instead of failing.
	  */
	 public Object getValueAt(int row, int column) {
		 if (this.components == null) {
			 return null;
		 }
		 if (row >= this.components.size()) {
			 System.out.println("row: " + row + " comps size: " + this.components.size());
		 	return null;
		 }
		 try {
			 switch(column) {
			 case AdditionalFeedbackEntryTableModel.CHECKCOLUMN:
				 return this.components.get(row).getCheckbox();
			 case AdditionalFeedbackEntryTableModel.FEEDBACKCOLUMN:
				 return this.components.get(row).getFeedbackText();
			 case AdditionalFeedbackEntryTableModel.COUNTCOLUMN:
				 return this.components.get(row).getFeedback().getStudentId().size();
			 }
		 }
		 catch(Exception e) {
			 System.out.println("Here is the problem. How can this happen?" + "row: " + row + " comps size: " + this.components.size());
			 System.out.println(e);
		 }
		 return null;
	}

		public String getColumnName(int column) {
			return columns[column];
		}

		/**
		 * Returning Boolean for the first column makes JTable draw it as a checkbox; any other
		 * column gets null.
		 */
		public Class<?> getColumnClass(int column) {

			switch(column) {
			case AdditionalFeedbackEntryTableModel.CHECKCOLUMN:
				return Boolean.class;
			case AdditionalFeedbackEntryTableModel.FEEDBACKCOLUMN:
				return String.class;
			}
			return null;
		}


	public boolean isCellEditable(int row, int col) {
		return true;
	}

	public void setValueAt(Object value, int row, int colum) {
		AdditionalFeedbackEntryTableModelRow gtmr = components.get(row);
		// A tick change goes to the row, which may edit the feedback's student ids or the grade,
		// so the host then refreshes its data and message.
		if (colum == AdditionalFeedbackEntryTableModel.CHECKCOLUMN) {
			gtmr.setCheckbox((Boolean)value);
			fireTableCellUpdated(row, colum);
			this.gradesPanel.dataModelChanged();
			this.gradesPanel.displayFeedbackMessage();
		}
		if (colum == AdditionalFeedbackEntryTableModel.FEEDBACKCOLUMN) {
			// A false result means the row's feedback was already removed from the selected task,
			// so the row is dropped here to match.
			if (!gtmr.setFeedbackText((String) value)) {
				this.removeRow(row);
				System.out.println("DELETED");
			}
		}
	}
		 
	public AdditionalFeedbackEntryTableModelRow getComponent(int row) {
		 if (row >= this.components.size()) {
			 System.out.println("AdditionalFeedbackEntryTableModelRow row: " + row + " comps size: " + this.components.size());
		 	return null;
		 }
		 return this.components.get(row);
	}

	/**
	 * Unlike removeRow and clearTable, adding a row also refreshes the host's feedback message.
	 */
	public void addRow(AdditionalFeedbackEntryTableModelRow agtmr) {
		this.components.add(agtmr);
		this.fireTableDataChanged();
		this.gradesPanel.displayFeedbackMessage();
	}
		
	public AdditionalFeedbackEntryTableModelRow removeRow(int row) {
		
		AdditionalFeedbackEntryTableModelRow agtmr = this.components.get(row);
		this.components.remove(row);
		this.fireTableDataChanged();
		return agtmr;
	}
	
	public void clearTable() {
		this.components.clear();
		this.fireTableDataChanged();
	}


	public List<AdditionalFeedbackEntryTableModelRow> getComponents() {
		return components;
	}

	/**
	 * The flag set here makes a later tick on an additional row show a warning instead of setting
	 * that row's grade.
	 */
	public void markAsDuplicate(int selectedIndex) {
		this.components.get(selectedIndex).setDuplicate(true);		
	}

}
