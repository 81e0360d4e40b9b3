/*
 * Builds a JavaFX tab that shows a cohort list, per-assignment covering notes, a feedback preview
 * with grading display options, and controls for sending the feedback by e-mail. Choosing a
 * student stores the index on the parent application and refreshes the preview for that student.
 * updateView(Markingscheme) pushes a marking scheme into every control, and updateModel pulls
 * control values back into the cached mail fields, the current assignment's covering note and the
 * viewer's display flags. The three mail buttons each call updateModel and checkSender, then
 * runMailWorkflow, which confirms on the calling FX thread and sends on a daemon thread. Message
 * panel updates are posted to the Swing event thread.
 */
package lorlaRex.fx.feedback;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;
import lorlaRex.feedback.Mailer;
import lorlaRex.fx.FxCheckBoxView;
import lorlaRex.fx.FxDialogs;
import lorlaRex.fx.FxScrollSelectorList;
import lorlaRex.fx.FxScrollableStringTextView;
import lorlaRex.fx.FxSplitPaneUtils;
import lorlaRex.fx.FxStringPropertyView;
import lorlaRex.fx.svg.FxSvgIcons;
import lorlaRex.utils.ListListener;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.StudentType;

/**
 * JavaFX feedback tab.
 *
 * <p>Owns the feedback-and-publication workflow:
 * <ul>
 *   <li>A scroll selector of cohort students (display only; add/delete/move/copy are no-ops).</li>
 *   <li>A central column with covering-note + per-assignment notes ({@link FxAssignmentListViewerFeedback}).</li>
 *   <li>A bottom {@link FxFeedbackViewer} and a display controls panel
 *       (single-student vs all-students, numerical/coarse/fine grading, "include numeric task marks").</li>
 *   <li>The right-most e-mail panel: HTML toggle, mail host, tutor UID, the three send-mail buttons.</li>
 * </ul>
 *
 * <p>Send-mail flows run the confirmation step on the FX thread and the SMTP send on a
 * background {@link Task}, after which the buttons are re-enabled on the FX thread.
 */
public class FxStudentListViewerFeedback extends HBox implements LorlaRexTabable, ListListener {

    /** Fixed left-column (student list) target width. */
    private static final double STUDENT_LIST_TARGET_WIDTH = 280.0;

    /**
     * Rows are built in updateView in the same order as model.getCohort().getStudents(), so a list
     * index is also a cohort index.
     */
    private FxScrollSelectorList studentList;
    private FxAssignmentListViewerFeedback assignmentList;
    /**
     * Final and created in the constructor before the column builders, because the student list
     * listener and the assignment list both use it.
     */
    private final FxFeedbackViewer feedbackViewer;

    private FxCheckBoxView useHtml;
    private FxCheckBoxView includeTaskMarks;

    private RadioButton singleStudentPreviewRadio;
    private RadioButton allStudentsPreviewRadio;
    private RadioButton numericalAssessmentRadioButton;
    private RadioButton coarseGradeAssessmentRadioButton;
    private RadioButton fineGradeAssessmentRadioButton;

    private Button mailButton;       // all students
    private Button mailIndividual;   // selected student
    private Button mailTutor;        // tutor only

    private FxScrollableStringTextView coveringNote;
    private FxStringPropertyView mailHost;
    private FxStringPropertyView mailsenderUID;

    /**
     * Cached copies of the mail host and sender fields; updateModel refreshes them from the text
     * fields, the mail handlers read them, and updateView writes them back into the fields.
     */
    private String mailHostValue;
    private String mailSenderUIDValue;

    /**
     * Stays null until updateView receives a non-null scheme.
     */
    private Markingscheme model;
    private final LorlaRex lorlaRex;

