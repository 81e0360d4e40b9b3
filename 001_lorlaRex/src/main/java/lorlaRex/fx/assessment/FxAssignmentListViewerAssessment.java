/*
 * Edits the list of assessments in a marking scheme: a selectable list of names sits beside a
 * detail form for the selected assessment, with that assessment's task list below them. The list
 * passed to updateView is changed in place by add, delete, copy and the move operations. The
 * selected index is held on the LorlaRex object, which shares it with other views. When the
 * selection changes, pending edits in the form are saved to the assessment still shown before the
 * new one is displayed.
 */
package lorlaRex.fx.assessment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;

import javax.swing.SwingUtilities;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;
import lorlaRex.fx.FxDialogs;
import lorlaRex.fx.FxScrollSelectorList;
import lorlaRex.utils.ListListener;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.ObjectFactory;
import uk.ac.vellemex.users.nns.marking.TaskType;

public class FxAssignmentListViewerAssessment extends SplitPane implements ListListener, LorlaRexTabable {

   private List<AssignmentType> model;
   private final FxScrollSelectorList assignmentSelector;
   private FxAssignmentViewerAssessment assignment;
   /**
    * Checked by add: while false, adding is refused with a warning.
    */
   public boolean enabled = true;
   private final LorlaRex gui;
   /** true while the list is refreshed from the model: its selection events then don't write the old view back */
   private boolean refreshing = false;

   public FxAssignmentListViewerAssessment(LorlaRex gui) {
      this.gui = gui;
      this.setOrientation(Orientation.VERTICAL);
      getStyleClass().addAll("assessments-tab", "panel-inset-lg");
      assignmentSelector = new FxScrollSelectorList("Assessments",
              (observable, oldValue, newValue) -> {
                 // A cleared selection arrives as null and maps to -1, which is ignored.
                 final int i = (newValue == null) ? -1 : newValue.intValue();
                 if (i >= 0 && model != null) {
                    gui.setCurrentSelectedAssessmentIndex(i);
                    if (!refreshing) {
                       // Must run before updateView(ass): the form still holds the previous
                       // assessment, so its pending edits are saved into that object and not into
                       // the new one.
                       assignment.updateModel();
                    }
                    AssignmentType ass = model.get(i);
                    assignment.updateView(ass);
                 }
              }, Utils.getProperty("AssessmentTab.AssignmentList.Search", false));
      assignmentSelector.addListListener(this);
      assignmentSelector.setDuplicateMode(true);
      assignmentSelector.getStyleClass().add("assessment-list-panel");
      assignment = new FxAssignmentViewerAssessment(this, gui);
      SplitPane inner = new SplitPane(assignmentSelector, assignment);
      inner.setDividerPositions(0.25);
      inner.getStyleClass().add("split-pane-unframed");
      // The task list belongs to the detail form but is placed here as the lower pane, under the
      // list and the form.
      this.getItems().addAll(inner, assignment.getTaskTypeListViewController());
      this.setDividerPositions(0.4);
   }

   public void makeNewItem() {
      // add item at the end of the list
      ObjectFactory factory = new ObjectFactory();
      AssignmentType newAssignment = factory.createAssignmentType();
      newAssignment.setDefaultIndividualFeedback("");
      newAssignment.setDescription("");
      newAssignment.setName("New Assignment");
      newAssignment.setPercentage(new BigDecimal(0));
      newAssignment.setTasks(factory.createAssignmentTypeTasks());
      model.add(newAssignment);
      // Selecting the new last index before the refresh makes the new assessment the one shown.
      gui.setCurrentSelectedAssessmentIndex(model.size() - 1);
      updateView(model);
   }

   public void updateView(List<AssignmentType> model) {
      this.model = model;
      // Example: an index of 3 with two assessments is reset to 0. With an empty list the index is
      // left unchanged, and the else branch below clears the form.
      if ((gui.getCurrentSelectedAssessmentIndex() >= model.size() || gui.getCurrentSelectedAssessmentIndex() < 0)
              && !model.isEmpty()) {          // unlikely - initial selection or previous assessment removed
         gui.setCurrentSelectedAssessmentIndex(0);
      }
      final int ci = gui.getCurrentSelectedAssessmentIndex();
      List<String> labels = new ArrayList<>();
      for (AssignmentType ass : this.model) {
         labels.add(ass.getName());
      }

      refreshing = true;
      assignmentSelector.updateView(labels, ci);
      refreshing = false;
      if (ci < model.size() && ci >= 0) {     // normal selection
         assignment.updateView(model.get(ci));
      } else {                                 // no assessment items
         // null clears the form and disables editing of the task list.
         assignment.updateView(null);
      }
   }

   @Override
   public void updateModel() {
      assignment.updateModel();
   }

