/*
 * Represents one student as a selectable row in a table that decides which students share the
 * marks and feedback of the student currently open in the grades host. The row compares its own
 * student with the host's student on two levels. At assignment level it compares the individual
 * feedback entry. For each task it compares membership in the grade feedback lists, the task
 * result and membership in the task feedback lists. Construction sets the tick from that
 * comparison. Ticking copies the host student's data onto this student, and unticking clears this
 * student's data, each behind a confirmation dialog.
 */
package lorlaRex.results.groupFeedback;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import lorlaRex.results.GradesEntryHost;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.FeedbackType;
import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.IndividualFeedbackType;
import uk.ac.vellemex.users.nns.marking.ObjectFactory;
import uk.ac.vellemex.users.nns.marking.ResultType;
import uk.ac.vellemex.users.nns.marking.StudentType;
import uk.ac.vellemex.users.nns.marking.TaskType;

public class GroupFeedbackEntryTableModelRow {
    /**
     * The student this row stands for; in the methods below, the 'my'/'mine' variables refer to
     * it, while 'him'/'his' refer to the host's current student.
     */
    private StudentType student = null;
    /**
     * Supplies the assignment, the reference student, confirmation dialogs and view refresh; every
     * edit made here goes straight into the host's assignment object.
     */
    private GradesEntryHost gradesPanel;
    private boolean selected = false;
    /**
     * Three states: null means not yet computed, true means a copy overwrites nothing flagged in
     * colour, false means it would. Set by whyNotInGroup and reset to null by clearStudent.
     */
    private Boolean safeToCopy = null;

    public GroupFeedbackEntryTableModelRow(StudentType student,
					   GradesEntryHost gradesPanel) {
	this.student=student;
	this.gradesPanel=gradesPanel;
	// The initial tick is true only when this student already mirrors the host student in every
	// compared item; with no assignment loaded it is false.
	this.selected=checkInGroup();
	safeToCopy=null;
    }

    /**
     * Reports the stored selection, which changes after construction only through setCheckbox.
     */
    public boolean getCheckbox() {
	if ( this.selected ) {
	    return true;
	}
	return false;
    }

    /**
     * Nothing changes while the host student has no id. The cached safeToCopy is filled on first
     * use by running whyNotInGroup for its side effect, and the message text is discarded.
     */
    public void setCheckbox(Boolean x) {
	if ( gradesPanel.getStudent().getId() == null ) {
	    return;
	}
	if ( safeToCopy == null ) {
	    whyNotInGroup();
	}
	if ( x ) {
	    // The || short-circuits, so the overwrite dialog appears only when safeToCopy is false;
	    // declining leaves both the data and the selection unchanged.
	    if ( safeToCopy || gradesPanel.confirm("Copy student results for "+gradesPanel.getAssignment().getName(),
						   "Making "+student.getName()+" part of this group will overwrite existing marks.\n"+
						   "Refer to main window message panel for details in red.\n"+
						   "This is non-reversible. Are you sure? ") ) {
		copyStudent();
		this.selected=x;
	    } else {
		return;
	    }
	} else {
	    // Unticking always asks, because clearStudent discards this student's marks and feedback.
	    if ( gradesPanel.confirm("Remove results for "+gradesPanel.getAssignment().getName(),
						   "About to remove all marks and feedback for "+student.getName()+
				       "\nThis is non-reversible. Are you sure? ") ) {
		clearStudent();
		this.selected=x;
	    } else {
		return;
	    }
	}

    }