    public FxStudentListViewerFeedback(LorlaRex aParent, Markingscheme aModel) {
        super();
        lorlaRex = aParent;
        getStyleClass().addAll("feedback-tab", "field-row");

        // Each property falls back to the default given here when it is absent; checkSender
        // compares the sender against this same default text, so the two literals must stay
        // identical.
        mailHostValue = Utils.getProperty("_EMAIL_HOST_OUTGOING", "smtphost.university.example");
        mailSenderUIDValue = Utils.getProperty("_EMAIL_SENDER_ADDRESS", "CourseTutor@university.example");

        // Built first because buildStudentListColumn and buildCenterColumn both refer to it.
        feedbackViewer = new FxFeedbackViewer(lorlaRex);
        buildStudentListColumn();
        VBox centreColumn = buildCenterColumn();
        VBox rightColumn = buildRightColumn();

        // Layout:
        //   innerSplit:     studentList | feedbackSplit
        //   feedbackSplit:  centreColumn | rightColumn (right fixed-width 276px)
        SplitPane feedbackSplit = new SplitPane(centreColumn, rightColumn);
        // The right column keeps its width when the window is resized, and the final divider is
        // placed so that the column is 276 pixels wide.
        SplitPane.setResizableWithParent(rightColumn, false);
        FxSplitPaneUtils.setFinalDividerPixelWidth(feedbackSplit, 276.0);
        feedbackSplit.getStyleClass().add("split-pane-unframed");

        SplitPane innerSplit = new SplitPane(studentList, feedbackSplit);
        SplitPane.setResizableWithParent(studentList, false);
        // Sets only the starting divider position, so the user can still drag the student list
        // wider or narrower.
        FxSplitPaneUtils.setInitialDividerPixelWidth(innerSplit, STUDENT_LIST_TARGET_WIDTH);
        innerSplit.getStyleClass().add("split-pane-unframed");

        HBox bottomRow = buildFeedbackBottomRow();

        SplitPane outerSplit = new SplitPane(innerSplit, bottomRow);
        outerSplit.setOrientation(Orientation.VERTICAL);
        // The tab starts split half and half between the editing area and the feedback preview
        // row.
        outerSplit.setDividerPositions(0.5);
        outerSplit.getStyleClass().add("split-panel-frame");
        HBox.setHgrow(outerSplit, Priority.ALWAYS);

        getChildren().add(outerSplit);
    }

    // ----------------------------------------------------------------------
    // EDT helper: message panel updates are posted to the Swing thread.
    // ----------------------------------------------------------------------

    private void onEdt(Runnable action) {
        // invokeLater queues the action and returns at once, so queued message panel updates run
        // later on the Swing thread in the order they were posted.
        SwingUtilities.invokeLater(action);
    }

    // ----------------------------------------------------------------------
    // Column builders
    // ----------------------------------------------------------------------

    private void buildStudentListColumn() {
        studentList = new FxScrollSelectorList("Cohort",
                (obs, oldValue, newValue) -> {
                    // A null selection becomes -1, and the guard ignores it; for example, with a
                    // cohort of 3 students, index 3 is also ignored because it fails index < size.
                    int index = (newValue == null) ? -1 : newValue.intValue();
                    if ((index < 0) || (model == null)
                            || (model.getCohort() == null)
                            || (index >= model.getCohort().getStudents().size())) {
                        return;
                    }
                    // The index is stored on the parent first, so a later updateView can restore
                    // the same selection; updateModel then applies the current checkbox and note
                    // values to the refreshed preview.
                    lorlaRex.setCurrentSelectedStudentIndex(index);
                    StudentType selected = model.getCohort().getStudents().get(index);
                    feedbackViewer.updateView(selected);
                    updateModel();
                },
                Utils.getProperty("FeedbackTab.StudentList.Search", true));
        // Registers this tab for add, delete, move and copy callbacks, all of which do nothing
        // here.
        studentList.addListListener(this);
        // Feedback viewer is not meant for editing the cohort -- hide the add/delete/move/copy controls.
        studentList.hideButtons(true);
        studentList.getStyleClass().addAll("list-panel-trailing-inset", "feedback-cohort-list");
        studentList.setPrefWidth(STUDENT_LIST_TARGET_WIDTH);
    }

