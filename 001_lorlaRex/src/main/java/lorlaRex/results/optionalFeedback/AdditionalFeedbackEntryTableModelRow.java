/*
 * Wraps one feedback item as a table row, working out whether its tick is shown for the current
 * student and writing tick and text edits back. Plain rows, made by the first constructor, add or
 * remove the student's id in the feedback's own id list. Additional rows, made by the second
 * constructor with a grade, instead pass a copy of the feedback to the host and may switch the
 * student's grade. Text edits rename the feedback or remove it from the host's selected task.
 */
package lorlaRex.results.optionalFeedback;

import lorlaRex.results.GradesEntryHost;

import uk.ac.vellemex.users.nns.marking.FeedbackType;
import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.ObjectFactory;
import uk.ac.vellemex.users.nns.marking.TaskType;

public class AdditionalFeedbackEntryTableModelRow {


	private FeedbackType feedback = null;
	private GradesEntryHost gradesPanel;
	private boolean additional = false;
	private GradeType gradeItem = null;
	/**
	 * Set once an additional row's tick is accepted and never cleared here, so the box then stays
	 * ticked.
	 */
	private boolean additionalChosen = false;
	private boolean taskFeedback = false;
	private boolean additionalTaskFeedback = false;
	private boolean duplicate = false;
	
	public AdditionalFeedbackEntryTableModelRow(FeedbackType feedback, GradesEntryHost host) {
		this.feedback = feedback;
		this.gradesPanel = host;
	}

	public AdditionalFeedbackEntryTableModelRow(
			FeedbackType feedback, GradesEntryHost gradesPanel, GradeType gradeItem) {
		this.feedback = feedback;
		this.gradesPanel = gradesPanel;
		this.gradeItem = gradeItem;
		this.additional = true;
	}

	public void setTaskFeedback(boolean taskFeedback, boolean additionalFeedback) {
		this.taskFeedback = taskFeedback;
		this.additionalTaskFeedback = additionalFeedback;
	}

	public FeedbackType getFeedback() {
		return feedback;
	}

	public void setFeedback(FeedbackType feedback) {
		this.feedback = feedback;
	}

	public void setDuplicate(boolean b) {
		duplicate  = b;
	}

	public boolean isDuplicate() {
		return duplicate;
	}
	
	/**
	 * Checks run in order: chosen first, then additional rows unticked, task-additional unticked,
	 * task rows ticked, otherwise ticked only when the current student's id is listed. For
	 * example, a plain row with ids "s1","s2" and current student "s2" shows ticked.
	 */
	public boolean getCheckbox() {
		if (this.additionalChosen) {
			return true;
		}
		if (additional) {
			return false;
		}
		if (this.additionalTaskFeedback) {
			return false;
		}		
		if (this.taskFeedback) {
			return true;
		}		
		if (gradesPanel.getStudent() == null) {
			return false;
		}
		for (String id: feedback.getStudentId()) {
			if (id.equals(gradesPanel.getStudent().getId())) {
				return true;
			}
		}
	    return false;
	}
	
	public boolean isAdditional() {
		return additional;
	}

	public boolean isTask() {
		return this.taskFeedback;
	}
	
	public boolean isTaskAdditional() {
		return this.additionalTaskFeedback;
	}
	
	public void setCheckbox(Boolean checkState) {
		 // The host must already have a student, since getStudent() is dereferenced before the id
		 // check.
		 if (this.gradesPanel.getStudent().getId() == null ) {
			 return;
		 }
		 String found = null;
		 // Adding only when absent and removing only when present keeps the student's id in the
		 // list at most once.
		 if (!additional) {
			 for (String id: feedback.getStudentId()) {
				if (id.equals(this.gradesPanel.getStudent().getId())) {
					found = id;
				}
			}
			if (checkState) {
				if (found == null) {
					 feedback.getStudentId().add(this.gradesPanel.getStudent().getId());			    	
				}
			}
			else {
				if (found != null) {
					feedback.getStudentId().remove(found);		    	
				}
			}
	    	
		 }
		 else {
	    	// The copy carries the text and default-included flag but no student ids.
	    	FeedbackType ft = new ObjectFactory().createFeedbackType();
	    	ft.setDefaultIncluded(this.feedback.isDefaultIncluded());
	    	ft.setFeedback(this.feedback.getFeedback());
	    			    	
	    	Boolean notDuplicate = this.gradesPanel.addAdditionalFeedbackToGrade(ft);
	    	// A null result leaves everything unchanged, including the chosen flag; false with a
	    	// duplicate mark warns; false otherwise sets this row's grade and toggles the id; true
	    	// adds the student to the copy.
	    	if (notDuplicate != null) {
	    		if (!notDuplicate) {
	    			if (duplicate) {
	    				this.gradesPanel.inform("Please select the required grade first \n" +
	    					"(No grade is currently entered for this task, \n" +
	    					"and cannot be deduced \n" +
	    					"because the selected feedback element is not unique to a grade.) \n");
	    			}
	    			else {
			    		if (this.gradeItem != null) {
			    			this.gradesPanel.setGrade(this.gradeItem);
			    			found = null;
			    			for (String id: feedback.getStudentId()) {
			    				if (id.equals(this.gradesPanel.getStudent().getId())) {
			    					found = id;
			    				}
			    			}
			    			if (checkState) {
			    				if (found == null) {
									 feedback.getStudentId().add(this.gradesPanel.getStudent().getId());			    	
			    				}
			    			}
			    			else {
			    				if (found != null) {
			    					feedback.getStudentId().remove(found);		    	
			    				}
			    			}
	    			}
	    			}
	    		}
	    		else if (notDuplicate) {
	    	    	System.out.println("FROM OTHER GRADE");

	    			ft.getStudentId().add(this.gradesPanel.getStudent().getId());	
	    		}
		    	additionalChosen  = true;    		
	    	}
		 }
		 // The window refresh runs on every path except the early return for a missing student id.
		 this.gradesPanel.updateAdditionalFeedbackWindow();
	}

	public String getFeedbackText() {
		return feedback.getFeedback();
	}

	/**
	 * Returns false only when the feedback was removed from the selected task, telling the table
	 * model to drop the row. Unchanged text returns true at once. Empty text with no students
	 * removes it directly; with students it asks first, and declining keeps the old text.
	 */
	public boolean setFeedbackText(String feedbackText) {
		if (feedback.getFeedback().equals(feedbackText)) {
			return true;
		}
		TaskType task = this.gradesPanel.getSelectedTask();

		if (feedback.getStudentId().isEmpty()) {
			if (feedbackText.length() == 0) {
				task.getTaskFeedback().remove(this.feedback);
				return false;
			}
			feedback.setFeedback(feedbackText);
		}
		else {
			if (feedbackText.length() == 0) {
				// The prompt shows how many student ids currently hold this feedback.
				if (gradesPanel.confirm("Delete feedback item ?",
						"Students have already been assigned the feedback \n"
					    +     "\"" + feedback.getFeedback() + "\"" 
					    + "\n\nFeedback will removed for " + feedback.getStudentId().size() + " students\n" 
						+                                         						     "\nAre you sure?")) {
					task.getTaskFeedback().remove(this.feedback);
					System.out.println("Remove entry");
					return false;
				}
			}
			else {
				feedback.setFeedback(feedbackText);
			}
		}
		return true;
	}



}
