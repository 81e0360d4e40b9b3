package lorlaRex.fx.results.optionalFeedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import lorlaRex.fx.FxDialogs;
import lorlaRex.fx.FxSearchView;
import lorlaRex.fx.MarkingFxApp;
import lorlaRex.fx.results.FxGradesEntry;
import lorlaRex.fx.svg.FxSvgIcons;
import lorlaRex.results.optionalFeedback.AdditionalFeedbackEntryTableModelRow;
import lorlaRex.results.optionalFeedback.RefreshableFeedbackWindow;
import lorlaRex.utils.TaskComparator;

import uk.ac.vellemex.users.nns.marking.FeedbackType;
import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.ObjectFactory;
import uk.ac.vellemex.users.nns.marking.StudentType;
import uk.ac.vellemex.users.nns.marking.TaskType;

/**
 * Holds controls to refresh feedback list to display items.
 * 
 * <p> Settings for the results displayed can be influenced by the 
 * addTaskFeedbackButton which allows adding new task oriented reusable feedback
 * for the current student, and by buttons selecting different modes of display
 * of different levels of reusable feedback which may be applied to this mark instance.
 * 
 * <p>Data is edited in a table provided by FxAdditionalFeedbackEntryTable 
 * and data is stored in an instance of FeedbackType objects List in the 
 * grade's feedbackList and/or in the task reusable feedback list
 * depending on what reusable feedback settings are selected.
 * <p>The available controls are:
 *<ol><li>search text change refreshes the view</li>
 * <li> showGradesButton toggles display of feedback for the task's other grades</li>
 * <li> showTaskButton toggles display of task feedback assigned to other students</li>
 * <li> addTaskFeedbackButton - add a new feedback item</li>
 * <li> deleteButton - remove selected feedback item</li></ol>
 * 
 * <p> Change of item selection or text make a call to gradesEntry to dataModelChanged + displayFeedbackMessage
 * 
 */
public class FxAdditionalFeedbackEntry implements RefreshableFeedbackWindow {
    private static final String WINDOW_TITLE_TEXT = "Feedback selection for grade: ";
    private static final String SHOW_GRADE_BUTTON_TEXT_OFF = "Show feedback for all grades";
    private static final String SHOW_GRADE_BUTTON_TEXT_ON = "Show assigned grade only";
    private static final String SHOW_TASK_BUTTON_TEXT_OFF = "Show all task feedback";
    private static final String SHOW_TASK_BUTTON_TEXT_ON = "Show individuals task feedback";

    private final Stage stage;
    private final FxAdditionalFeedbackEntryTable table ;
    private final FxSearchView search;
    private final Button showGradesButton = new Button(SHOW_GRADE_BUTTON_TEXT_OFF);
    private final Button showTaskButton = new Button(SHOW_TASK_BUTTON_TEXT_OFF);
    private final Button addTaskFeedbackButton = new Button("Add");
    private final Button deleteButton = new Button("Delete");
    private final FxGradesEntry gradesEntry;

    /**
     * Compared by identity with each grade's optional feedback list to tell the current grade from
     * the others.
     */
    private List<FeedbackType> feedbackList = null;  // current grade reusable feedback entries list if available
    private TaskType task = null; //available task
    private String searchString = "";
    /**
     * Both flags start false, matching the OFF button texts, and are flipped by their buttons.
     */
    private boolean allGrades = false;
    private boolean allTasks = false;