    private VBox buildCenterColumn() {
        // Row count defaults to 3; each edit calls updateModel, which writes the text into the
        // covering note of the viewer's current assignment.
        coveringNote = new FxScrollableStringTextView("Covering note: ", "",
                Utils.getProperty("FeedbackTab.coveringNote.Rows", 3),
                this::updateModel);
        coveringNote.setToolTipText("Any text entered here will appear at\n"
                + "the beginning of feedback sent to all students.");
        coveringNote.setSpellChecking();
        coveringNote.getStyleClass().add("feedback-covering-note");

        // The assignment list shares the viewer and the covering-note field with this tab and
        // calls updateModel on changes.
        assignmentList = new FxAssignmentListViewerFeedback(lorlaRex, feedbackViewer, coveringNote, this::updateModel);

        // The covering note takes any spare vertical space in the centre column.
        VBox.setVgrow(coveringNote, Priority.ALWAYS);
        VBox centreColumn = new VBox(assignmentList, coveringNote);
        centreColumn.getStyleClass().addAll("field-column", "panel-inset-md", "feedback-assessment-info");
        return centreColumn;
    }

    private HBox buildFeedbackBottomRow() {
        Label feedbackLabel = new Label("Feedback");
        feedbackLabel.getStyleClass().add("section-header");
        feedbackLabel.setMaxWidth(Double.MAX_VALUE);
        feedbackLabel.setAlignment(Pos.CENTER);

        VBox.setVgrow(feedbackViewer, Priority.ALWAYS);
        VBox feedbackColumn = new VBox(feedbackLabel, feedbackViewer);
        feedbackColumn.getStyleClass().addAll("field-column", "panel-inset-md", "feedback-preview-area");
        HBox.setHgrow(feedbackColumn, Priority.ALWAYS);

        VBox displayControls = buildFeedbackDisplayControls();

        HBox row = new HBox(feedbackColumn, displayControls);
        return row;
    }

    private VBox buildFeedbackDisplayControls() {
        Label scopeLabel = new Label("Preview");
        scopeLabel.getStyleClass().add("controls-section-label");

        ToggleGroup scopeGroup = new ToggleGroup();
        singleStudentPreviewRadio = new RadioButton();
        singleStudentPreviewRadio.setToggleGroup(scopeGroup);
        singleStudentPreviewRadio.setGraphic(FxSvgIcons.icon("student"));
        // Both preview radios start disabled; updateView enables them only when a cohort exists
        // and the assessment list is not empty.
        singleStudentPreviewRadio.setDisable(true);
        singleStudentPreviewRadio.setTooltip(new Tooltip("Preview feedback for the selected student only"));

        allStudentsPreviewRadio = new RadioButton();
        allStudentsPreviewRadio.setToggleGroup(scopeGroup);
        allStudentsPreviewRadio.setGraphic(FxSvgIcons.icon("class-group"));
        allStudentsPreviewRadio.setDisable(true);
        allStudentsPreviewRadio.setTooltip(new Tooltip("Preview feedback for all students"));

        // Selected before the listener is attached, so this initial choice does not call
        // onPreviewScopeChanged while model is still null.
        singleStudentPreviewRadio.setSelected(true);
        scopeGroup.selectedToggleProperty().addListener((obs, oldValue, newValue) -> onPreviewScopeChanged(newValue));

        HBox scopeRow = new HBox(singleStudentPreviewRadio, allStudentsPreviewRadio);
        scopeRow.getStyleClass().add("field-row");

        Label assessmentLabel = new Label("Overall mark");
        assessmentLabel.getStyleClass().add("controls-section-label");

        ToggleGroup assessmentGroup = new ToggleGroup();
        numericalAssessmentRadioButton = new RadioButton("Numerical % mark");
        numericalAssessmentRadioButton.setToggleGroup(assessmentGroup);
        numericalAssessmentRadioButton.setTooltip(new Tooltip("Provide assessment result as a numerical % mark."));

        coarseGradeAssessmentRadioButton = new RadioButton("Coarse grade");
        coarseGradeAssessmentRadioButton.setToggleGroup(assessmentGroup);
        coarseGradeAssessmentRadioButton.setTooltip(new Tooltip("Marks are rounded (i.e .5 up, .49 down)\nand then assigned:\n"
                + "A >= 70\nB >= 60\nC >= 50\nD >= 40\nE >= 35\nF less than 35"));

        fineGradeAssessmentRadioButton = new RadioButton("Fine grade");
        fineGradeAssessmentRadioButton.setToggleGroup(assessmentGroup);
        fineGradeAssessmentRadioButton.setTooltip(new Tooltip("Marks are rounded to nearest integer\n(i.e. .5 up, .49 down) and then assigned:\n"
                + "A++ >= 96\nA+ >= 90\nA >= 80\nA- >= 70\nB+ >= 67\nB >= 64\nB- >=60\nC+ >= 57\nC >= 54\nC- >= 50\nD+ >=47\nD >= 44\nD- >=40\nE >= 35\nF+ >= 31\nF >= 16\nF- less than 16"));

        // Selected before the listener is attached, so the default numerical mode triggers no
        // callback during construction.
        numericalAssessmentRadioButton.setSelected(true);
        assessmentGroup.selectedToggleProperty().addListener((obs, oldValue, newValue) -> onAssessmentTypeChanged(newValue));

        Label taskMarksLabel = new Label("Numerical task marks");
        taskMarksLabel.getStyleClass().add("controls-section-label");

        // Starts checked; each change calls updateModel, which passes the flag to the viewer with
        // setNumericalTaskMarks.
        includeTaskMarks = new FxCheckBoxView("Include", true, this::updateModel);
        includeTaskMarks.setToolTipText("If selected, numerical marks are included\nalongside the grades for task items\notherwise only the grade is given.\n\nFor numerical only tasks this setting is ignored.");

        VBox column = new VBox(scopeLabel, scopeRow,
                assessmentLabel, numericalAssessmentRadioButton,
                coarseGradeAssessmentRadioButton, fineGradeAssessmentRadioButton,
                taskMarksLabel, includeTaskMarks);
        column.getStyleClass().addAll("field-column", "panel-inset-md", "feedback-display-controls");
        // Minimum, preferred and maximum widths are all 180, so the controls column never
        // stretches or shrinks.
        column.setMinWidth(180);
        column.setPrefWidth(180);
        column.setMaxWidth(180);
        return column;
    }

