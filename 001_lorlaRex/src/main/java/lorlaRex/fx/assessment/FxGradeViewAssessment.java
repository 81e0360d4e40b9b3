/*
 * Edits one grade: its name, its mark, its feedback text, and a window of reusable feedback
 * options that can be shown or hidden. updateView loads a grade into the fields. updateModel,
 * which each field calls on change, writes the fields back into that same grade object and then
 * has the parent list refresh its names. Renaming a grade that already has student results asks
 * whether to rename those results too; declining keeps the old name. The feedback window is stored
 * on the shared LorlaRex object and is reloaded whenever the shown grade changes or is edited.
 */
package lorlaRex.fx.assessment;

import java.math.BigDecimal;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

import lorlaRex.LorlaRex;
import lorlaRex.fx.FxBigDecimalPropertyView;
import lorlaRex.fx.FxDialogs;
import lorlaRex.fx.FxScrollableStringTextView;
import lorlaRex.fx.FxStringPropertyView;
import lorlaRex.fx.additionalFeedback.FxAdditionalFeedback;
import lorlaRex.fx.svg.FxSvgIcons;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.GradeType;

public class FxGradeViewAssessment extends VBox {

  private GradeType model;
  private final FxStringPropertyView grade;
  private final FxBigDecimalPropertyView mark;
  private final FxScrollableStringTextView feedback;
  private final Button additionalFeedbackButton;
  private final FxAdditionalFeedback feedbackWindow;
  private final FxGradeListViewerAssessment parent;
  private final LorlaRex lorlaRex;
  /**
   * Re-entry guard. updateModel writes values back into the fields and refreshes the parent, which
   * can trigger the change callbacks again; while this is true, those nested calls return at once.
   */
  private boolean updatingModel = false;

  public FxGradeViewAssessment(FxGradeListViewerAssessment parent, LorlaRex lorlaRex) {
    this.parent = parent;
    this.lorlaRex = lorlaRex;
    this.getStyleClass().addAll("assessment-grade-detail", "field-column", "panel-inset-md");

    // Each field calls updateModel on change, so edits go straight into the current grade.
    grade = new FxStringPropertyView("Grade: ", "", this::updateModel);
    grade.setToolTipText("A brief qualitative grade name.\ne.g 'excellent', 'poor', 'no content found'.");
    mark = new FxBigDecimalPropertyView("Mark: ", new BigDecimal("0.0"), this::updateModel);
    mark.setToolTipText("Enter the numerical mark to be given\nwhen student obtains the associated grade.\n\nThe highest mark in a grade set\nwill be 100%");

    feedback = new FxScrollableStringTextView("Feedback: ", "",
            Utils.getProperty("AssessmentTab.feedbackArea.Rows", 5), this::updateModel);
    feedback.setToolTipText("An explanation as to why this grade\nwas given. Comments as to what would\nbe required to improve the grade\nwhere appropriate.\n\nReusable feedback items can be used to\nidentify specific areas for improvement.");
    feedback.setSpellChecking();

    feedbackWindow = new FxAdditionalFeedback(this::updateView, this.lorlaRex);

    // Stored on the shared LorlaRex object, so the window can be reached through it from
    // elsewhere.
    this.lorlaRex.AdditionalFeedbackWindowAssignment = feedbackWindow;

    additionalFeedbackButton = new Button();
    additionalFeedbackButton.setGraphic(FxSvgIcons.icon("list-view"));
    additionalFeedbackButton.getStyleClass().add("icon-button");
    additionalFeedbackButton.setTooltip(new Tooltip("Show/hide reusable feedback window. Options may\nbe created and selected as required during\nmarking for each student given this grade.\n\nReusable feedback should be used to indicate\nthe forseeable reasons why this grade may\nhave been given. Options may be chosen\nfrom other grades if required during marking.\n\nStrategy: add all negative comments to weakest\ngrade, positive comments to strongest grade, and\nselect those required for other grades as\nmarking progresses. This will then build up\na set for each grade."));
    // Toggles the window and then reloads it, so a window that has just been shown holds the
    // current grade's options.
    additionalFeedbackButton.setOnAction( (event) -> {
      if (feedbackWindow.isVisible()) {
        feedbackWindow.hide();
      } else {
        feedbackWindow.show();
      }
      refreshFeedbackWindow();
    });

    final Region feedbackSpacer = new Region();
    HBox.setHgrow(feedbackSpacer, Priority.ALWAYS);

    final javafx.scene.layout.HBox fields = new javafx.scene.layout.HBox(mark, grade, feedbackSpacer, additionalFeedbackButton);
    fields.getStyleClass().add("field-row");
    fields.setAlignment(Pos.CENTER_LEFT);

    this.getChildren().addAll(fields, feedback);
    VBox.setVgrow(feedback, Priority.ALWAYS);
    // No grade is set yet, so this starts the window empty through updateView(null).
    refreshFeedbackWindow();
  }