    /**
     * Returns true only when every compared item matches between the two students, stopping at the
     * first mismatch. Marks and grades count null as a value: this student with no mark and the
     * host student with mark 5 is a mismatch here, although whyNotInGroup reports nothing for that
     * case.
     */
    private boolean checkInGroup() { 
	// do the magic to see if the student is in this group  
	StudentType him = gradesPanel.getStudent();
	    if ( this.gradesPanel.getAssignment() != null ) {
	    IndividualFeedbackType myIndFeedback = null;
	    IndividualFeedbackType hisIndFeedback = null;
	    // If a student has more than one entry, the last one found in the list is the one
	    // compared.
	    for ( IndividualFeedbackType mine : this.gradesPanel.getAssignment().getResults() ) {
		    String myIndivFeedback = mine.getIndividualFeedback();
		    Boolean myNonSubFlag = mine.isNonSubmission();
		    String myStudentId = mine.getStudentId();
		    if ( myStudentId.equals(him.getId()) ) {
			    hisIndFeedback = mine;
		    }
		    if ( myStudentId.equals(this.student.getId()) ) {
			    myIndFeedback = mine;
		    }
		    
	    }
	    // Both present: text and non-submission flag must be equal. Neither present counts as a
	    // match, and an entry on one side only is a mismatch.
	    if ( myIndFeedback != null & hisIndFeedback != null ) {
		    if (! myIndFeedback.getIndividualFeedback().equals(hisIndFeedback.getIndividualFeedback())) {
			    return false;
		    }
		    if ( hisIndFeedback.isNonSubmission() != myIndFeedback.isNonSubmission() ) {
			    return false;
		    }
	    } else if ( myIndFeedback == null & hisIndFeedback == null ) {
		    // same both ways, so ok
	    } else {
		    // different
		    return false;
	    }
	    // assignment feedback done, now on to tasks
	    for ( TaskType mytask : this.gradesPanel.getAssignment().getTasks().getTaskItem() ) {
		    // reusable feedback, can be multiple
		    for ( GradeType mygrade : mytask.getMarks().getGradeItem() ) {
			    // Membership means the student's id appears in the feedback item's id list; the
			    // two students must be both in or both out of every item.
			    for ( FeedbackType myfeedback : mygrade.getOptionalFeedback() ) {
				    boolean mine = false;
				    boolean his = false;
				    for ( String mystudent : myfeedback.getStudentId() ) {
					    if ( mystudent.equals(him.getId()) ) {
						    his = true;
					    }
					    if ( mystudent.equals(this.student.getId()) ) {
						    mine = true;
					    }
				    }
				    if ( mine != his ) {
					    // do not match
					    return false;
				    }
			    }
		    }
		    // reusable feedback done, now results
		    ResultType myResult = null;
		    ResultType hisResult = null;
		    for ( ResultType taskResult : mytask.getResults() ) {
			    String markToIgnore = taskResult.getFlag();
			    String myResStudentId = taskResult.getStudentId();
			    if ( myResStudentId.equals(him.getId()) ) {
				    hisResult = taskResult;
			    }
			    if ( myResStudentId.equals(this.student.getId()) ) {
				    myResult = taskResult;
			    }
		    }
		    // The next branch can only match when both results are null, since the both-present
		    // case is taken here first.
		    if ( myResult != null & hisResult != null ) {
			    // both have results: marks and grades must match, null included
			    if ( ! Objects.equals(myResult.getMarks().getMark(), hisResult.getMarks().getMark()) ) {
				    return false;
			    }
			    if ( ! Objects.equals(myResult.getMarks().getGrade(), hisResult.getMarks().getGrade()) ) {
				    return false;
			    }
			    // flags for ignore marks need checking too
			    if ( myResult.getFlag() != null & hisResult.getFlag() != null ) {
				    // do both need ignoring
				    if ( ! myResult.getFlag().equals(hisResult.getFlag()) ) {
					    return false;
				    }
			    } else if ( myResult.getFlag() != null | hisResult.getFlag() != null ) {
				    // only one of them has a flag
				    return false;
			    } 
		    } else if ( hisResult != null & myResult != null |
				hisResult == null & myResult == null ) {
			    // match, not a problem
		    } else {
			    // mismatch, problem 
			    return false;
		    }

		    // feedback at task level
		    for ( FeedbackType taskfeedback : mytask.getTaskFeedback() ) {
				    // Same membership rule as for the grade feedback items, applied to feedback
				    // attached directly to the task.
				    Boolean mine=false;
				    Boolean his=false;
				    for ( String mystudent : taskfeedback.getStudentId() ) {
					    if ( mystudent.equals(him.getId()) ) {
						    his=true;
					    }
					    if ( mystudent.equals(this.student.getId()) ) {
						    mine=true;
					    }
				    }
				    if ( mine != his ) {
					    // do not match
					    return false;
				    }
		    }
	    }
    } else {
	// With no assignment loaded, no student counts as part of the group.
	return false;
    }
	    return true;
    }