    private VBox buildRightColumn() {
        Label emailLabel = new Label("Feedback Email");
        emailLabel.getStyleClass().add("controls-section-label");

        // Starts checked; updateModel and updateView pass its value to the viewer with setUseHtml.
        useHtml = new FxCheckBoxView("Include html version in E-mail", true, this::updateModel);
        useHtml.setToolTipText("Select to send feedback as a multipart\n"
                + "MIME message with alternative html and\n"
                + "plain text versions.\n\nDisplay will preview in HTML if to be attached.");

        // Both fields start with the cached values read from properties in the constructor.
        mailHost = new FxStringPropertyView("Mail host: ", mailHostValue, this::updateModel);
        mailHost.setToolTipText("Enter the SMTP mail host.\ne.g. smtphost@institution.domain");

        mailsenderUID = new FxStringPropertyView("Tutor email address: ", mailSenderUIDValue, this::updateModel);
        mailsenderUID.setToolTipText("Enter the email account from which the feedback\nis to be sent. Usually the course tutor.");

        mailButton = new Button("All students");
        // Only the all-students button starts disabled; updateView enables it once a cohort and a
        // non-empty assessment are present.
        mailButton.setDisable(true);
        mailButton.setTooltip(new Tooltip("Mail the feedback and marks to all students.\n\n"
                + "Ensure a valid and accessible SMTP mail\n"
                + "host is specified and available. You may\n"
                + "need to log in the the VPN when off campus.\n\n"
                + "Check message area for progress and confirmation"));
        mailButton.setGraphic(FxSvgIcons.icon("class-group"));
        mailButton.getStyleClass().add("icon-button");
        mailButton.setOnAction(e -> onMailAll());

        mailIndividual = new Button("Selected student");
        mailIndividual.setTooltip(new Tooltip("Mail the feedback and marks the selected\nstudent only.\n\n"
                + "Ensure a valid and accessible SMTP mail\n"
                + "host is specified and available. You may\n"
                + "need to log in the the VPN when off campus.\n\n"
                + "Check message area for progress and confirmation."));
        mailIndividual.setGraphic(FxSvgIcons.icon("student"));
        mailIndividual.getStyleClass().add("icon-button");
        mailIndividual.setOnAction(e -> onMailIndividual());

        mailTutor = new Button("Summary to tutor");
        mailTutor.setTooltip(new Tooltip("Mail the feedback and marks for all students.\n"
                + "to the course tutor ONLY. This can be\n"
                + "used to test email connectivity and feedback\n"
                + "appearance prior to sending to the students.\n\n"
                + "Ensure a valid and accessible SMTP mail\n"
                + "host is specified and available. You may\n"
                + "need to log in the the VPN when off campus.\n\n"
                + "Check message area for progress and confirmation."));
        mailTutor.setGraphic(FxSvgIcons.icon("lecturer-cap"));
        mailTutor.getStyleClass().add("icon-button");
        mailTutor.setOnAction(e -> onMailTutor());

        Label envelopeLabel = new Label();
        envelopeLabel.setGraphic(FxSvgIcons.icon("email", 40));

        VBox sendButtons = new VBox(6, mailButton, mailIndividual, mailTutor);
        sendButtons.setPadding(new Insets(0, 0, 0, 24));

        VBox sendArea = new VBox(8, envelopeLabel, sendButtons);

        VBox column = new VBox(emailLabel, useHtml, mailHost, mailsenderUID, sendArea);
        column.getStyleClass().addAll("feedback-controls-column", "field-column-loose", "panel-inset-md");
        column.setPrefWidth(276);
        return column;
    }

