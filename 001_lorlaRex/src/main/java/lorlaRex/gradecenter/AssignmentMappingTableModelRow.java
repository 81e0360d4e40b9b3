/*
 * Holds one row of a mapping table that pairs an assignment with columns of a shared
 * GradecenterData: the mark column index, optional feedback and feedback-format column indices, a
 * selected flag and a comment. Column names and the column list are read from the GradecenterData
 * passed in, so several rows can point at the same imported data.
 */
package lorlaRex.gradecenter;

import java.util.Vector;

import uk.ac.vellemex.users.nns.marking.AssignmentType;

public class AssignmentMappingTableModelRow {

  private AssignmentType assignment;
  private boolean selected;
  private String selectedComment;
  private GradecenterData gradecenter;
  private int gradecenteritemindex;
  private int gradecenterfeedbackColumnindex;
  private int gradecenterfeedbackFormatColumnindex;
  
  public AssignmentMappingTableModelRow(AssignmentType assignment, GradecenterData gradecenter) {
    
    this.selectedComment="";
    // Starts on column 0, the first imported column.
    this.gradecenteritemindex=0;
    // -1 means no feedback column is assigned; hasGCFeedbackColumn tests for exactly this value,
    // and the format column uses the same -1 convention.
    this.gradecenterfeedbackColumnindex=-1;
    this.gradecenterfeedbackFormatColumnindex=-1;
    this.assignment=assignment;
    selected=false;
    this.gradecenter=gradecenter;
  }


  public void updateModel() {
  }

  public int getGradeCenterColumnIndex() {
    return gradecenteritemindex;
  }

  public String getGradeCenterColumnName() {
    // Resolves the stored index against the shared data; an index outside the column vector makes
    // elementAt throw ArrayIndexOutOfBoundsException.
    return gradecenter.getColumnName(gradecenteritemindex);
  }


  public void setGradeCenterColumnIndex(int value) {
    gradecenteritemindex=value;
    updateModel();
  }


  public void setFeedbackColumnIndex(int value) {
    gradecenterfeedbackColumnindex=value;
    
  }
  /**
   * Is a grade center feedback column assigned?
   */
  public boolean hasGCFeedbackColumn() {
    return (gradecenterfeedbackColumnindex!=-1);
  }
  
  public int getGCFeedbackColumn() {
    return gradecenterfeedbackColumnindex;
  }
  
  
  
  public int getGCFeedbackFormatColumn() {
    return gradecenterfeedbackFormatColumnindex;
  }

  public void setFeedbackFormatColumnIndex(int value) {
    gradecenterfeedbackFormatColumnindex=value;
  }
  
  public AssignmentType getAssignment() {
    return assignment;
  }

  public void setAssignment(AssignmentType assignment) {
    this.assignment = assignment;
  }

  public Vector<GradecenterColumn> getcolumnData() {
    return gradecenter.getcolumnData();
  }


  public boolean getSelected() {
    return selected;
  }

  public String getSelectedComment() {
    return selectedComment;
  }
  public void setSelectedComment(String value) {
    this.selectedComment=value;
  }


  public void setSelected(boolean value) {
    this.selected=value;
  }

}
