/*
 * Shows a task's grades as a selectable list beside an editor for the chosen grade, and lets the
 * user add, delete, reorder and copy grades. A selection change goes through the selector's
 * callback, which stores the index on the shared LorlaRex object, writes pending edits into the
 * grade still shown, and then shows the new grade. The add, delete, move and copy actions arrive
 * from the selector through the ListListener callbacks. The list is held by reference, so each
 * add, remove or swap changes the caller's data directly, and the stored grade index is updated
 * after each change.
 */
package lorlaRex.fx.assessment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import javax.swing.SwingUtilities;

import lorlaRex.LorlaRex;
import lorlaRex.fx.FxDialogs;
import lorlaRex.fx.FxScrollSelectorList;
import lorlaRex.utils.ListListener;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.ObjectFactory;

public class FxGradeListViewerAssessment extends HBox implements ListListener {

  private List<GradeType> model;
  private final FxScrollSelectorList gradeSelector;
  private FxGradeViewAssessment grade;
  private final FxGradeCopyWindow gradeCopyWindow = new FxGradeCopyWindow();
  /**
   * When false, add shows a warning instead of creating a grade.
   */
  public boolean enabled = true;
  
  private final FxTaskViewerAssessment parent;
  private final LorlaRex lorlaRex;

  public FxGradeListViewerAssessment(FxTaskViewerAssessment parent, LorlaRex lorlaRex) {
    this.parent = parent;
    this.lorlaRex = lorlaRex;
    this.getStyleClass().addAll("assessment-grade-list", "field-row", "panel-inset-md");

    gradeSelector = new FxScrollSelectorList("Grades", (observable, oldValue, newValue) -> {
      // A null selection value becomes -1, so a cleared selection, or any change before a model is
      // set, is ignored.
      int tmp = (newValue == null) ? -1 : newValue.intValue();
      if (tmp >= 0 && model != null) {
        lorlaRex.setCurrentSelectedGradeIndex(tmp);
        // This must run before grade.updateView: the editor still holds the previous grade, so its
        // field values are written into that grade rather than into the newly selected one.
        grade.updateModel();
        GradeType g = model.get(tmp);
        grade.updateView(g);
      }
    }, Utils.getProperty("AssessmentTab.GradeList.Search", false));
    
    gradeSelector.addListListener(this);
    gradeSelector.setCopyMode(true);
    
    grade = new FxGradeViewAssessment(this, lorlaRex);

    this.getChildren().addAll(gradeSelector, grade);
    HBox.setHgrow(grade, Priority.ALWAYS);
  }

  /**
   * Needs updateView(List) to have set the model first. The new grade has index size - 1, so a
   * fourth grade gets index 3 and is selected.
   */
  public void makeNewItem() {
    ObjectFactory factory = new ObjectFactory();
    GradeType format = factory.createGradeType();
    format.setGrade("New Grade");
    format.setFeedback("");
    format.setMark(new BigDecimal("0"));
    model.add(format);
    lorlaRex.setCurrentSelectedGradeIndex(this.model.size() - 1);
    updateView(model);
  }

  /**
   * A negative stored index with a non-empty list falls back to 0; for example, -1 on a list of
   * two shows the first grade. Any index outside 0..size-1 shows an empty editor.
   */
  public void updateView(List<GradeType> model) {
    this.model = model;
    int tmp = lorlaRex.getCurrentSelectedGradeIndex();
    List<String> items = new ArrayList<>();
    for (GradeType format : this.model) {
      items.add(format.getGrade());
    }
    gradeSelector.updateView(items, tmp);
    if (tmp < 0 && !model.isEmpty()) {
      tmp = 0;
      lorlaRex.setCurrentSelectedGradeIndex(tmp);
    }
    if (tmp < model.size() && tmp >= 0) {
      grade.updateView(model.get(tmp));
    } else {
      grade.updateView(null);
    }
  }

  /**
   * Refreshes only the names in the selector and keeps the stored selection. Renames and reorders
   * call this because the editor already shows the right grade.
   */
  public void updateView() {
    List<String> items = new ArrayList<>();
    for (GradeType format : model) {
      items.add(format.getGrade());
    }
    gradeSelector.updateView(items, lorlaRex.getCurrentSelectedGradeIndex());
  }

  // Model update fx
  public void updateModel() {
    grade.updateModel();
  }

  public FxTaskViewerAssessment getGUIParent() {
    return parent;
  }

  @Override
  public void add(int index) {
    if (enabled) {
      makeNewItem();
    } else {
      // Queued on the Swing event thread, not run on the FX thread.
      SwingUtilities.invokeLater( () -> Utils.MessagePanel.displayWarning("Please create a task first!"));
    }
  }

  /**
   * Declining either confirmation leaves the list unchanged. Afterwards the selection moves to the
   * previous grade: deleting index 2 selects 1, and deleting index 0 selects 0.
   */
  @Override
  public void delete(int index) {
    if (FxDialogs.confirmDialog("Delete Grade", "About to permanently delete grade:\n\n'" + model.get(index).getGrade() + "'\n\nAre you sure?")) {
      // The name is captured before removal, because the queued lambda runs later, when the index
      // may refer to another grade.
      String gradeName = model.get(index).getGrade();
      if (parent.hasStudentResults(gradeName)) {
        if (FxDialogs.confirmDialog("REALLY Delete grade ?", "Student marks have already been assigned to the grade\n'" + gradeName + "'\nRemark of task will be required for some students if grade is removed !\n\nAre you sure?")) {
          SwingUtilities.invokeLater( () -> parent.removeStudentResultsGrades(gradeName));
        } else {
          return;
        }
      }
      model.remove(index);
      if (model.isEmpty()) {
        updateView(model);
      }
      gradeSelector.setSelectedIndex(Math.max(index - 1, 0));
      lorlaRex.setCurrentSelectedGradeIndex(Math.max(index - 1, 0));
      updateView();
    }
  }

  /**
   * Ignored for the last grade. The selection follows the moved grade to index + 1.
   */
  @Override
  public void moveDown(int index) {
    if (index < model.size() - 1) {
      GradeType grade = model.get(index);
      model.set(index, model.get(index + 1));
      model.set(index + 1, grade);
      updateView();
      gradeSelector.setSelectedIndex(index + 1);
      lorlaRex.setCurrentSelectedGradeIndex(index + 1);
    }
  }

  @Override
  public void moveUp(int index) {
    // Ignored for the first grade. The selection follows the moved grade to index - 1.
    if (index > 0) {
      GradeType grade = model.get(index);
      model.set(index, model.get(index - 1));
      model.set(index - 1, grade);
      updateView();
      gradeSelector.setSelectedIndex(index - 1);
      lorlaRex.setCurrentSelectedGradeIndex(index - 1);
    }
  }

  /**
   * Loads the copy window with every task from the task list controller. The clicked index is not
   * used.
   */
  @Override
  public void copy(int index) {
    gradeCopyWindow.updateView(parent.getTaskListController().getDataModel(), parent.getTaskListController(), 0);
    gradeCopyWindow.show();
  }
}
