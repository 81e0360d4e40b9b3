/*
 * Connects one student's entry for one task to the task's stored results. A task with a maximum
 * mark is edited as a numeric mark, and any other task as one of its grade items. The constructor
 * reads an existing result into mark or grade. Each setter stores the new value and calls
 * updateModel, which creates, updates or removes the student's ResultType in task.getResults().
 * Dialogs about rejected or negative marks are queued on the JavaFX application thread.
 */
package lorlaRex.results;

import java.math.BigDecimal;
import java.util.List;

import javafx.application.Platform;

import lorlaRex.fx.FxDialogs;

import uk.ac.vellemex.users.nns.marking.FeedbackType;
import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.ObjectFactory;
import uk.ac.vellemex.users.nns.marking.ResultType;
import uk.ac.vellemex.users.nns.marking.StudentType;
import uk.ac.vellemex.users.nns.marking.TaskType;

/**
 * Row model holding a student's mark or grade for a task
 */
public class GradesTableModelRow {

  private TaskType task;
  private List<GradeType> grades;
  /**
   * The grade for this student
   */
  private GradeType grade = null;
  private BigDecimal mark = null;

  StudentType model_student;

  /**
   * Set after the first negative-mark warning, so later negative entries in this row are stored
   * without another dialog.
   */
  Boolean rubricWarningGiven=false;

  public GradesTableModelRow(TaskType task, StudentType model_student) {

    this.task = task;
    this.model_student=model_student;
    ResultType resultData = hasStudentData(this.model_student);

    // A non-null maximum mark selects numeric marking; isGrade uses the same test.
    if (task.getMarks().getMaximumMark() != null) {

      if (resultData == null) {
        mark = null;
      } else {
        mark = resultData.getMarks().getMark();
      }
      grades = null;
    } else {
      grades = task.getMarks().getGradeItem();

      if (resultData == null) {

        if (grades.size()>0) {
          // No result yet, user has to select a grade
          grade = null;
        }
      } else {
        // Find grade
        for (GradeType gt : grades) {
          if (gt.getGrade().equals(resultData.getMarks().getGrade())) {
            grade = gt;
          }
        }
      }
      mark = null;
    }

  }

  private ResultType hasStudentData(StudentType model_student) {
    for (ResultType studentData : task.getResults()) {
      if (model_student.getId().equals(studentData.getStudentId())) {
        return studentData;
      }
    }
    return null;
  }

  private void removeStudentData(StudentType model_student) {
    ResultType findStudentData = hasStudentData(model_student);
    if (findStudentData != null) {
      task.getResults().remove(findStudentData);
    }
  }

  /**
   * Counts each occurrence of this student's id in the optional feedback of the grade currently
   * stored for them and in the task-wide feedback; an id listed twice in one item counts twice.
   */
  public int countAdditionalFeedbackUsed() {
    int count = 0;

    GradeType grade = hasGrade();
    if (grade != null) {
      for (FeedbackType ft : grade.getOptionalFeedback()) {
        for (String studentID : ft.getStudentId()) {
          if (studentID.equals(model_student.getId())) {
            count++;
          }
        }
      }
    }

    for (FeedbackType ft : task.getTaskFeedback()) {
      for (String studentID : ft.getStudentId()) {
        if (studentID.equals(model_student.getId())) {
          count++;
        }
      }
    }

    return count;
  }

  /**
   * Unlike the grade field, this reads the grade from the stored result and returns the first
   * grade item whose name matches, or null if there is no result or no match.
   */
  private GradeType hasGrade() {
    GradeType foundGrade = null;
    for (ResultType studentData : task.getResults()) {
      if (model_student.getId().equals(studentData.getStudentId())) {

        String selectedGrade=studentData.getMarks().getGrade();

        for (GradeType gt : task.getMarks().getGradeItem()) {
          if (gt.getGrade().equals(selectedGrade)) {
            return gt;
          }
        }
      }
    }
    return null;
  }

  public void updateModel() {

    // 
    // If no student, stop updating
    //
    if (model_student == null) {
      return;
    }

    ResultType studentData = hasStudentData(model_student);

    ObjectFactory of = new ObjectFactory();

    // For the first entry for this student, a new result with an empty marks object is appended
    // before any value is set.
    if (studentData == null) {
      // Add student to list
      studentData = of.createResultType();
      task.getResults().add(studentData);

      studentData.setStudentId(model_student.getId());
      studentData.setMarks(of.createResultTypeMarks());

    }
    if (task.getMarks().getMaximumMark() != null) {
      if (mark != null) {

        // Accepts marks from -max to max. With a max of 10, a mark of 7 is stored, -3 is stored
        // with a one-time warning, and 12 is rejected and cleared.
        if (mark.doubleValue() <= task.getMarks().getMaximumMark().doubleValue() && mark.doubleValue() >= -task.getMarks().getMaximumMark().doubleValue()) {
          // Set mark for this student in the model
          studentData.getMarks().setMark(mark);
          // If violating the rubrick, send warning once - but mark accepted
          if (rubricWarningGiven==false && mark.doubleValue() < 0 && mark.doubleValue() >= -task.getMarks().getMaximumMark().doubleValue()) {
                // Copied into a local so the lambda captures the value entered now; the field may
                // change before the queued dialog runs.
                BigDecimal enteredMark = mark;
                Platform.runLater(() -> FxDialogs.messageDialog("Mark entered (" + enteredMark.doubleValue() + ") will be taken as violating the rubrick and will be ignored in calculations"));

            rubricWarningGiven=true;
          }
        } else {
          // Mark was entered out of range
          BigDecimal enteredMark = mark;
          Platform.runLater(()->FxDialogs.messageDialog("Mark entered (" + enteredMark + ") is not in the range allowed by the marking scheme (maximum " + String.valueOf(task.getMarks().getMaximumMark()) + ") \n\nMark will be completely removed."));
          // As the mark is out of range, remove completely
          mark = null;
          studentData.getMarks().setMark(mark);
        }
         // In mark mode any stored grade string is cleared.
         studentData.getMarks().setGrade(null);
      } else {
        // Mark was emptied, so clear it in the model
        studentData.getMarks().setMark(null);
      }
    } else {
      // In grade mode a chosen grade is stored by its name; with no grade, the student's result is
      // removed from the task.
      if (grade != null) {
        GradeType gradeValue = grade;
        studentData.getMarks().setGrade(gradeValue.getGrade());
      } else {
        removeStudentData(model_student);
      }
      studentData.getMarks().setMark(null);
    }
  }

  public boolean isGrade() {
    return (task.getMarks().getMaximumMark() == null);
  }

  public GradeType getGrade() {
    return grade;
  }

  public void setGrade(GradeType grade) {
    this.grade = grade;
    updateModel();
   
  }

  public BigDecimal getMark() {
    return mark;
  }

  public void setMark(BigDecimal value) {

    this.mark = value;
    updateModel();
  }

  public TaskType getTask() {
    return task;
  }

  public void setTask(TaskType task) {
    this.task = task;
  }

  public List<GradeType> getGradeOptions() {
    return grades;
  }

}