    /**
     * Create the controls to display the table of reusable feedback edit items.
     * <p>Creates individual controls then add to a HBox area and add that to
     * placement in a BorderPane root node with a Scene
     * @param refreshFeedbackFileTree action to run when the window is hidden
     * @param gradesEntry the grades entry whose student and feedback this
     *  window edits
     */
    public FxAdditionalFeedbackEntry(Runnable refreshFeedbackFileTree,
            FxGradesEntry gradesEntry) {
        this.stage = new Stage();
        this.table = new FxAdditionalFeedbackEntryTable();
        
        this.gradesEntry = gradesEntry;
        
        // Toggling inclusion and committing text both change the grade data, so both mark the
        // model changed and refresh the feedback message.
        table.setOnIncludedToggled(() -> {
            gradesEntry.dataModelChanged();
            gradesEntry.displayFeedbackMessage();
        });
        
        table.setOnTextCommitted(() -> {
            gradesEntry.dataModelChanged();
            gradesEntry.displayFeedbackMessage();
        });

        // Clearing the search resets the filter, rebuilds the table and refreshes the grades view.
        this.search = new FxSearchView("Search", "", () -> {
            searchString = "";
            updateView();
            afterAction();
        });
        search.setOnSearchTextChanged(searchedText -> {
            // The search text is stored lowercased and null becomes empty. addIfSearched
            // lowercases the row text, so the match ignores case.
            this.searchString = searchedText == null ? "" : searchedText.toLowerCase();
            updateView();
        });

        showGradesButton.setTooltip(new Tooltip("Show grade based feedback for other grades.\n\n"
                        + "Item selection will include the feedback for\n"
                        + "this grade and provide it to the current student"));
        showGradesButton.setOnAction(e -> {
            allGrades = !allGrades;
            showGradesButton.setText(allGrades ? SHOW_GRADE_BUTTON_TEXT_ON
                    : SHOW_GRADE_BUTTON_TEXT_OFF);
            updateView();
            afterAction();
        });

        showTaskButton.setTooltip(
                new Tooltip("Show task oriented feedback for other students.\n\n"
                        + "Item selection will provide the feedback\n"
                        + "for the current student"));
        showTaskButton.setOnAction(e -> {
            allTasks = !allTasks;
            showTaskButton.setText(allTasks ? SHOW_TASK_BUTTON_TEXT_ON
                    : SHOW_TASK_BUTTON_TEXT_OFF);
            updateView();
            afterAction();
        });

        addTaskFeedbackButton.setTooltip(new Tooltip("Add a task oriented feedback item for\n"
                + "selected student.\n\n"
                + "To add a grade oriented item, open the\n"
                + "'reusable feedback' popup window from the\n"
                + "Assessments panel."));
        addTaskFeedbackButton.setOnAction(e -> onAddTaskFeedback());

        deleteButton.setTooltip(new Tooltip("Remove selected feedback item"));
        deleteButton.setOnAction(e -> onDelete());
        // The labels are replaced by icons, and the tooltips keep the meaning.
        addTaskFeedbackButton.setText("");
        deleteButton.setText("");
        addTaskFeedbackButton.setGraphic(FxSvgIcons.icon("add"));
        deleteButton.setGraphic(FxSvgIcons.icon("delete", Color.web("#c62828")));
        addTaskFeedbackButton.getStyleClass().add("icon-button");
        deleteButton.getStyleClass().add("icon-button");

        // provide tooltip used to document feedback editing
        table.setTooltip(new Tooltip("Select and edit items of reusable grade\n" + 
                "oriented (green) or task oriented (burgundy)\n" + 
                "feedback for the task.\n\n" + 
                "Enter, or select elsewhere to finish editing.\n\n" + 
                "Red border signifies >1 student assigned\n"+
                "feedback item.\n\nBespoke feedback may be reused for other\n" + 
                "students by using the 'Show all task feedback'\n" + 
                "button and selecting required items."));


        final HBox feedbackControls = new HBox(search, showGradesButton, showTaskButton);
        feedbackControls.getStyleClass().add("field-row");
        feedbackControls.setAlignment(Pos.CENTER_LEFT);
        // The search field takes the spare width of the control row.
        HBox.setHgrow(search, Priority.ALWAYS);

        // buttons at the top of the column, with a growing blank region below them
        final Region buttonGrow = new Region();
        // The growing empty region pushes the two buttons to the top of the column.
        VBox.setVgrow(buttonGrow, Priority.ALWAYS);
        final VBox buttonsColumn = new VBox(addTaskFeedbackButton, deleteButton, buttonGrow);
        buttonsColumn.getStyleClass().add("button-column");
        buttonsColumn.setAlignment(Pos.TOP_CENTER);

        final BorderPane root = new BorderPane(table);
        root.getStyleClass().add("additional-feedback-picker");
        root.setTop(feedbackControls);
        root.setRight(buttonsColumn);

        Scene scene = new Scene(root, 480d, 300d);
        MarkingFxApp.applyStylesheets(scene);

        stage.setScene(scene);
        stage.setTitle(WINDOW_TITLE_TEXT);
        // Consume the close request and only hide, so this Stage can be shown again by show().
        // Hiding still fires onHidden and the tree refresh.
        stage.setOnCloseRequest(e -> {
            e.consume();
            stage.hide();
        });
        stage.setOnHidden(e -> refreshFeedbackFileTree.run());
    }

    public void show() {
        stage.show();
        // Brings the window forward even when it is already showing.
        stage.toFront();
    }

    public void hide() {
        stage.hide();
    }

    public boolean isVisible() {
        return stage.isShowing();
    }
    
    public void setTitle(String title) {
        stage.setTitle(title);
    }

    /**
     * Replaces both sources and rebuilds the table. A null list or null task leaves out that part
     * of the rows.
     */
    public void updateView(List<FeedbackType> feedbackList, TaskType task) {
        this.task = task;
        this.feedbackList = feedbackList;
        updateView();
    }