   /**
    * Only the labels are refreshed, for example after a rename in the form, and the form is not
    * reloaded.
    */
   public void updateView() {         // without reference to list
      // just update the labels of the existing list
      List<String> labels = new ArrayList<>();
      for (AssignmentType ass : model) {
         labels.add(ass.getName());
      }
      refreshing = true;
      assignmentSelector.updateView(labels, gui.getCurrentSelectedAssessmentIndex());
      refreshing = false;

   }

   @Override
   public void add(int i) {

      // The backup is queued to run later on the Swing event thread.
      SwingUtilities.invokeLater(() -> gui.marshalBackupMarkingScheme());
      if (enabled) {
         makeNewItem();
      } else {
         SwingUtilities.invokeLater(() -> {
            Utils.MessagePanel.displayWarning("Cant add assignment yet!");
         });
      }
   }

   @Override
   public void delete(int i) {

      // Declining this first dialog skips the removal. Declining the second dialog returns before
      // the backup is queued.
      boolean doit = FxDialogs.confirmDialog("Delete Assessment",
              "About to permanently delete assessment:\n\n'" + model.get(i).getName() + "'\n\nAre you sure?");
      if (doit) {
         // hasStudentResults checks the assessment selected in the list, not index i.
         if (hasStudentResults()) {
            doit = FxDialogs.confirmDialog("REALLY delete assessment ?", "Student marks have already been assigned to the assessment\n'"
                    + model.get(i).getName()
                    + "'\nMarks for assessment will be lost when assessment is removed !\n\nAre you sure?");
            if (!doit) {     // second thoughts...
               return;
            }
         }

         model.remove(i);
         // A full refresh is needed here so the form is cleared when the last assessment goes.
         if (model.isEmpty()) {         // explicit update once no assessments remain
            updateView(model);
         }
         // Example: deleting index 3 selects 2, and deleting index 0 selects 0. Task and grade
         // selections are reset because they belonged to the removed assessment.
         assignmentSelector.setSelectedIndex(Math.max(i - 1, 0));
         gui.setCurrentSelectedAssessmentIndex(Math.max(i - 1, 0));
         gui.setCurrentSelectedGradeIndex(0);
         gui.setCurrentSelectedTaskIndex(0);
         updateView();
      }
      SwingUtilities.invokeLater(() -> gui.marshalBackupMarkingScheme());
   }

   @Override
   public void moveDown(int i) {
      // The last item cannot move down. Otherwise it swaps with its neighbour, and the selection
      // follows it to i + 1.
      if (i < model.size() - 1) {
         AssignmentType tmp = model.get(i);
         model.set(i, model.get(i + 1));
         model.set(i + 1, tmp);
         updateView();
         assignmentSelector.setSelectedIndex(i + 1);
         gui.setCurrentSelectedAssessmentIndex(i + 1);
      }
   }

   @Override
   public void moveUp(int i) {
      if (i > 0) {
         AssignmentType tmp = model.get(i);
         model.set(i, model.get(i - 1));
         model.set(i - 1, tmp);
         updateView();
         assignmentSelector.setSelectedIndex(i - 1);
         gui.setCurrentSelectedAssessmentIndex(i - 1);
      }
   }

   /**
    * Returns true if the assessment has results of its own or if any of its tasks has results.
    */
   public boolean hasStudentResults() {
      boolean has_data = false;
      AssignmentType a = this.model.get(assignmentSelector.getSelectedIndex());
      if (!a.getResults().isEmpty()) {
         has_data = true;
      }
      for (TaskType t : a.getTasks().getTaskItem()) {
         if (!t.getResults().isEmpty()) {
            has_data = true;
         }
      }
      return has_data;
   }

   @Override
   public void copy(int i) {
      if (model == null || i < 0 || i >= model.size()) {
         return;
      }
      AssignmentType source = model.get(i);
      // The clone has no student results. It is inserted directly after its source and becomes the
      // selection, with task and grade selections reset.
      AssignmentType copy = AssignmentCloner.cloneAssignment(source);
      copy.setName(uniqueCopyName(source.getName()));
      model.add(i + 1, copy);
      gui.setCurrentSelectedAssessmentIndex(i + 1);
      gui.setCurrentSelectedTaskIndex(0);
      gui.setCurrentSelectedGradeIndex(0);
      updateView(model);
      SwingUtilities.invokeLater(() -> gui.marshalBackupMarkingScheme());
   }

   /**
    * Example: "Lab" gives "Lab copy". If that name is taken it gives "Lab copy 2", then "Lab copy
    * 3", and so on.
    */
   private String uniqueCopyName(String baseName) {
      String candidate = baseName + " copy";
      if (!assessmentNameInUse(candidate)) {
         return candidate;
      }
      for (int i = 2; ; i++) {
         candidate = baseName + " copy " + i;
         if (!assessmentNameInUse(candidate)) {
            return candidate;
         }
      }
   }

   /**
    * Matches names exactly, with case, against every assessment in the list.
    */
   private boolean assessmentNameInUse(String name) {
      for (AssignmentType assessment : model) {
         if (assessment.getName().equals(name)) {
            return true;
         }
      }
      return false;
   }
}