    /**
     * Walks the same items as checkInGroup but collects an HTML line per difference instead of
     * stopping. It sets safeToCopy false where this student holds data a copy would overwrite or
     * remove, showing this student's value in the configured colour (default RED). Differences
     * where only the host student has data are listed without colour and leave safeToCopy
     * unchanged.
     */
    public String whyNotInGroup() {
	String colourString=Utils.getProperty("CopyGradesMessageProblemsColour", "RED");
	StringBuffer result=new StringBuffer();
	// Starts at true; each difference that would overwrite this student's data turns it false.
	safeToCopy = true;
	// do the magic to see if the student is in this group  
	StudentType him = gradesPanel.getStudent();
	if ( this.gradesPanel.getAssignment() != null ) {
	    IndividualFeedbackType myIndFeedback = null;
	    IndividualFeedbackType hisIndFeedback = null;
	    for ( IndividualFeedbackType mine : this.gradesPanel.getAssignment().getResults() ) {
		    String myIndivFeedback = mine.getIndividualFeedback();
		    Boolean myNonSubFlag = mine.isNonSubmission();
		    String myStudentId = mine.getStudentId();
		    if ( myStudentId.equals(him.getId()) ) {
			    hisIndFeedback = mine;
		    }
		    if ( myStudentId.equals(this.student.getId()) ) {
			    myIndFeedback = mine;
		    }
	    }
	    if ( myIndFeedback != null & hisIndFeedback != null ) {
		    if (! myIndFeedback.getIndividualFeedback().equals(hisIndFeedback.getIndividualFeedback()) ) {
			    // A differing text is not reported when this student's text equals the assignment
			    // default, since a copy would only replace the default.
			    if ( ! myIndFeedback.getIndividualFeedback().equals(this.gradesPanel.getAssignment().getDefaultIndividualFeedback())) {
				    result.append(Utils.html_break("Individual assignment feedback differs: ")+                
					      Utils.html_colour(colourString,Utils.html_bold(myIndFeedback.getIndividualFeedback()))+" vs. "+Utils.html_bold(hisIndFeedback.getIndividualFeedback()));
				    safeToCopy = false;
			    }
		    }
		    // Reached only when both entries exist, so both flags can be read here.
		    if ( hisIndFeedback.isNonSubmission() != myIndFeedback.isNonSubmission() ) {
			    result.append(Utils.html_break("Assignment nonsubmission flag differs."));
			    safeToCopy = false;
		    }
	    } else {
		    if ( myIndFeedback != null & hisIndFeedback == null ) {
			    result.append(Utils.html_break("Individual assignment feedback exists: ")+Utils.html_colour(colourString,Utils.html_bold(myIndFeedback.getIndividualFeedback())));
		    }
		    if ( hisIndFeedback != null & myIndFeedback == null ) {
			    result.append(Utils.html_break("Individual assignment feedback differs: ")+Utils.html_bold(hisIndFeedback.getIndividualFeedback()));
		    }
	    }
	    // assignment feedback done, now on to tasks
	    for ( TaskType mytask : this.gradesPanel.getAssignment().getTasks().getTaskItem() ) {
		    // reusable feedback, can be multiple
		    for ( GradeType mygrade : mytask.getMarks().getGradeItem() ) {
			    for ( FeedbackType myfeedback : mygrade.getOptionalFeedback() ) {
				    boolean mine = false;
				    boolean his = false;
				    for ( String mystudent : myfeedback.getStudentId() ) {
					    if ( mystudent.equals(him.getId()) ) {
						    his = true;
					    }
					    if ( mystudent.equals(this.student.getId()) ) {
						    mine = true;
					    }
				    }
				    // If this student is listed and the host student is not, copyStudent would
				    // remove this student, so the item is flagged. In the reverse case a copy only
				    // adds this student, so the item is just listed.
				    if ( mine != his ) {
					    // do not match
					    if ( mine ) {
						    result.append(Utils.html_break("Reusable feedback exists for "+Utils.html_colour(colourString,Utils.html_bold(myfeedback.getFeedback()))+
								  " for task "+Utils.html_bold(mytask.getName())));
						    safeToCopy = false;
					    } else {
						    result.append(Utils.html_break("Reusable feedback differs for "+Utils.html_bold(myfeedback.getFeedback())+
								  " for task "+Utils.html_bold(mytask.getName())));
					    }
				    }
			    }
		    }
		    // reusable feedback done, now results
		    ResultType myResult = null;
		    ResultType hisResult = null;
		    for ( ResultType taskResult : mytask.getResults() ) {
			    String markToIgnore = taskResult.getFlag();
			    String myResStudentId = taskResult.getStudentId();
			    if ( myResStudentId.equals(him.getId()) ) {
				    hisResult = taskResult;
			    }
			    if ( myResStudentId.equals(this.student.getId()) ) {
				    myResult = taskResult;
			    }
		    }
		    // Example: this student has mark 5 and the host student has mark 7, which gives "Mark
		    // differs for: 5 vs. 7", with 5 in colour, and safeToCopy becomes false. If this
		    // student has no mark there is nothing to lose, so no line is added.
		    if ( myResult != null & hisResult != null ) {
			    // both have results
			    // this student's own mark or grade would be overwritten, even by none
			    if ( myResult.getMarks().getMark() != null ) {
				    if ( ! myResult.getMarks().getMark().equals(hisResult.getMarks().getMark()) ) {
					    result.append(Utils.html_break("Mark differs for: "+Utils.html_colour(colourString,Utils.html_bold(myResult.getMarks().getMark().toString()))+
							  " vs. "+Utils.html_bold(String.valueOf(hisResult.getMarks().getMark()))+" for task "+
							  Utils.html_bold(mytask.getName())));
					    safeToCopy = false;
				    }
			    }
			    if ( myResult.getMarks().getGrade() != null ) {
				    if ( ! myResult.getMarks().getGrade().equals(hisResult.getMarks().getGrade()) ) {
					    result.append(Utils.html_break("Grade differs for: "+Utils.html_colour(colourString,Utils.html_bold(myResult.getMarks().getGrade()))+
							  " vs. "+Utils.html_bold(hisResult.getMarks().getGrade())+" for task "+Utils.html_bold(mytask.getName())));
					    safeToCopy = false;
				    }
			    }
			    // flags for ignore marks need checking too
			    if ( myResult.getFlag() != null & hisResult.getFlag() != null ) {
				    // do both need ignoring
				    if ( ! myResult.getFlag().equals(hisResult.getFlag()) ) {
					    result.append(Utils.html_break("'Ignore mark' flag differs for: "+Utils.html_colour(colourString,Utils.html_bold(myResult.getFlag()))+
							  " vs. "+Utils.html_bold(hisResult.getFlag())+" for task "+Utils.html_bold(mytask.getName())));
					    safeToCopy = false;
				    }
			    } else if ( myResult.getFlag() != null | hisResult.getFlag() != null ) {
				    // only one of them has a flag
				    result.append(Utils.html_break("'Ignore mark' flag mismatch for task "+Utils.html_bold(mytask.getName())));
				    // Only a flag held by this student counts as an overwrite; a flag present only
				    // on the host student's result would simply be copied across.
				    if ( myResult.getFlag() != null ) {
					    safeToCopy = false;
				    }
			    } 
		    } else if ( hisResult == null & myResult != null ) {
			    // A copy would delete this student's result for the task entirely, so this is
			    // flagged.
			    result.append(Utils.html_break(Utils.html_colour(colourString,"Existing grade or mark assigned for task ")+Utils.html_bold(mytask.getName())));
			    safeToCopy = false;
		    } else if ( hisResult != null & myResult == null ) {
			    // A copy would create a result for this student, so this is only listed.
			    result.append(Utils.html_break("No grade or mark for assigned for task "+Utils.html_bold(mytask.getName())));
		    }
		    // feedback at task level
		    for ( FeedbackType taskfeedback : mytask.getTaskFeedback() ) {
			    Boolean mine=false;
			    Boolean his=false;
			    for ( String mystudent : taskfeedback.getStudentId() ) {
				    if ( mystudent.equals(him.getId()) ) {
					    his=true;
				    }
				    if ( mystudent.equals(this.student.getId()) ) {
					    mine=true;
				    }
			    }
			    if ( mine != his ) {
				    // do not match
				    if ( mine ) {
					    result.append(Utils.html_break("Individual feedback exists for "+Utils.html_colour(colourString,Utils.html_bold(taskfeedback.getFeedback()))+
							  " for task "+Utils.html_bold(mytask.getName())));
					    safeToCopy = false;
				    } else {
					    result.append(Utils.html_break("Individual feedback differs for "+Utils.html_bold(taskfeedback.getFeedback())+
							  " for task "+Utils.html_bold(mytask.getName())));
				    }
			    }
		    }
	    }
	}
	// An empty string means no differences were found; otherwise the lines are wrapped in a
	// paragraph naming both students, followed by a note explaining the coloured items.
	if ( result.length() != 0 ) {
	    return "<p> Feedback to "+Utils.html_italic(this.student.getName())+" differs from "+Utils.html_italic(him.getName())+" because:"+result.toString()+
		Utils.html_break(Utils.html_italic("Items is red indicate assigned marks or feedback that will be overwitten if "+this.student.getName()+" is asssigned to this group"));
	} else {
	    return "";
	}

    }
    