  /**
   * A null grade clears all three fields. The grade passed in becomes the target of later
   * updateModel calls.
   */
  public void updateView(GradeType model) {
    this.model = model;
    if (model != null) {
      grade.updateView(this.model.getGrade());
      feedback.updateView(this.model.getFeedback());
      mark.updateView(this.model.getMark());
    } else {
      grade.updateView(null);
      feedback.updateView(null);
      mark.updateView(null);
    }
    refreshFeedbackWindow();
  }

  /**
   * Reloads the fields from the current grade, which replaces any field text not yet written back.
   */
  public void updateView() {
    updateView(this.model);
  }

  /**
   * Copies the fields into the grade. An empty name is refused: the old name is kept and an error
   * is queued on the Swing thread. A changed name that already has student results needs
   * confirmation. On yes, the results are renamed later on the Swing thread; on no, the old name
   * is restored. Mark and feedback are copied without checks. Each value is written back to its
   * field, so the editor shows exactly what was stored.
   */
  public void updateModel() {
    // Does nothing when no grade is shown, or while an outer call is still running.
    if (model == null || updatingModel) return;
    updatingModel = true;

    String gradeCurrent = null;
    String gradeNew = grade.getValue();
    if (gradeNew.isEmpty()) {
      gradeNew = model.getGrade();
      String forDisplay = gradeNew;
      SwingUtilities.invokeLater(() -> Utils.MessagePanel.displayError("Grade name is empty string!<br>Reset to: " + forDisplay));
    } else if (!gradeNew.equals(model.getGrade())) {
      gradeCurrent = model.getGrade();
      // Effectively final copies, needed for use inside the lambdas below.
      String tempNew = gradeNew;
      final FxTaskViewerAssessment finalParent = parent.getGUIParent();
      if (finalParent.hasStudentResults(gradeCurrent)) {
        if (FxDialogs.confirmDialog("Change grade ?", "Student marks have already been assigned to the grade\n'" + gradeCurrent + "'\nUpdate students results to the grade name '" + tempNew + "'\n\nAre you sure?")) {
          String tempExisting = gradeCurrent;
          SwingUtilities.invokeLater( () -> finalParent.modifyStudentResultsGrades(tempExisting, tempNew));
        } else {
          gradeNew = gradeCurrent;
        }
      }
    }
    model.setGrade(gradeNew);
    grade.updateView(gradeNew);

    BigDecimal m = mark.getValue();
    model.setMark(m);
    mark.updateView(m);

    String f = feedback.getValue();
    model.setFeedback(f);
    feedback.updateView(f);

    // Refreshes the names in the list so that a rename appears at once.
    parent.updateView();

    // Reloads the feedback window so its title carries the name that was just stored.
    refreshFeedbackWindow();

    updatingModel = false;
  }

  private void refreshFeedbackWindow() {
    if (model != null) {
      feedbackWindow.updateView(model.getOptionalFeedback());
      feedbackWindow.setTitle("Create feedback options for: " + model.getGrade());
    } else {
      feedbackWindow.updateView(null);
    }
  }
}
