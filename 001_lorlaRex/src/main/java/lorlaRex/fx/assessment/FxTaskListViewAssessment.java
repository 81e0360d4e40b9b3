/*
 * Splits the assessment screen into a task list, which starts at a quarter of the width, and an
 * editor for the chosen task. A selection change stores the index on LorlaRex, writes pending
 * edits into the task still shown, and then shows the new task. Add, delete and move actions come
 * from the selector through ListListener and change the caller's task list in place. Each
 * structural change sets refreshAll on LorlaRex, and a delete also resets the stored grade index
 * to 0.
 */
package lorlaRex.fx.assessment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.SplitPane;

import javax.swing.SwingUtilities;

import lorlaRex.LorlaRex;
import lorlaRex.fx.FxDialogs;
import lorlaRex.fx.FxScrollSelectorList;
import lorlaRex.utils.ListListener;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.ObjectFactory;
import uk.ac.vellemex.users.nns.marking.TaskType;

public class FxTaskListViewAssessment extends SplitPane implements ListListener {

  private List<TaskType> model;
  private final FxScrollSelectorList taskSelector;
  private FxTaskViewerAssessment task;
  private final LorlaRex lorlaRex;
  /**
   * When false, add shows a warning instead of creating a task.
   */
  public boolean enabled = true;

  public FxTaskListViewAssessment(LorlaRex lorlaRex) {
    this.lorlaRex = lorlaRex;
    this.getStyleClass().add("assessment-task-list");
    this.getStyleClass().add("split-pane-unframed");

    taskSelector = new FxScrollSelectorList("Tasks", (observable, oldValue, newValue) -> {
      int tmp = (newValue == null) ? -1 : newValue.intValue();
      if (tmp >= 0 && model != null) {
        lorlaRex.setCurrentSelectedTaskIndex(tmp);
        // Runs before updateView, so pending edits go into the task that was shown and not into
        // the new one.
        task.updateModel();
        TaskType t = model.get(tmp);
        task.updateView(t);
      }
    }, Utils.getProperty("AssessmentTab.TasksList.Search", false));
    
    taskSelector.addListListener(this);
    taskSelector.getStyleClass().add("task-list-panel");
    
    task = new FxTaskViewerAssessment(this, this.lorlaRex);

    this.getItems().addAll(taskSelector, task);
    this.setDividerPositions(0.25);
  }

  /**
   * The new task gets an empty description, a percentage of 0 and an empty marks container from
   * the factory. It is selected at index size - 1, and refreshAll is set before redrawing.
   */
  public void makeNewItem() {
    ObjectFactory factory = new ObjectFactory();
    TaskType format = factory.createTaskType();
    format.setDescription("");
    format.setName("New Task");
    format.setPercentage(new BigDecimal("0"));
    format.setMarks(factory.createTaskTypeMarks());
    this.model.add(format);
    lorlaRex.setCurrentSelectedTaskIndex(model.size() - 1);
    lorlaRex.refreshAll = true;
    updateView(model);
  }

  /**
   * A negative stored index with tasks present falls back to 0. An index outside 0..size-1 shows
   * an empty task editor.
   */
  public void updateView(List<TaskType> model) {
    this.model = model;
    int tmp = lorlaRex.getCurrentSelectedTaskIndex();
    List<String> items = new ArrayList<>();
    for (TaskType format : this.model) {
      items.add(format.getName());
    }
    taskSelector.updateView(items, tmp);
    if (tmp < 0 && !model.isEmpty()) {
      tmp = 0;
      lorlaRex.setCurrentSelectedTaskIndex(tmp);

    }
    if (tmp < model.size() && tmp >= 0) {
      task.updateView(model.get(tmp));
    } else {
      task.updateView(null);

    }
  }

  public void updateView() {
    List<String> items = new ArrayList<>();
    for (TaskType format : model) {
      items.add(format.getName());
    }
    taskSelector.updateView(items, lorlaRex.getCurrentSelectedTaskIndex());
  }

  /**
   * Returns the field itself, so changes made through the returned list change this view's data.
   */
  public List<TaskType> getDataModel() {
    return this.model;
  }

  public void updateModel() {
    task.updateModel();
  }

  /**
   * True when the task at the selector's current index has any results. The selector must hold an
   * index within the list.
   */
  public boolean hasStudentResults(){
    return !this.model.get(taskSelector.getSelectedIndex()).getResults().isEmpty();
  }
  public int getSelectedTaskIndex(){
    return lorlaRex.getCurrentSelectedTaskIndex();
  }

  @Override
  public void add(int index) {
    if (enabled) {
      makeNewItem();
    } else {
      SwingUtilities.invokeLater( () -> Utils.MessagePanel.displayWarning("Please create an assessment first!"));
    }
  }

  /**
   * Declining either confirmation aborts the delete. The second confirmation is asked only when
   * the task editor reports student results. The selection then moves to the previous task, and
   * deleting index 0 keeps index 0.
   */
  @Override
  public void delete(int index) {
    if (FxDialogs.confirmDialog("Delete Task", "About to permanently delete task:\n\n'" + model.get(index).getName() + "'\n\nAre you sure?")) {
      if (task.hasStudentResults()) {
        if (!FxDialogs.confirmDialog("REALLY Delete task ?", "Student marks have already been assigned to the task\n'" + model.get(index).getName() + "'\nMarks for task will be lost when task is removed !\n\nAre you sure?")) {
          return;
        }
      }
      model.remove(index);
      if (model.isEmpty()) {
        updateView(model);
      }
      lorlaRex.setCurrentSelectedTaskIndex(Math.max(index - 1, 0));
      lorlaRex.setCurrentSelectedGradeIndex(0);
      lorlaRex.refreshAll = true;
      taskSelector.setSelectedIndex(Math.max(index - 1, 0));
      updateView();

    }
  }

  @Override
  public void moveDown(int index) {
    // Ignored for the last task. The selection follows the moved task to index + 1.
    if (index < model.size() - 1) {
      TaskType task = model.get(index);
      model.set(index, model.get(index + 1));
      model.set(index + 1, task);
      updateView();
      taskSelector.setSelectedIndex(index + 1);
      lorlaRex.setCurrentSelectedTaskIndex(index + 1);
      lorlaRex.refreshAll = true;
    }

  }

  @Override
  public void moveUp(int index) {
    // Ignored for the first task. The selection follows the moved task to index - 1.
    if (index > 0) {
      TaskType task = model.get(index);
      model.set(index, model.get(index - 1));
      model.set(index - 1, task);
      updateView();
      taskSelector.setSelectedIndex(index - 1);
      lorlaRex.setCurrentSelectedTaskIndex(index - 1);
      lorlaRex.refreshAll = true;
    }

  }

  /**
   * The copy action has no effect on tasks.
   */
  @Override
  public void copy(int index) {
  }
}
