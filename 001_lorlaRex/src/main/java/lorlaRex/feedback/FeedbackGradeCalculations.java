package lorlaRex.feedback;

import java.math.BigDecimal;
import java.util.List;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.ResultType;
import uk.ac.vellemex.users.nns.marking.StudentType;
import uk.ac.vellemex.users.nns.marking.TaskType;

/**
 * Static utility class for calculating fine grades and coarse (letter) grades
 * from numeric marks, and for computing a student's total assessment mark
 * across all tasks.
 *
 * <h3>Grade schemes</h3>
 * <ul>
 *   <li><b>Coarse grade</b>   — single letter (A/B/C/D/E/F) based on
 *       percentage thresholds.</li>
 *   <li><b>Fine grade</b>     — detailed sub-grade (A++, A+, A-, B+, … F-)
 *       used when grading is done at a finer granularity.</li>
 * </ul>
 *
 * <h3>Task result types</h3>
 * A task result can carry a numeric mark, a categorical grade (mapped to a
 * mark via the task's {@code GradeItem} list), both, or be absent (zero
 * contribution to the total).
 */
public final class FeedbackGradeCalculations {
  
  private FeedbackGradeCalculations() {} // not instantiable
  
  // -- grade thresholds -----------------------------------------------
  //        Percentage   Grade Equivalent
  //     96 ~ 99        A++
  //     90 ~ 95        A+
  //     80 ~ 89        A
  //     70 ~ 79        A-
  //     67 ~ 69        B+
  //     64 ~ 66        B
  //     60 ~ 63        B-
  //     57 ~ 59        C+
  //     54 ~ 56        C
  //     50 ~ 53        C-
  //     47 ~ 49        D+
  //     44 ~ 46        D
  //     40 ~ 43        D-
  //     35 ~ 39        E
  //     31 ~ 34        F+
  //     16 ~ 30        F
  //      0 ~ 15        F-
  
  /** Converts a numeric mark to its fine-grained letter sub-grade. */
  public static String calculateFineGrade(double mark) {
    // Rounds half up through float before comparing. So 95.5 gives 96 and "A++", and -0.5 rounds
    // to 0 and still yields "F-". Only values below -0.5 reach the no-grade text, and marks above
    // 99 stay "A++".
    int m = Math.round((float) mark);
    if      (m >= 96) return "A++"; // 96~99
    else if (m >= 90) return "A+";  // 90~95
    else if (m >= 80) return "A";   // 80~89
    else if (m >= 70) return "A-";  // 70~79
    else if (m >= 67) return "B+";  // 67~69
    else if (m >= 64) return "B";   // 64~66
    else if (m >= 60) return "B-";  // 60~63
    else if (m >= 57) return "C+";  // 57~59
    else if (m >= 54) return "C";   // 54~56
    else if (m >= 50) return "C-";  // 50~53
    else if (m >= 47) return "D+";  // 47~49
    else if (m >= 44) return "D";   // 44~46
    else if (m >= 40) return "D-";  // 40~43
    else if (m >= 35) return "E";   // 35~39
    else if (m >= 31) return "F+";  // 31~34
    else if (m >= 16) return "F";   // 16~30
    else if (m >= 0 ) return "F-";  // 00~15
    else              return "No grade - seek assistance";
    }
  
  /** Converts a numeric mark to its main letter grade. */
  public static String calculateCoarseGrade(double mark) {
    // Uses the same rounding as the fine grade, and these bands are the fine bands merged. So 70
    // ("A-") becomes "A" and 31 ("F+") becomes "F".
    int m = Math.round((float) mark);
    if      (m >= 70) return "A"; // 70~100
    else if (m >= 60) return "B"; // 60~69
    else if (m >= 50) return "C"; // 50~59
    else if (m >= 40) return "D";  // 40~49
    else if (m >= 35) return "E"; // 35~39
    else if (m >= 0 ) return "F"; // 00~34
    else              return "No grade - seek assistance";
  }
    
    /**
     * Computes the student's overall weighted mark for an assignment.
     *
     * <p>For each task:
     * <ul>
     *   <li>If a task has no result recorded the task contributes 0.</li>
     *   <li>If the result carries a non-negative numeric mark it is scaled
     *       against the task's {@code maximumMark} and weighted by the task's
     *       percentage.</li>
     *   <li>If the result carries a categorical grade (e.g. "A", "B+") it is
     *       translated to a mark via the task's {@code GradeItem} list, scaled
     *       against the largest absolute grade mark and weighted the same way.</li>
     * </ul>
     *
     * @param assignment the assignment whose task list is used as the weight scheme
     * @param student    the student whose results are retrieved
     * @return the weighted total mark
     */
    public static double calculateMark(AssignmentType assignment, StudentType student) {
    double totalScore = 0;
    // A task with no result for this student adds 0. The total is a sum of percentage-weighted
    // fractions, so full numeric marks on every task give the sum of the task percentages.
    for (TaskType task : assignment.getTasks().getTaskItem()){

      ResultType result = findTaskResult(student, task);
      if (result != null) {
        // Student has a result for this task
        
        // add weighted Mark component, if there is a numeric mark
        if (result.getMarks().getMark()!= null && result.getMarks().getMark().doubleValue() >= 0) {
          // Example: a 20% task marked 15 out of a maximum of 30 adds 20*15/30 = 10. A result
          // holding both a mark and a grade contributes both components.
          totalScore += ( /* weighted contribution to total of task         */ task.getPercentage().doubleValue()
                          * /* task marks achieved relative to maximum mark */ result.getMarks().getMark().doubleValue()
                          /                                                   task.getMarks().getMaximumMark().doubleValue());
        }
          
          // add weighted Grade component, if there is a grade
          if (result.getMarks().getGrade()!= null) {
            String gradeString = result.getMarks().getGrade();
            BigDecimal gradeMark = BigDecimal.ZERO;
            BigDecimal maxMark = BigDecimal.ZERO;
            boolean foundGradeMark = false;
            // There is no break on a match, so if several items share the title, the last one's
            // mark is used. The loop must still visit every item to find the maximum.
            for (GradeType grade: task.getMarks().getGradeItem()) {
              // get the grade title
              if (grade.getGrade().equals(gradeString)) {
                gradeMark = grade.getMark();
                foundGradeMark = true;
              }
              // get the task max grade
              if (grade.getMark().abs().doubleValue() > maxMark.abs().doubleValue())
                maxMark = grade.getMark().abs();
            }
            
            // Grade marks are scaled by the largest absolute mark among the task's grade items.
            // With items A=80, B=60 and F=-10, a "B" on a 20% task adds 20*60/80 = 15 and an "F"
            // adds -2.5. A grade title with no matching item adds nothing.
            if ( (foundGradeMark == true) && (maxMark != BigDecimal.ZERO)) {
              totalScore += (task.getPercentage().doubleValue() * gradeMark.doubleValue())/maxMark.doubleValue();
            }
          }
      }
    }
    return totalScore;
  }
  

  
  /**
   * Finds the student's result for a given task.
   * @param student The student to locate the result for.
   * @param task The task to locate the result for.
   * @return The located result, or null if none could be found.
   */
  public static ResultType findTaskResult(StudentType student, TaskType task) {
    // Returns the first result whose student id matches, and later duplicates are ignored. The
    // student's id must be non-null.
    for (ResultType res : task.getResults()) {
      if (student.getId().equals(res.getStudentId())) {
        return res;
      }
    }
    return null;
  }
}
