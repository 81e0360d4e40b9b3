/*
 * Callbacks through which a grade-entry panel reads the current student, assignment and selected
 * task, pushes grade and feedback changes back, and asks its host to refresh views or show
 * messages and confirmations.
 */
package lorlaRex.results;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.FeedbackType;
import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.StudentType;
import uk.ac.vellemex.users.nns.marking.TaskType;

/**
 * Host provides any methods required by the panel hosting the grade entry.
 */
public interface GradesEntryHost {

  StudentType getStudent();

  AssignmentType getAssignment();

  TaskType getSelectedTask();

  void updateView();

  void setForceUpdate(boolean value);

  Boolean addAdditionalFeedbackToGrade(FeedbackType feedback);

  void setGrade(GradeType gradeToUse);

  void updateAdditionalFeedbackWindow();

  boolean confirm(String title, String message);
  
  void inform(String message);

  void dataModelChanged();

  void displayFeedbackMessage();
}
