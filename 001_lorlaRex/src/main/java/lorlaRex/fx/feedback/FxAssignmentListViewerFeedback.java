/*
 * Shows a titled, scrollable list of assessment names above a detail editor for the chosen
 * assessment, and keeps the feedback viewer and covering-note view on that same choice. A caller
 * feeds it through updateView, which stores the list, fills in missing covering notes and restores
 * the selection index saved on lorlaRex. When the user picks another entry, the selection listener
 * first commits the edits made to the assessment that was showing and runs the parent's flush
 * callback. It then records the new index and shows the new assessment in every view.
 */
package lorlaRex.fx.feedback;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lorlaRex.LorlaRex;
import lorlaRex.fx.FxScrollSelectorList;
import lorlaRex.fx.FxScrollableStringTextView;
import lorlaRex.utils.ListListener;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.AssignmentType;

public class FxAssignmentListViewerFeedback extends VBox implements ListListener  {
private final FxFeedbackViewer feedbackViewer;
private final FxScrollableStringTextView coveringNote;
/**
 * Same list instance the caller passes in, so covering notes are written straight into its
 * elements; while it is null the selection listener ignores every event.
 */
private List<AssignmentType> model;
    private final LorlaRex lorlaRex;
    private FxScrollSelectorList assignmentSelector;
    private FxAssignmentViewerFeedback assignment;
    /**
     * Supplied by the owner and run on each valid selection change, after the detail editor has
     * written its fields back.
     */
    private final java.lang.Runnable flushParent;
    public FxAssignmentListViewerFeedback(LorlaRex lorlaRex, FxFeedbackViewer feedbackViewer, FxScrollableStringTextView coveringNote,
                                          Runnable flushParent){
        this.lorlaRex = lorlaRex;
        this.feedbackViewer = feedbackViewer;
        this.coveringNote = coveringNote;
        this.flushParent = flushParent;
        this.getStyleClass().addAll("feedback-assignment-list", "field-column","panel-inset-sm");
        assignmentSelector = new FxScrollSelectorList("Assessments", 
                (obsVal, old, newValue)-> {
                    // A null new value becomes -1, so it fails the range check below just like an
                    // out-of-range index.
                    int sel = (null == newValue) ? -1 : newValue.intValue();
                    if(sel >= 0 && null != model && sel < model.size()) {// do nothing if any stray ones arrive
                        // Runs before the new assessment is loaded, so the edits still in the
                        // detail editor land on the assessment that was showing, not on the one
                        // just chosen.
                        assignment.updateModel();
                        flushParent.run();
                    AssignmentType chosenAssignment = model.get(sel);
                    lorlaRex.setCurrentSelectedAssessmentIndex(sel);
                    assignment.updateView(chosenAssignment);
                        feedbackViewer.updateView(chosenAssignment);
                        // If the chosen assessment has no note, the covering-note view keeps
                        // whatever text it showed before.
                        if (null != chosenAssignment.getCoveringNote()) {
                            coveringNote.updateView(chosenAssignment.getCoveringNote());
                        }
                    }

                }
               ,
                Utils.getProperty("FeedbackTab.AssignmentList.Search", false));
        // Registers for list edit events, which the listener methods at the end of the class
        // accept and ignore.
        assignmentSelector.addListListener(this);
        assignmentSelector.hideButtons(true);
        assignmentSelector.setPrefSize(Utils.getProperty("FeedbackTab.AssignmentList.Width",150),
                Utils.getProperty("FeedbackTab.AssignmentList.Height",160));


        // Created after the selector, but the selector's listener only uses this field when an
        // event arrives, by which time it is set.
        assignment = new FxAssignmentViewerFeedback(this, lorlaRex);
        VBox.setVgrow(assignment, Priority.NEVER);
        this.setAlignment(Pos.TOP_LEFT);
        this.getChildren().addAll(assignmentSelector, assignment);
    }

    public void updateView(List<AssignmentType> assessments, String defaultCoveringNote){
        this.model = assessments;
        int selectedIndex = lorlaRex.getCurrentSelectedAssessmentIndex();
        // Clamps a stale stored index: with three assessments and a saved index of 5, the index
        // becomes 0 and is saved back. An empty list always lands here unless the stored index is
        // negative.
        if(selectedIndex >= model.size()){
            selectedIndex = 0;
            lorlaRex.setCurrentSelectedAssessmentIndex(0);
        }
        List<String> assessmentNames = new ArrayList<>();
        for(AssignmentType assessment: model){
            assessmentNames.add(assessment.getName());
            // Ensure there is a default covering note if an assessment does not have one
            if(null == assessment.getCoveringNote()){
                assessment.setCoveringNote(defaultCoveringNote);
            }
        }
        assignmentSelector.updateView(assessmentNames, selectedIndex);
        // A negative stored index with a non-empty list falls to the second branch, which selects
        // the first assessment. Only the empty-list branch clears the feedback viewer; the other
        // two leave it as it was.
        if(!model.isEmpty() && selectedIndex > -1) {
            assignment.updateView(model.get(selectedIndex));
        }else if(!assessmentNames.isEmpty()){
            lorlaRex.setCurrentSelectedAssessmentIndex(0);
            assignment.updateView(model.get(0));
        }else{
            assignment.updateView(null);
            feedbackViewer.updateView((AssignmentType)null);
        }
    }

    /**
     * These list listener callbacks do nothing; the selector is shown with its buttons hidden.
     */
    @Override
    public void add(int index)
    {
        // not required
    }

    @Override
    public void delete(int index)
    {
        // not required
    }

    @Override
    public void moveUp(int index)
    {
        // not required
    }

    @Override
    public void moveDown(int index)
    {
        // not required
    }

    @Override
    public void copy(int index)
    {
        // deliberately do not respond to this
    }
}