    @Override
    public void updateView() {
        // Ensure edited selected cell text goes to model rather than table rendering
        table.commitActiveEdit();

        List<AdditionalFeedbackEntryTableModelRow> tableItems = new ArrayList<>();
        // Kept parallel to tableItems: addIfSearched always appends to both together, so index i
        // of this list holds the text of row i. The duplicate marking below relies on this.
        List<String> tableItemsStrings = new ArrayList<>();

        if (feedbackList != null) {
            for (FeedbackType feedbackItem : feedbackList) {
                AdditionalFeedbackEntryTableModelRow currentItem
                        = new AdditionalFeedbackEntryTableModelRow(feedbackItem, gradesEntry);

                addIfSearched(currentItem, tableItems, tableItemsStrings);
            }
        }

        if (task != null) {
            StudentType thisStudent = gradesEntry.getStudent();

            if (thisStudent != null) {
                // matching task items to student
                for (FeedbackType itemToSearch : task.getTaskFeedback()) {
                    for (String studentId : itemToSearch.getStudentId()) {
                        if (studentId.equals(thisStudent.getId())) {
                            AdditionalFeedbackEntryTableModelRow currentItem
                                    = new AdditionalFeedbackEntryTableModelRow(
                                            itemToSearch, gradesEntry);
                            // The first argument marks the row as task feedback. The second is
                            // true only for items not assigned to the current student.
                            currentItem.setTaskFeedback(true, false);
                            addIfSearched(currentItem, tableItems, tableItemsStrings);
                        }
                    }
                }
            }

            // feedback of the task's other grades, marking duplicates of collected text
            if (allGrades) {
                // Runs before the other students' task items are added, so those are never
                // compared for duplicates.
                for (GradeType grade : task.getMarks().getGradeItem()) {
                    // Identity check, not equals: skips the current grade's own list, whose items
                    // were already collected above.
                    if (grade.getOptionalFeedback() != feedbackList) {
                        for (FeedbackType gradeFeedbackItem : grade.getOptionalFeedback()) {                            
                            boolean isFound = false;
                            // using tableItemsStrings to check previous collected
                            int i = 0;
                            
                            for (String checkString : tableItemsStrings) {
                                // Exact, case-sensitive match against every row collected so far.
                                // All earlier rows with the same text are flagged, and the other
                                // grade's copy is not added. Rows hidden by the search are not in
                                // the list, so they never cause a match.
                                if (gradeFeedbackItem.getFeedback().contentEquals(checkString)) {
                                    isFound = true;
                                    tableItems.get(i).setDuplicate(true);
                                }
                                i++;
                            }
                            
                            if (!isFound) {
                                AdditionalFeedbackEntryTableModelRow currentItem
                                        = new AdditionalFeedbackEntryTableModelRow(
                                                gradeFeedbackItem, gradesEntry, grade);
                                addIfSearched(currentItem, tableItems, tableItemsStrings);
                            }
                        }
                    }
                }
            }

            // task feedback not assigned to the current student
            if (allTasks && (thisStudent != null)) {
                for (FeedbackType feedbackItem : task.getTaskFeedback()) {
                    boolean isMatchingStudent = false;
                    
                    for (String id : feedbackItem.getStudentId()) {
                        if (id.equals(thisStudent.getId())) {
                            isMatchingStudent = true;
                        }
                    }
                    
                    if (!isMatchingStudent) {
                        AdditionalFeedbackEntryTableModelRow currentItem 
                                = new AdditionalFeedbackEntryTableModelRow(
                                        feedbackItem, gradesEntry);                  
                        currentItem.setTaskFeedback(true, true);
                        addIfSearched(currentItem, tableItems, tableItemsStrings);
                    }
                }
            }
        }

        // Setting the items sets the model in the table.
        table.setFeedbackRows(tableItems);
    }
    
    private void addIfSearched(AdditionalFeedbackEntryTableModelRow row, 
            List<AdditionalFeedbackEntryTableModelRow> tableItems, List<String> tableItemsStrings) {
        String s = row.getFeedbackText();
        
        // An empty search string lets every row through.
        if (!searchString.isEmpty()) {
            if (s.toLowerCase()                  
                    .contains(searchString)) {
                tableItemsStrings.add(s);
                tableItems.add(row);
            }
        } else {
            tableItemsStrings.add(s);
            tableItems.add(row);
        }
    }
    