    // ----------------------------------------------------------------------
    // Listeners
    // ----------------------------------------------------------------------

    private void onPreviewScopeChanged(Toggle newValue) {
        // The group may have no selected toggle; ignore that case.
        if (newValue == null) {
            return;
        }
        // updateModel runs before the viewer switches scope, so pending edits to notes and
        // checkboxes reach the preview first.
        onEdt(Utils.MessagePanel::clearErrors);
        updateModel();
        boolean showAll = (newValue == allStudentsPreviewRadio);
        feedbackViewer.setShowAllFeedback(showAll);
        feedbackViewer.updateView();
        // Individual mailing is disabled while all students are previewed.
        mailIndividual.setDisable(showAll);
        // Re-syncs the whole tab so the radios, note and student preview match the new scope.
        updateView(model);
    }

    private void onAssessmentTypeChanged(Toggle newValue) {
        if (newValue == null) {
            return;
        }
        onEdt(Utils.MessagePanel::clearErrors);
        updateModel();
        // The numerical choice only sets the numerical flag and leaves the coarse flag as it was;
        // coarse sets coarse true and numerical false, and fine sets both false.
        if (newValue == numericalAssessmentRadioButton) {
            feedbackViewer.setNumericalAssessmentMark(true);
        } else if (newValue == coarseGradeAssessmentRadioButton) {
            feedbackViewer.setCoarseAssessmentGrade(true);
            feedbackViewer.setNumericalAssessmentMark(false);
        } else if (newValue == fineGradeAssessmentRadioButton) {
            feedbackViewer.setCoarseAssessmentGrade(false);
            feedbackViewer.setNumericalAssessmentMark(false);
        }
        updateView(model);
    }

    // ----------------------------------------------------------------------
    // Mail buttons -- run the network work off the FX thread.
    // ----------------------------------------------------------------------

    private void onMailAll() {
        onEdt(Utils.MessagePanel::clearErrors);
        // updateModel copies the current host and sender text into the cached fields before they
        // are read below.
        updateModel();
        if (!checkSender()) return;
        // A new Mailer is created for each click with the host as it is now, and the sender is
        // captured in a local, so edits made during a send do not change that send.
        Mailer mailer = new Mailer(mailHostValue);
        String sender = mailSenderUIDValue;
        runMailWorkflow(
                () -> feedbackViewer.confirmMailAllStudents(mailer, sender),
                count -> feedbackViewer.sendAllStudentsFeedback(mailer, sender, count));
    }

    private void onMailIndividual() {
        onEdt(Utils.MessagePanel::clearErrors);
        updateModel();
        if (!checkSender()) return;
        Mailer mailer = new Mailer(mailHostValue);
        String sender = mailSenderUIDValue;
        runMailWorkflow(
                () -> feedbackViewer.confirmMailStudent(mailer, sender) ? Boolean.TRUE : null,
                ok -> feedbackViewer.sendMailStudentFeedback(mailer, sender));
    }