    /**
     * Makes this student's data mirror the host student's across the host's assignment lists.
     * Entries are created through ObjectFactory where this student has none and removed where the
     * host student has none. No confirmation is asked and the view is not refreshed here;
     * setCheckbox handles confirmation.
     */
    public void copyStudent() {
	ObjectFactory gfactory = new ObjectFactory();
	StudentType him = gradesPanel.getStudent();
	if ( this.gradesPanel.getAssignment() != null ) {
	    IndividualFeedbackType myIndFeedback = null;
	    IndividualFeedbackType hisIndFeedback = null;
	    // do assignment feedback first
	    for ( IndividualFeedbackType mine : this.gradesPanel.getAssignment().getResults() ) {
		    String myIndivFeedback = mine.getIndividualFeedback();
		    Boolean myNonSubFlag = mine.isNonSubmission();
		    String myStudentId = mine.getStudentId();
		    if ( myStudentId.equals(him.getId()) ) {
			    hisIndFeedback = mine;
		    }
		    if ( myStudentId.equals(this.student.getId()) ) {
			    myIndFeedback = mine;
		    }
	    }
	    // With no host entry, this student's assignment-level entry is left as it is.
	    if ( hisIndFeedback != null ) {
		    // must have something to copy
		    if ( myIndFeedback == null ) {
			    // no entry for this student yet, so add one
			    myIndFeedback = gfactory.createIndividualFeedbackType();
			    // The new entry is appended to the live results list so it belongs to the
			    // assignment; its student id is set just below.
			    this.gradesPanel.getAssignment().getResults().add(myIndFeedback);
		    }
		    myIndFeedback.setStudentId(this.student.getId());
		    myIndFeedback.setIndividualFeedback(hisIndFeedback.getIndividualFeedback());
		    myIndFeedback.setNonSubmission(hisIndFeedback.isNonSubmission());
	    } 
	    // assignment feedback done, now on to tasks
	    for ( TaskType mytask : this.gradesPanel.getAssignment().getTasks().getTaskItem() ) {
		    // reusable feedback, can be multiple
		    for ( GradeType mygrade : mytask.getMarks().getGradeItem() ) {
			    for ( FeedbackType myfeedback : mygrade.getOptionalFeedback() ) {
				    boolean hers = false;
				    boolean his = false;
				    String hisStudentId = null;
				    for ( String mystudent : myfeedback.getStudentId() ) {
					    if ( mystudent.equals(him.getId()) ) {
						    his = true;
					    }
					    if ( mystudent.equals(this.student.getId()) ) {
						    hers = true;
						    // Holds the matched id of this row's student, used for the removal
						    // below.
						    hisStudentId=mystudent;
					    }
				    }
				    // The list is changed only after the scan ends, so the for-each loop is not
				    // disturbed; List.remove(Object) drops only the first equal id.
				    if ( hers != his ) {
					    // do not match, copy if needed
					    if ( his ) {
						    // copy
						    myfeedback.getStudentId().add(this.student.getId());
					    } else {
						    // clear
						    myfeedback.getStudentId().remove(hisStudentId);
					    }
				    }
			    }
		    }

		    // reusable feedback done, now results
		    ResultType myResult = null;
		    ResultType hisResult = null;
		    for ( ResultType taskResult : mytask.getResults() ) {
			    String myResStudentId = taskResult.getStudentId();
			    if ( myResStudentId.equals(him.getId()) ) {
				    hisResult = taskResult;
			    }
			    if ( myResStudentId.equals(this.student.getId()) ) {
				    myResult = taskResult;
			    }
		    }
		    // This student's existing Marks object is reused and overwritten, including with
		    // nulls.
		    if ( myResult != null & hisResult != null ) {
			    // both have results: copy his mark, grade and flag, null included
			    myResult.getMarks().setMark(hisResult.getMarks().getMark());
			    myResult.getMarks().setGrade(hisResult.getMarks().getGrade());
			    myResult.setFlag(hisResult.getFlag());
		    } else if ( hisResult != null & myResult == null ) {
			    // copy his result
			    ResultType resultToCopy = gfactory.createResultType();
			    resultToCopy.setStudentId(this.student.getId());
			    resultToCopy.setFlag(hisResult.getFlag());
			    ResultType.Marks marks = gfactory.createResultTypeMarks();
			    marks.setGrade(hisResult.getMarks().getGrade());
			    marks.setMark(hisResult.getMarks().getMark());
			    resultToCopy.setMarks(marks);
			    mytask.getResults().add(resultToCopy);
		    } else if ( hisResult == null & myResult != null ) {
			    // remove my results
			    mytask.getResults().remove(myResult);
		    }
		    // feedback at task level
		    for ( FeedbackType taskfeedback : mytask.getTaskFeedback() ) {
			    Boolean mine=false;
			    Boolean his=false;
			    String studentToRemove=null;
			    for ( String mystudent : taskfeedback.getStudentId() ) {
				    if ( mystudent.equals(him.getId()) ) {
					    his=true;
				    }
				    if ( mystudent.equals(this.student.getId()) ) {
					    mine=true;
					    studentToRemove = mystudent;
				    }
			    }
			    // Same add-or-remove step as for the grade feedback items, applied to feedback
			    // attached directly to the task.
			    if ( mine != his ) {
				    // do not match
				    if ( his ) {
					    // has it, I don't
					    taskfeedback.getStudentId().add(this.student.getId());
				    } else {
					    // doesn't have it, I do
					    taskfeedback.getStudentId().remove(studentToRemove);
				    }
			    }
		    }
	    } // task loop
	}
    }