    /**
     * Add a new blank task feedback item for the current student, clear the
     * search and select the new item in the table.
     */
    private void onAddTaskFeedback() {
        FeedbackType feedbackitem = new ObjectFactory().createFeedbackType();
        feedbackitem.setDefaultIncluded(false);
        feedbackitem.setFeedback(""); 
        
        // The new item is stored only when a task exists. Otherwise it is not added to any list.
        if (task != null) {
            task.getTaskFeedback().add(feedbackitem);
        } else {
            FxDialogs.messageDialog(
                    "A student and task must be selected in the results panel to add task feedback");
        }
        
        StudentType thisStudent = gradesEntry.getStudent();
        
        if (thisStudent != null) {
            feedbackitem.getStudentId().add(thisStudent.getId());
        }

        // Sort the list every time a new item is added
        if (task != null) {
            // Keeps the task list in TaskComparator order after each insertion.
            Collections.sort(task.getTaskFeedback(), new TaskComparator());
        }

        // Clear the filter so the new blank item is shown: an empty text never contains a
        // non-empty search string.
        searchString = "";
        search.updateView(searchString);
        afterAction();
        updateView();
        
        // Selects the first row with empty text. If a blank item already existed earlier in the
        // table, that row is selected instead.
        for (AdditionalFeedbackEntryTableModelRow item : table.getItems()) {
            if (item.getFeedbackText().isEmpty()) {
                table.getSelectionModel().select(item);
                break;
            }
        }
    }
    
    /**
     * Delete feedback from originating item.
     */
    private void onDelete() {
        AdditionalFeedbackEntryTableModelRow selectedTableItem = table.getSelectionModel().getSelectedItem();
        
        if (selectedTableItem == null) {
            FxDialogs.messageDialog("Please select an item to delete!");
            // Refresh runs even when nothing was selected.
            afterAction();
            return;
        }
        
        // Deletion works on the underlying FeedbackType, so it is removed from whichever list
        // holds it.
        findAndDeletefeedbackitem(selectedTableItem.getFeedback());

        afterAction();
    }
    
    private void findAndDeletefeedbackitem(FeedbackType feedbackItem) {
        List<FeedbackType> listToUse = null;
        FeedbackType itemToDelete = null;
        
        if (feedbackList != null) {
            // check current
            for (FeedbackType fItem : feedbackList) {
                // Matching is by identity. Lists are checked in order (current grade, task, other
                // grades), and a later match overwrites an earlier one, so the last list holding
                // the same object is used. If nothing matches, nothing is deleted.
                if (fItem == feedbackItem) {
                    itemToDelete = fItem;
                    listToUse = feedbackList;
                }
            }
        }

        // check all task and grade
        if (task != null) {
            for (FeedbackType fItem : task.getTaskFeedback()) {
                if (fItem == feedbackItem) {
                    itemToDelete = fItem;
                    listToUse = task.getTaskFeedback();
                }
            }
            
            for (GradeType grade : task.getMarks().getGradeItem()) {
                if (grade.getOptionalFeedback() != feedbackList) {
                    for (FeedbackType fItem : grade.getOptionalFeedback()) {
                        if (fItem == feedbackItem) {
                            itemToDelete = fItem;
                            listToUse = grade.getOptionalFeedback();
                        }
                    }
                }
            }
        }

        if (itemToDelete != null) {
            deleteItem(itemToDelete, listToUse);
        }
    }
    
    /**
     * Check user really wants to delete the selected item and do that.
     * <p>Check if it is assigned to any students and tell user so
     * @param itemToDelete the selected item to be deleted
     * @param listToUse the list to delete it from.
     */
    private void deleteItem(FeedbackType itemToDelete, List<FeedbackType> listToUse) {
        if (FxDialogs.confirmDialog("Delete ", 
                "About to permanently delete reusable feedback item\n\"" 
                        + itemToDelete.getFeedback() + "\"\n\nAre you sure?", stage)) {
            if (itemToDelete.getStudentId().isEmpty()) {
                listToUse.remove(itemToDelete);
            } else {
                // A second confirmation is needed only when students hold the item. The count
                // shown is the number of student ids on it, duplicates included.
                if (FxDialogs.confirmDialog("REALLY Delete feedback item ?",
                        itemToDelete.getStudentId().size() + " students "
                                + "have already been assigned this feedback.\n"
                                + "This feedback will not be provided to those students if "
                                + "it is deleted.\n\nAre you sure?", stage)) {
                    listToUse.remove(itemToDelete);
                }
            }
        }
    }

    /**
     * Appropriate updates after changing feedback list.
     */
    private void afterAction() {
        // The group window is updated before the main view and grades.
        gradesEntry.updateGroupWindow();
        gradesEntry.updateViewAndGrades();
    }
}