    private void onMailTutor() {
        onEdt(Utils.MessagePanel::clearErrors);
        updateModel();
        if (!checkSender()) return;
        Mailer mailer = new Mailer(mailHostValue);
        String sender = mailSenderUIDValue;
        runMailWorkflow(
                () -> Boolean.TRUE,
                ok -> feedbackViewer.mailTutor(mailer, sender));
    }

    /**
     * Two-stage send workflow. The {@code progressAndConfirm} step runs on the calling FX thread;
     * a {@code null} result cancels the send. The {@code sendInBackground} step runs on a
     * {@link Task} thread; buttons are locked while it runs and re-enabled on FX completion.
     */
    private <T> void runMailWorkflow(Supplier<T> progressAndConfirm,
                                     Consumer<T> sendInBackground) {
        // All three buttons are disabled before confirmation, so no second send can start until
        // reenableMailButtons runs.
        mailButton.setDisable(true);
        mailIndividual.setDisable(true);
        mailTutor.setDisable(true);
        onEdt(() -> Utils.MessagePanel.displayMessage("Sending e-mail(s)..."));

        T approved;
        try {
            // Runs on the calling FX thread, so this step may show dialogs; it runs before any
            // network work starts.
            approved = progressAndConfirm.get();
        } catch (RuntimeException ex) {
            approved = null;
            onEdt(() -> Utils.MessagePanel.displayError("Failed to prepare e-mail: " + ex));
        }

        // Cancelled or failed preparation restores the buttons and starts no background work.
        if (approved == null) {
            reenableMailButtons();
            return;
        }

        // The anonymous Task needs an effectively final variable, and approved is assigned on more
        // than one path.
        final T payload = approved;
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                sendInBackground.accept(payload);
                return null;
            }
        };
        // JavaFX runs Task success and failure handlers on the FX Application Thread, so the
        // buttons are updated there.
        task.setOnSucceeded(e -> reenableMailButtons());
        task.setOnFailed(e -> {
            reenableMailButtons();
            // The message text is built on the FX thread and then handed to the Swing thread for
            // display.
            final String failure = "Sending e-mail failed: " + task.getException();
            onEdt(() -> Utils.MessagePanel.displayError(failure));
        });
        Thread thread = new Thread(task, "mail-send");
        // A daemon thread does not keep the JVM running if the application exits during a send.
        thread.setDaemon(true);
        thread.start();
    }

    private void reenableMailButtons() {
        // Uses the same rule as updateView for the all-students button; the individual button
        // stays disabled while all students are previewed, and the tutor button is always
        // re-enabled.
        mailButton.setDisable(model.getCohort() == null || model.getAssessment().isEmpty());
        mailIndividual.setDisable(feedbackViewer.getShowAllFeedback());
        mailTutor.setDisable(false);
    }

    private boolean checkSender() {
        // Sending is refused while the sender still equals the built-in fallback from the
        // constructor, that is, while no sender property or edit has replaced it.
        if (mailSenderUIDValue.equals("CourseTutor@university.example")) {
            FxDialogs.messageDialog("Please enter a sender (Tutor) email address",
                    FxSvgIcons.icon("email", 48),
                    null);
            return false;
        }
        return true;
    }

    // ----------------------------------------------------------------------
    // View / model synchronisation
    // ----------------------------------------------------------------------

    public void updateView(Markingscheme updateModel) {
        // A null scheme is ignored and the previous model is kept.
        if (updateModel == null) return;
        model = updateModel;

        int index = lorlaRex.getCurrentSelectedStudentIndex();

        List<String> students = new ArrayList<>();
        if (model.getCohort() != null) {
            for (StudentType student : model.getCohort().getStudents()) {
                // Each row is the student id, two spaces, the name, then the e-mail in
                // parentheses.
                String ref = student.getId() + "  "
                        + student.getName()
                        + " (" + student.getEmail() + ")";
                students.add(ref);
            }
        }

        // Whole-class mailing and scope switching need both a cohort and at least one assessment
        // item.
        boolean hasModelData = (model.getCohort() != null) && !model.getAssessment().isEmpty();
        mailButton.setDisable(!hasModelData);
        singleStudentPreviewRadio.setDisable(!hasModelData);
        allStudentsPreviewRadio.setDisable(!hasModelData);

        // Auto-select first student if none selected but list non-empty.
        if (index == -1 && !students.isEmpty()) {
            studentList.setSelectedIndex(0);
            lorlaRex.setCurrentSelectedStudentIndex(0);
            index = 0;
        }
        // The list receives the index even when it is out of range; the preview guard below
        // handles that case.
        studentList.updateView(students, index);

        final Markingscheme mod = model;
        final int selectedIndex = index;
        // Checkbox values are applied to the viewer before it rebuilds from the scheme, so the
        // first rendering already uses them.
        final boolean html = useHtml.getValue();
        final boolean incMarks = includeTaskMarks.getValue();
        feedbackViewer.setUseHtml(html);
        feedbackViewer.setNumericalTaskMarks(incMarks);
        feedbackViewer.updateView(mod);

        // The assignment list receives the scheme-wide covering note from the configuration.
        assignmentList.updateView(model.getAssessment(), model.getConfigurations().getCoveringNote());

        mailHost.updateView(mailHostValue);
        mailsenderUID.updateView(mailSenderUIDValue);

        // Show the selected student's feedback, or none if the index is out of range.
        if ((selectedIndex > -1)
                && (mod.getCohort() != null)
                && (selectedIndex < mod.getCohort().getStudents().size())) {
            StudentType student = mod.getCohort().getStudents().get(selectedIndex);
            feedbackViewer.updateView(student);
        } else {
            feedbackViewer.updateView((StudentType) null);
        }

        // When the current assignment has no covering note, it receives a copy of the
        // configuration note, so it holds its own note from the first view; with no current
        // assignment the note field keeps its previous text.
        boolean showAll = feedbackViewer.getShowAllFeedback();
        AssignmentType aType = feedbackViewer.getCurrentAssignment();
        String coverNoteValue = null;
        if (aType != null) {
            if (aType.getCoveringNote() != null) {
                coverNoteValue = aType.getCoveringNote();
            } else {
                aType.setCoveringNote(mod.getConfigurations().getCoveringNote());
                coverNoteValue = aType.getCoveringNote();
            }
        }
        if (coverNoteValue != null) {
            coveringNote.updateView(coverNoteValue);
        }
        // Changing the selection here fires the scope listener; when the radios already match, the
        // selected toggle does not change and no callback runs.
        allStudentsPreviewRadio.setSelected(showAll);
        singleStudentPreviewRadio.setSelected(!showAll);
        mailIndividual.setDisable(showAll);
    }

    @Override
    public void updateModel() {
        // A disabled note field gives null, which leaves the current assignment's note unchanged.
        String value = coveringNote.isDisabled() ? null : coveringNote.getValue();
        mailHostValue = mailHost.getValue();
        mailSenderUIDValue = mailsenderUID.getValue();
        boolean html = useHtml.getValue();
        boolean incMarks = includeTaskMarks.getValue();

        // The note is written only to the viewer's current assignment, never to the configuration
        // default.
        if (value != null) {
            AssignmentType aType = feedbackViewer.getCurrentAssignment();
            if (aType != null) {
                aType.setCoveringNote(value);
            }
        }
        feedbackViewer.setUseHtml(html);
        feedbackViewer.setNumericalTaskMarks(incMarks);
        // The no-argument updateView rebuilds the preview with the flags that were just set.
        feedbackViewer.updateView();
    }

    // ----------------------------------------------------------------------
    // Accessors
    // ----------------------------------------------------------------------

    /** Returns the embedded feedback viewer. */
    public FxFeedbackViewer getFeedbackViewer() {
        return feedbackViewer;
    }

    // ----------------------------------------------------------------------
    // ListListener -- the embedded cohort list is display-only here, so all are no-ops.
    // ----------------------------------------------------------------------

    @Override
    public void add(int index) {
        // no-op
    }

    @Override
    public void delete(int index) {
        // no-op
    }

    @Override
    public void moveDown(int index) {
        // no-op
    }

    @Override
    public void moveUp(int index) {
        // no-op
    }

    @Override
    public void copy(int index) {
        // no-op
    }

}