    /**
     * Removes this row's student from every grade and task feedback list and deletes its task
     * results. At assignment level only the feedback text changes, reset to the assignment
     * default; the entry and its non-submission flag stay.
     */
    public void clearStudent() {
	if ( this.gradesPanel.getAssignment() != null ) {
	    IndividualFeedbackType myIndFeedback = null;
	    // do assignment feedback first
	    for ( IndividualFeedbackType mine : this.gradesPanel.getAssignment().getResults() ) {
		    String myStudentId = mine.getStudentId();
		    // If this student has more than one entry, only the last one found is reset.
		    if ( myStudentId.equals(student.getId()) ) {
			    myIndFeedback = mine;
		    }
	    }
	    if ( myIndFeedback != null ) {
		    myIndFeedback.setIndividualFeedback(this.gradesPanel.getAssignment().getDefaultIndividualFeedback());
		    // does not actually remove any results elements
	    } 
	    // assignment feedback done, now on to tasks
	    for ( TaskType mytask : this.gradesPanel.getAssignment().getTasks().getTaskItem() ) {
		    // reusable feedback, can be multiple
		    for ( GradeType mygrade : mytask.getMarks().getGradeItem() ) {
			    for ( FeedbackType myfeedback : mygrade.getOptionalFeedback() ) {
				    boolean mine = false;
				    String myStudentId = null;
				    for ( String mystudent : myfeedback.getStudentId() ) {
					    if ( mystudent.equals(student.getId()) ) {
						    mine = true;
						    myStudentId = mystudent;
					    }
				    }
				    // Only the first occurrence of the id is removed, as List.remove(Object) stops
				    // at the first equal element.
				    if ( mine ) {
					    // clear
					    myfeedback.getStudentId().remove(myStudentId);
				    }
			    }
		    }

		    // reusable feedback done, now results
		    ResultType myResult = null;
		    for ( ResultType taskResult : mytask.getResults() ) {
			    String myResStudentId = taskResult.getStudentId();
			    if ( myResStudentId.equals(student.getId()) ) {
				    myResult = taskResult;
			    }
		    }
		    // Only the last matching result found is removed from the task.
		    if ( myResult != null ) {
			    // remove my results
			    mytask.getResults().remove(myResult);
		    }
		    // feedback at task level
		    for ( FeedbackType taskfeedback : mytask.getTaskFeedback() ) {
			    Boolean mine=false;
			    String studentToRemove=null;
			    for ( String mystudent : taskfeedback.getStudentId() ) {
				    if ( mystudent.equals(student.getId()) ) {
					    mine=true;
					    studentToRemove = mystudent;
				    }
			    }
			    if ( mine ) {
					    taskfeedback.getStudentId().remove(studentToRemove);
			    }
		    }
	    } // task loop
	}
	// force update of view
	this.gradesPanel.setForceUpdate(true);
	// The force flag is set first, then the host is asked to redraw from the changed assignment.
	this.gradesPanel.updateView();
	// Cleared so that the next setCheckbox call re-runs whyNotInGroup against the changed data.
	this.safeToCopy = null;

    }
	
    /**
     * Text shown for this row: the student's name.
     */
    public String getStudentText() {
	return student.getName();
    }

   
}
