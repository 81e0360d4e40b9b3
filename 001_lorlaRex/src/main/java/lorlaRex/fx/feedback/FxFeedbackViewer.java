/*
 * Builds per-student feedback for one assignment of a marking scheme, previews it in an embedded
 * web page and e-mails it. Each renderer reads the shared fields model_student, model_assignment
 * and markingScheme, and picks English or Welsh wording per student before it writes any text, so
 * the wording fields change on every render. The cohort methods point model_student at each
 * student in turn, render, and then put the previous student back. The scheme must be stored
 * through updateView(Markingscheme) before any render. The confirm methods only ask the user; the
 * matching send methods build the messages again and mail them.
 */
package lorlaRex.fx.feedback;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

import lorlaRex.LorlaRex;
import lorlaRex.feedback.FeedbackGradeCalculations;
import lorlaRex.feedback.Mailer;
import lorlaRex.fx.FxDialogs;
import lorlaRex.fx.spellcheck.SpellChecker;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.FeedbackType;
import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.IndividualFeedbackType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.ResultType;
import uk.ac.vellemex.users.nns.marking.StudentType;
import uk.ac.vellemex.users.nns.marking.TaskType;

/**
 * Several renderers are synchronized on this instance, and the cohort mailing loop locks the same
 * monitor while it swaps the student, so those sections do not interleave with each other.
 */
public class FxFeedbackViewer extends BorderPane {

    /**
     * Single display surface: showHtml and showPlainText both replace its whole page through
     * loadContent, so only the most recent render stays visible.
     */
    private final WebView webView = new WebView();                              // feedback viewer here
    /**
     * Appended straight after a student's stored e-mail value when mail is addressed, so that
     * value holds only the part before the domain; the constructor replaces this with the
     * _EMAIL_ADDRESS_DOMAIN property.
     */
    private String emailAddressDomain = "@university.example";                  // default e-mail domain
    /**
     * Assignment whose tasks, results and covering note every render reads;
     * createHtmlFeedbackBlackboard and the updateView overloads overwrite it.
     */
    private AssignmentType model_assignment;
    /**
     * Student being rendered; the cohort loops set it to each student in turn and restore the
     * saved value afterwards.
     */
    private StudentType model_student;
    /**
     * Supplies module code, default covering note and cohort; only updateView(Markingscheme) sets
     * it, so that call must come before any render or mailing.
     */
    private Markingscheme markingScheme;
    /**
     * When true and a student is selected, updateView renders every student of the cohort rather
     * than one.
     */
    private boolean allFeedbackShown = false;
    /**
     * Chooses the HTML preview, and adds an HTML part after the plain-text part in every mail.
     */
    private boolean useHtml = false;
    /**
     * When true, a grade's own mark and the schedule's largest mark follow the grade name, e.g.
     * grade B worth 8 out of 10 shows as 'B 8/10'.
     */
    private boolean includeTaskMarks = false;
    /**
     * Overall result as a rounded percentage; only when this is false does coarseAssessmentGrade
     * choose between the coarse and fine grade scales.
     */
    private boolean numericalAssessmentMark = true;
    private boolean coarseAssessmentGrade = true;
    /**
     * Appended after every grade, optional and task feedback item so consecutive items do not run
     * together; the constructor may replace it from the _FEEDBACK_ITEM_SEPARATOR property.
     */
    public String FEEDBACK_ITEM_SEPARATOR = " ";
    /**
     * Both maps are keyed by the short names passed first to loadWording and are filled once in
     * the constructor; activateWording copies one of them into the fields below.
     */
    private  final Map<String, String> englishWording = new HashMap<>();        // English wording for user interface
    private  final Map<String, String> welshWording = new HashMap<>();          // Welsh wording for user interface
    /**
     * Wording currently in use; activateWording reassigns every one of these fields on each call,
     * so their language follows the student rendered last.
     */
    private String FeedbackTabText_NoMarks;
    private String FeedbackTab_StudentNoMarks;
    private String FeedbackTab_HasNoMarks;
    private String FeedbackTab_FollowingMarkFor;
    private String FeedbackTab_AboveWork;
    private String FeedbackTab_AssignmentNonSubmission;
    private String FeedbackTab_ContactTutor;
    private String FeedbackTab_MarkedAgainstTasks;
    private String FeedbackTab_YourOverallMark;
    private String FeedbackTab_MarkBasis;
    private String FeedbackTab_YourMarks;
    private String FeedbackTab_HasNoTaskMarks;
    private String FeedbackTab_HasNoSummaryComment;
    private String FeedbackTab_NoMarksForTask;
    private String FeedbackTab_GradeNotFound;
    private String FeedbackTab_TaskMarkProblem;
    private String FeedbackTab_ZeroMaximumMark;
    private String FeedbackTab_GradeAchieved;
    private String FeedbackTab_GradeBasedFeedback;
    private String FeedbackTab_OverallComments;
    private String FeedbackTab_ToolMessage;                                     // "This feedback has been sent to you from the Marking Scheme and Feedback Generator"
    private String FeedbackTab_Institution;
    private String FeedbackTab_Task;                                            // "Task"
    private String FeedbackTab_TaskDescription;                                 // "Task Description"
    private String FeedbackTab_Proportion;                                      // "Proportion"
    private String FeedbackTab_OverallMark;                                     // "Overall Mark"
    private String FeedbackTab_Description;                                     // "Description"
    private String FeedbackTab_ThisAssessment;
    private String FeedbackTab_Mark;
    private String FeedbackTab_CoarseGrained;                                   // (The mark is on the 'coarse grained' scale described on the student handbook.)
    private String FeedbackTab_FineGrained;                                     // (The mark is on the 'fine grained' scale described on the student handbook.)
    /**
     * Gives the folder that is searched for each student's attachment file when mailing.
     */
    private LorlaRex lorlaRex;



    /**
     * Shows a placeholder first, then loads all wording from properties, and only then activates
     * English, because activateWording reads from the maps that the loadWording calls fill.
     */
    public FxFeedbackViewer(LorlaRex lorlaRex) {
        this.lorlaRex = lorlaRex;

        setCenter(webView);
        // The preview stays on this text until updateView renders an assignment and student.
        showPlainText("Select assessment and student");

        Tooltip.install(this, new Tooltip("Preview of the complete feedback message\n" +
                                               "to be sent to each student is shown here.\n\n" +
                                               "Use the button below to show feedback\n" +
                                               "for all students or the HTML formatted version.\n\n" +
                                               "You cannot edit this. Edit the bespoke\n" +
                                               "Task, Assessment, or Covering Note instead."));

        // load marking scheme specific wording in English and Welsh
        FEEDBACK_ITEM_SEPARATOR = Utils.getProperty("_FEEDBACK_ITEM_SEPARATOR", FEEDBACK_ITEM_SEPARATOR);
        // Without the property, the domain stays at the default written in the field declaration.
        emailAddressDomain = Utils.getProperty("_EMAIL_ADDRESS_DOMAIN", "@university.example");
        // Each call stores an English and a Welsh text under the short key given first; the second
        // argument is the property looked up, with '.Welsh' added for the Welsh text.
        loadWording("NoMarks", "FeedbackText.NoMarks",
                "No marks available for this assignment - contact module coordinator.",
                "Nid oes marciau ar gael ar gyfer y darn gwaith hwn - cysylltwch â chydlynydd y modiwl.");
        loadWording("StudentNoMarks", "FeedbackText.StudentNoMarks",
                "Student ",
                "Myfyriwr ");
        loadWording("HasNoMarks", "FeedbackText.HasNoMarks",
                " has no marks!",
                " heb unrhyw farciau!");
        loadWording("HasNoSummaryComment", "FeedbackText.HasNoSummaryComment",
                " has no summary comment!",
                " heb sylw crynodeb!");
        loadWording("FollowingMarkFor", "FeedbackText.FollowingMarkFor",
                "The following feedback and mark is for ",
                "Mae'r adborth a'r marc canlynol ar gyfer ");

        loadWording("AboveWork", "FeedbackText.AboveWork",
                " for the above piece of work.",
                " ar gyfer y darn gwaith uchod.");

        loadWording("AssignmentNonSubmission", "FeedbackText.AssignmentNonSubmission",
                "This assignment is noted as a non submission. ",
                "Nodir nad yw'r aseiniad hwn wedi'i gyflwyno. ");

        loadWording("ContactTutor", "FeedbackText.ContactTutor",
                "Contact module coordinator if you believe work was submitted.",
                "Cysylltwch â chydlynydd y modiwl os ydych yn credu bod gwaith wedi'i gyflwyno.");

        loadWording("MarkedAgainstTasks", "FeedbackText.MarkedAgainstTasks",
                "The assessment was marked against the following tasks.",
                "Aseswyd y gwaith yn erbyn y tasgau canlynol.");

        loadWording("YourOverallMark", "FeedbackText.YourOverallMark",
                "Your overall mark for ",
                "Eich marc cyffredinol ar gyfer ");
        loadWording("MarkBasis", "FeedbackText.MarkBasis",
                " This mark is based on your marks for each task, as shown below.",
                " Mae'r marc hwn yn seiliedig ar eich marciau ar gyfer pob tasg, fel y dangosir isod.");
        loadWording("YourMarks", "FeedbackText.YourMarks",
                "Your Marks",
                "Eich Marciau");
        loadWording("HasNoTaskMarks", "FeedbackText.HasNoTaskMarks",
                " has no marks for task",
                " heb farciau ar gyfer tasg");

        loadWording("NoMarksForTask", "FeedbackText.NoMarksForTask",
                "There no mark given for this task - contact module coordinator.",
                "Ni roddwyd marc ar gyfer y dasg hon - cysylltwch â chydlynydd y modiwl.");

        loadWording("GradeNotFound", "FeedbackText.GradeNotFound",
                "Grade not found",
                "Gradd heb ei chanfod");

        loadWording("TaskMarkProblem", "FeedbackText.TaskMarkProblem",
                "There was a problem with the mark for this task - contact module coordinator.",
                "Roedd problem gyda'r marc ar gyfer y dasg hon - cysylltwch â chydlynydd y modiwl.");
        loadWording("ZeroMaximumMark", "FeedbackText.ZeroMaximumMark",
                "Zero maximum mark for task",
                "Marc uchafswm sero ar gyfer tasg");
        loadWording("GradeAchieved", "FeedbackText.GradeAchieved",
                "Grade achieved",
                "Gradd a gyflawnwyd");
        loadWording("GradeBasedFeedback", "FeedbackText.GradeBasedFeedback",
                "Feedback",
                "Adborth");
        loadWording("OverallComments", "FeedbackText.OverallComments",
                "Overall comments",
                "Sylwadau cyffredinol");
        loadWording("ToolMessage", "FeedbackText.ToolMessage",
                "This feedback has been sent to you from the Marking Scheme and Feedback Generator",
                "Anfonwyd yr adborth hwn atoch o'r Cynhyrchydd Cynllun Marcio ac Adborth");
        loadWording("Institution", "FeedbackText.Institution",
                "Department of Computer Science, Example University.",
                "Adran Cyfrifiadureg, Prifysgol Enghraifft.");
        loadWording("Task", "FeedbackText.Task",
                "Task",
                "Tasg");
        loadWording("TaskDescription", "FeedbackText.TaskDescription",
                "Task Description",
                "Disgrifiad Tasg");
        loadWording("Proportion", "FeedbackText.Proportion",
                "Proportion",
                "Cyfran");
        loadWording("OverallMark", "FeedbackText.OverallMark",
                "Overall Mark",
                "Marc Cyffredinol");
        loadWording("Description", "FeedbackText.Description",
                "Description",
                "Disgrifiad");
        loadWording("ThisAssessment", "FeedbackText.ThisAssessment",
                "of this assessment",
                "o'r aseiniad hwn");
        // These three keys read properties under the 'Feedback.' prefix instead of
        // 'FeedbackText.', so overrides for them must use that prefix.
        loadWording("Mark", "Feedback.Mark",
                "Mark",
                "Marc");
        loadWording("CoarseGrained", "Feedback.CoarseGrained",
                " (The mark is on the 'coarse grained' scale described on the student handbook.)",
                " (Mae'r marc ar y raddfa 'bras' a ddisgrifir yn llawlyfr y myfyriwr.)");
        // This must stay the last loadWording call before the English activation that follows,
        // since activateWording copies from the filled maps.
        loadWording("FineGrained", "Feedback.FineGrained",
                " (The mark is on the 'fine grained' scale described on the student handbook.)",
                " (Mae'r marc ar y raddfa 'fanwl' a ddisgrifir yn llawlyfr y myfyriwr.)");

        // Set up default wording: English
        activateWording(SpellChecker.FeedbackLanguage.ENGLISH);

    }



    /**
     * Stores both language variants of one text; for example, key NoMarks reads property
     * FeedbackText.NoMarks for English and FeedbackText.NoMarks.Welsh for Welsh, each falling back
     * to the default passed in.
     */
    private void loadWording(String wording, String name, String englishDefault, String welshDefault) {
        // load the default words for English
        // and for Welsh
        englishWording.put(wording, Utils.getProperty(name, englishDefault));
        // Welsh override property name is the English one plus '.Welsh'.
        welshWording.put(wording, Utils.getProperty(name + ".Welsh", welshDefault));
    }



    /**
     * Copies one language's wording into the fields that the renderers concatenate into feedback.
     */
    private void activateWording(SpellChecker.FeedbackLanguage language)   {
        // Transfer English or Welsh wording to the user interface
        Map<String, String> wordingSelected = (language == SpellChecker.FeedbackLanguage.WELSH) ? welshWording : englishWording;
        // A key missing from the chosen map would leave its field null, so each key read here must
        // match a loadWording call in the constructor.
        FeedbackTabText_NoMarks  =  wordingSelected.get("NoMarks");
        FeedbackTab_StudentNoMarks = wordingSelected.get("StudentNoMarks");
        FeedbackTab_HasNoMarks = wordingSelected.get("HasNoMarks");
        FeedbackTab_HasNoSummaryComment = wordingSelected.get("HasNoSummaryComment");
        FeedbackTab_FollowingMarkFor = wordingSelected.get("FollowingMarkFor");
        FeedbackTab_AboveWork = wordingSelected.get("AboveWork");
        FeedbackTab_AssignmentNonSubmission = wordingSelected.get("AssignmentNonSubmission");
        FeedbackTab_ContactTutor = wordingSelected.get("ContactTutor");
        FeedbackTab_MarkedAgainstTasks = wordingSelected.get("MarkedAgainstTasks");
        FeedbackTab_YourOverallMark = wordingSelected.get("YourOverallMark");
        FeedbackTab_MarkBasis = wordingSelected.get("MarkBasis");
        FeedbackTab_YourMarks = wordingSelected.get("YourMarks");
        FeedbackTab_HasNoTaskMarks = wordingSelected.get("HasNoTaskMarks");
        FeedbackTab_NoMarksForTask = wordingSelected.get("NoMarksForTask");
        FeedbackTab_GradeNotFound = wordingSelected.get("GradeNotFound");
        FeedbackTab_TaskMarkProblem = wordingSelected.get("TaskMarkProblem");
        FeedbackTab_ZeroMaximumMark = wordingSelected.get("ZeroMaximumMark");
        FeedbackTab_GradeAchieved = wordingSelected.get("GradeAchieved");
        FeedbackTab_GradeBasedFeedback = wordingSelected.get("GradeBasedFeedback");
        FeedbackTab_OverallComments = wordingSelected.get("OverallComments");
        FeedbackTab_ToolMessage  = wordingSelected.get("ToolMessage");
        FeedbackTab_Institution = wordingSelected.get("Institution");
        FeedbackTab_Task = wordingSelected.get("Task");
        FeedbackTab_TaskDescription = wordingSelected.get("TaskDescription");
        FeedbackTab_Proportion = wordingSelected.get("Proportion");
        FeedbackTab_OverallMark = wordingSelected.get("OverallMark");
        FeedbackTab_Description = wordingSelected.get("Description");
        FeedbackTab_ThisAssessment = wordingSelected.get("ThisAssessment");
        FeedbackTab_Mark = wordingSelected.get("Mark");
        FeedbackTab_CoarseGrained = wordingSelected.get("CoarseGrained");
        FeedbackTab_FineGrained = wordingSelected.get("FineGrained");
    }




    /**
     * Called at the start of every renderer that uses it, so each student's message uses the
     * language of their own comment text.
     */
    private void selectFeedbackLanguageFor(IndividualFeedbackType individualFeedback) {
        // SELECT the feedback language to use for each student as they are passed through.
        // English of Welsh wording is then used in the user interface.
        String languageText = null;
        // The student's own non-empty comment decides the language; otherwise the assignment's
        // non-empty default comment does; otherwise null is passed to the detector.
        if (individualFeedback != null && individualFeedback.getIndividualFeedback() != null && individualFeedback.getIndividualFeedback().length() > 0) {
            languageText = individualFeedback.getIndividualFeedback();
        }
        else if (model_assignment != null && model_assignment.getDefaultIndividualFeedback() != null && model_assignment.getDefaultIndividualFeedback().length() > 0) {
            languageText = model_assignment.getDefaultIndividualFeedback();
        }
        // Activate English or Welsh wording to the user interface
        activateWording(SpellChecker.detectDominantLanguage(languageText));
    }


    // PUBLIC API

    public AssignmentType getCurrentAssignment() {
        // Returns the assignment last stored by an updateView overload or by
        // createHtmlFeedbackBlackboard, or null if none has been set.
        return model_assignment;
    }




    public void updateView(Markingscheme markingscheme) {
        // Only stores the scheme; nothing is redrawn until another updateView call.
        markingScheme = markingscheme;
    }



    public void updateView() {   // reuse current record
        // Redraws with the stored student and assignment, e.g. after a display option changed.
        updateView(model_student, model_assignment);
    }



    public void updateView(AssignmentType assignment) {
        // Keeps the selected student and switches assignment, then redraws.
        updateView(model_student, assignment);  // reuse current student record
    }



    public boolean toggleShowAllFeedback() {
        // Flips the cohort view flag and returns the new value; the caller must call updateView to
        // redraw.
        allFeedbackShown = !allFeedbackShown;
        return allFeedbackShown;
    }



    public void setShowAllFeedback(boolean setShowAll) {
        // Sets the flag without redrawing.
        allFeedbackShown = setShowAll;
    }



    public boolean getShowAllFeedback() {
        return allFeedbackShown;
    }



    public void setUseHtml(boolean useOption) {
        // Only stores the option; the next updateView or mailing uses it.
        useHtml = useOption;
    }



    public void setNumericalTaskMarks(boolean includeTaskMarksOption) {
        // Stored for the grade branches of every renderer.
        includeTaskMarks = includeTaskMarksOption;
    }



    public void setNumericalAssessmentMark(boolean numericalAssessmentOption) {
        // Read by every renderer when it writes the overall mark.
        numericalAssessmentMark = numericalAssessmentOption;
    }



    public void setCoarseAssessmentGrade(boolean coarseAssessmentOption) {
        // Has effect only while numericalAssessmentMark is false.
        coarseAssessmentGrade = coarseAssessmentOption;
    }



    public void updateView(StudentType studentObject) {
        // Keeps the stored assignment and switches student, then redraws.
        updateView(studentObject, model_assignment);
    }



    /**
     * Chooses between cohort view, single-student view and a placeholder, and fills the preview in
     * HTML or plain text according to useHtml.
     */
    public synchronized void updateView(StudentType studentObject, AssignmentType assignment) {
        model_assignment = assignment;
        model_student = studentObject;
        String feedbackText;

        // The cohort view still needs a selected student, although the output covers every student
        // in the cohort.
        if (model_student != null && this.allFeedbackShown) {  // all students feedback
            // Warnings from a previous render are cleared first, because the renderers post fresh
            // warnings to the message panel.
            Utils.MessagePanel.clearErrors();
            if (useHtml) {
                // Passing false lets each student's missing marks or grades appear as warnings in
                // the panel.
                feedbackText = this.createHtmlAllFeedback(false);
                // update HTML viewer
                showHtml(Utils.htmlBody(createTabularHtmlHeading(), feedbackText));
            }
            else {
                // update plain text view
                showPlainText(this.createPlainTextAllFeedback());
            }
            // Returns early so the single-student logic below does not overwrite the cohort view.
            return;
        }
        else {
            // Loaded as a placeholder; one of the two branches below always replaces it before the
            // method ends.
            if (useHtml) {
                showHtml( Utils.htmlBody("Select assignment"));
            }
            else {
                showPlainText("Select assignment");
            }
        }
        // A single-student render needs both selections.
        if (model_student != null && model_assignment != null) {  // selected student feedback
            Utils.MessagePanel.clearErrors();
            // Blanks the status line so an earlier mailing result is not left beside the new
            // preview.
            Utils.MessagePanel.displayMessage("");
            if (useHtml) {
                feedbackText = this.createHtmlFeedback(false);
                // update HTML viewer
                showHtml(Utils.htmlBody(createTabularHtmlHeading(), feedbackText));
            }
            else {
                // update plain text view
                showPlainText(  this.createPlainTextFeedback());
            }

        }
        else {
            // Falls back to a prompt when either selection is missing.
            if (useHtml) {
                showHtml( Utils.htmlBody("Select assignment and student"));
            }
            else {
                showPlainText("Select assessment and student");
            }

        }
    }



    /**
     * Replaces the whole preview page with the given markup.
     */
    private void showHtml(String htmlText) {
        webView.getEngine().loadContent(htmlText);
    }



    /**
     * Ampersands are escaped first so that the entities added by the next two replacements are not
     * escaped again: 'a<b & c' becomes 'a&lt;b &amp; c'.
     */
    private void showPlainText(String text) {
        // Escape HTML characters and wrap in a <pre> so plain text displays correctly
        String escaped = text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
        // pre keeps the line breaks of the plain-text message, and pre-wrap also wraps long lines
        // instead of scrolling.
        webView.getEngine().loadContent("<html><body><pre style=\"font-family: monospace; white-space: pre-wrap;\">"
                + escaped + "</pre></body></html>");
    }



    /**
     * Builds one student's HTML body: covering note, heading, task table, overall mark, per-task
     * marks and feedback, overall comment and footer. It needs model_student, model_assignment and
     * markingScheme set, and posts warnings unless suppressWarnings is true.
     */
    public String createTabularHtmlFeedback(boolean suppressWarnings) {

        // Styles look up allows override from properties file
        String tableStyle = Utils.getProperty("HtmlFeedback.TableStyle", "style=\"border-collapse: collapse; margin-bottom: 1em; width: 100%;\"");
        // Each style value is an attribute fragment placed inside a tag, so a property override
        // must be full attribute text such as style="...".
        String tableHeadingStyle = Utils.getProperty("HtmlFeedback.TableHeadingStyle", "style=\"padding: 3px 7px 2px 7px; border: 1px solid #98bf21;\"");
        String tableHeadingRowStyle = Utils.getProperty("HtmlFeedback.TableHeadingRowStyle", "style=\"background-color: #A7C942; color: #ffffff; padding-top: 5px; padding-bottom: 4px;\"");
        String tableItemStyle = Utils.getProperty("HtmlFeedback.TableItemStyle", "style=\"padding: 3px 7px 2px 7px; border: 1px solid #98bf21;\"");
        String tableItemStyleAlt = Utils.getProperty("HtmlFeedback.TableItemStyleAlt", "style=\"padding: 3px 7px 2px 7px; border: 1px solid #98bf21;background-color:#EAF2D3;\"");
        String tableItemPercentageStyle = Utils.getProperty("HtmlFeedback.TableItemPercentageStyle", "style=\"text-align: right; padding: 3px 7px 2px 7px; border: 1px solid #98bf21;\"");
        String tableItemPercentageStyleAlt = Utils.getProperty("HtmlFeedback.TableItemPercentageStyleAlt", "style=\"text-align: right; padding: 3px 7px 2px 7px; border: 1px solid #98bf21;background-color:#EAF2D3;\"");
        String mainHeadingStyle = Utils.getProperty("HtmlFeedback.MainheadingStyle", "style=\"font-size: x-large; font-weight: bold;\"");
        String subheadingStyle = Utils.getProperty("HtmlFeedback.SubheadingStyle", "style=\"font-size: large; font-weight: bold; margin-bottom: 0; margin-top: 1em;\"");
        String noTopMarginStyle = Utils.getProperty("HtmlFeedback.NoTopMarginStyle", "style=\"margin-top: 0;\"");
        String noMarginStyle = Utils.getProperty("HtmlFeedback.NoMarginStyle", "style=\"margin: 0;\"");
        String taskRowStyle = Utils.getProperty("HtmlFeedback.TaskRowStyle", "colspan=\"2\" style=\"background-color: #A7C942; color: #ffffff; border: 1px solid #98bf21;\"");
        String taskItemStyle = Utils.getProperty("HtmlFeedback.TaskItemStyle", "style=\"vertical-align: top; padding: 3px 7px 2px 7px; border: 1px solid #98bf21;\"");
        String taskItemStyleAlt = Utils.getProperty("HtmlFeedback.TaskItemStyleAlt", "style=\"vertical-align: top; padding: 3px 7px 2px 7px; border: 1px solid #98bf21;background-color:#EAF2D3;\"");
        // Spans both columns of the marks table; it is used for the empty spacer row after each
        // task.
        String taskEmptyRowStyle = Utils.getProperty("HtmlFeedback.TaskemptyRow", "colspan=\"2\"");
        String lowerDividerStyle = Utils.getProperty("HtmlFeedback.LowerDividerStyle", "style=\"margin-bottom: 2em;\"");
        String htmlFooterStyle = Utils.getProperty("HtmlFeedback.HtmlFooter", "style=\"font-size: small; border-top: 1px solid black; padding-top: 0.2em;\"");
        String htmlCoveringNoteStyle = Utils.getProperty("HtmlFeedback.HtmlCoveringNote", "style=\"font-size: small; border-top: 1px solid black; padding-top: 0.2em;\"");

        // Collects the body fragment; callers wrap it with the heading through Utils.htmlBody.
        StringBuffer htmlText = new StringBuffer();
        // Null when the assignment has no result record for this student, which switches the
        // output to the no-marks text.
        IndividualFeedbackType individualFeedback = FxFeedbackViewer.hasStudentData(model_student, model_assignment);

        // The language has to be chosen before any wording field is read below.
        selectFeedbackLanguageFor(individualFeedback);

        // The assignment's own covering note takes precedence over the scheme-wide one.
        if (model_assignment.getCoveringNote() != null) {
            htmlText.append(Utils.htmlParagraph(htmlCoveringNoteStyle, Utils.TextToHtml(model_assignment.getCoveringNote())));
        }
        else  {
            htmlText.append(Utils.htmlParagraph(htmlCoveringNoteStyle, Utils.TextToHtml(markingScheme.getConfigurations().getCoveringNote())));
        }

        htmlText.append(Utils.htmlDiv(lowerDividerStyle, ""));  // lower divider
        // Heading is the module code, a space, then the assignment name.
        htmlText.append(Utils.htmlDiv(mainHeadingStyle, markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName()));
        htmlText.append(Utils.htmlParagraph(noMarginStyle, model_assignment.getDescription()));
        // Student name in bold between the two wording fragments.
        htmlText.append(Utils.htmlParagraph("", FeedbackTab_FollowingMarkFor + Utils.html_bold(model_student.getName()) + FeedbackTab_AboveWork));

        // No result record: only a warning and the no-marks text are written, with no task table
        // and no overall comment.
        if (individualFeedback == null) {
            if (!suppressWarnings) {
                Utils.MessagePanel.displayWarning(FeedbackTab_StudentNoMarks + model_student.getName() + FeedbackTab_HasNoSummaryComment);
            }
            // This text is appended raw, outside any paragraph element.
            htmlText.append("<br> " + FeedbackTabText_NoMarks);
        }
        else {
            // Now insert formatted text into HTML viewer
            if (individualFeedback.isNonSubmission()) {
                // A non-submission gets a notice, and the task and mark sections below are
                // skipped, but the overall comment is still written.
                htmlText.append(Utils.htmlParagraph("", Utils.html_bold(FeedbackTab_AssignmentNonSubmission) + FeedbackTab_ContactTutor));
            }
            // Task overview table, overall mark and per-task marks appear only for submitted work.
            if (!individualFeedback.isNonSubmission()) {
                htmlText.append(Utils.htmlDiv(subheadingStyle, FeedbackTab_Task));
                htmlText.append(Utils.htmlParagraph(noTopMarginStyle, FeedbackTab_MarkedAgainstTasks));
                // Pattern keeps at most one decimal digit: 33.333 prints as '33.3' and 50 prints
                // as '50'.
                DecimalFormat twoPlaces = new DecimalFormat("0.#");
                StringBuffer tasks = new StringBuffer();
                int taskCnt = 0;
                for (TaskType task : model_assignment.getTasks().getTaskItem()) {
                    String percentage = twoPlaces.format(task.getPercentage()).toString() + "%";
                    // A zero share leaves the proportion cell empty instead of showing '0%'.
                    if (task.getPercentage().doubleValue() == 0.0) {
                        percentage = "";
                    }
                    // Rows alternate styles: the first, third and fifth tasks use the plain style,
                    // the rest the Alt style.
                    if (taskCnt % 2 == 0) {
                        tasks.append( Utils.htmlTableRow(
                                "", Utils.htmlTableItem(tableItemStyle, task.getName()) + Utils.htmlTableItem(tableItemStyle, task.getDescription()) + Utils.htmlTableItem(tableItemPercentageStyle, percentage)));
                    }
                    else {
                        tasks.append( Utils.htmlTableRow(
                                "", Utils.htmlTableItem(tableItemStyleAlt, task.getName()) + Utils.htmlTableItem(tableItemStyleAlt, task.getDescription()) + Utils.htmlTableItem(tableItemPercentageStyleAlt, percentage)));
                    }
                    taskCnt++;
                }
                // Heading row with three columns (task, description, proportion) goes first,
                // followed by the striped task rows.
                htmlText.append(Utils.htmlTable(tableStyle,
                        Utils.htmlTableRow(tableHeadingRowStyle,
                                Utils.htmlTableItem(tableHeadingStyle, FeedbackTab_Task) + Utils.htmlTableItem(tableHeadingStyle, FeedbackTab_TaskDescription) + Utils.htmlTableItem(tableHeadingStyle, FeedbackTab_Proportion))
                                + tasks));
                htmlText.append(Utils.htmlDiv(subheadingStyle, FeedbackTab_YourMarks));

                String overallMarkFeedback = "";
                String markScale = "";
                // For example, a calculated mark of 67.5 rounds to 68 and shows as bold '68%.';
                // the grade scales instead turn the same calculated mark into a grade.
                if (numericalAssessmentMark) {
                    // Numerical scale feedback
                    overallMarkFeedback = Utils.html_bold((int) Math.round(FeedbackGradeCalculations.calculateMark(model_assignment, model_student)) + "%") + ".";
                }
                else {
                    // Coarse or fine scale also adds a sentence naming that scale after the mark.
                    if (coarseAssessmentGrade) {
                        // Coarse grained scale feedback
                        overallMarkFeedback = Utils.html_bold(FeedbackGradeCalculations.calculateCoarseGrade(FeedbackGradeCalculations.calculateMark(model_assignment, model_student))) + ".";
                        markScale = FeedbackTab_CoarseGrained;
                    }
                    else {
                        // Fine grained scale feedback
                        overallMarkFeedback = Utils.html_bold(FeedbackGradeCalculations.calculateFineGrade(FeedbackGradeCalculations.calculateMark(model_assignment, model_student))) + ".";
                        markScale = FeedbackTab_FineGrained;
                    }
                }
                // Module code and assignment name are quoted inside the sentence, then the mark,
                // the basis text and the scale note follow.
                htmlText.append(Utils.htmlParagraph(noTopMarginStyle,  FeedbackTab_YourOverallMark + "'" + markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName() + "' is: " + overallMarkFeedback + FeedbackTab_MarkBasis + " " + markScale));

                // Create table
                StringBuffer tableMarks = new StringBuffer();
                // Per-task section: a name row, then an optional grade row and feedback row, then
                // a spacer row.
                for (TaskType task : model_assignment.getTasks().getTaskItem()) {

                    // embed task in table above feedback items
                    tableMarks.append(Utils.htmlTableRow("", Utils.htmlTableItem(taskRowStyle, task.getName())));

                    String gradeAchieved = "";
                    String taskFeedback = "";
                    boolean taskMarkOK;

                    // SEARCH FOR MARKS/GRADES AND TASK FEEDBACK ITEMS

                    ResultType result = FeedbackGradeCalculations.findTaskResult(model_student, task);
                    // No result for this task: a warning plus a row saying no mark was given.
                    if (result == null) {
                        // no task marks?
                        if (!suppressWarnings) {
                            Utils.MessagePanel.displayWarning(FeedbackTab_StudentNoMarks + model_student.getName() + FeedbackTab_HasNoTaskMarks + ": " + task.getName());
                        }
                        gradeAchieved = FeedbackTab_NoMarksForTask;
                    }
                    else {
                        // examine the numeric mark (if-any) and grade (if-any) for the task
                        taskMarkOK = false;

                        // Only a non-null mark of zero or more counts as numeric; a negative value
                        // is treated as absent.
                        if (result.getMarks().getMark() != null && result.getMarks().getMark().doubleValue() >= 0.0) {
                            taskMarkOK = true;  // numeric mark given for this task
                            // Written as 'mark/maximum', e.g. '7/10'.
                            gradeAchieved = String.valueOf(result.getMarks().getMark()) + "/" + String.valueOf(task.getMarks().getMaximumMark());
                        }
                        String gradeName;
                        // When a grade is present it takes over gradeAchieved, so a task holding
                        // both a mark and a grade shows only the grade text.
                        if ((gradeName = result.getMarks().getGrade()) != null) {
                            taskMarkOK = true;  // grade given for this task
                            gradeAchieved = result.getMarks().getGrade();
                            // Tracks the grade-schedule entry with the largest absolute mark,
                            // keeping its sign: with marks -5 and 3 it ends as -5.
                            BigDecimal maxMark = BigDecimal.ZERO;
                            boolean gradeFound = false;

                            // check valid grade mark to be entered for this task
                            for (GradeType graded : task.getMarks().getGradeItem()) {
                                // Matching grade builds the feedback text: the grade's feedback,
                                // the separator, any optional items for this student, then any
                                // task feedback for this student, each converted with TextToHtml.
                                if (graded.getGrade().equals(gradeName)) {
                                    taskFeedback = Utils.TextToHtml(graded.getFeedback()) + FEEDBACK_ITEM_SEPARATOR + Utils.TextToHtml(this.getAdditionalFeedbackUsed(graded))
                                            + Utils.TextToHtml(this.getTaskFeedbackUsed(task));
                                    if (includeTaskMarks) {
                                        // A grade B worth 8 becomes 'B 8' here; the maximum is
                                        // added after the loop.
                                        gradeAchieved += (" " + String.valueOf(graded.getMark()));
                                    }
                                    gradeFound = true;
                                }
                                // The scan runs over all entries, so maxMark covers the whole
                                // schedule whatever the position of the matching grade.
                                if (graded.getMark().abs().doubleValue() > maxMark.abs().doubleValue()) {
                                    maxMark = graded.getMark();
                                }
                            }
                            // A grade missing from the task's schedule is reported, and a problem
                            // text replaces the grade.
                            if (!gradeFound) {
                                // grade not marked on grade schedule !
                                if (!suppressWarnings) {
                                    Utils.MessagePanel.displayWarning(FeedbackTab_GradeNotFound + ": " + gradeName + " for " + model_student.getName());
                                }
                                gradeAchieved = FeedbackTab_TaskMarkProblem;
                            }
                            else {
                                // With a non-zero maximum, 'B 8' becomes 'B 8/10' when task marks
                                // are included.
                                if (maxMark.doubleValue() != 0.0) {
                                    // Grade marks schedule full marks ...
                                    if (includeTaskMarks) {
                                        gradeAchieved += ("/" + maxMark);
                                    }
                                }
                                else {
                                    // A schedule whose marks are all zero hides the grade row,
                                    // because the emptiness check below drops it.
                                    gradeAchieved = "";
                                }
                                // True only while maxMark still holds the initial ZERO instance,
                                // which happens exactly when no schedule entry had a non-zero
                                // mark.
                                if (maxMark == BigDecimal.ZERO) {
                                    // full marks for grade not set ?
                                    if (!suppressWarnings) {
                                        Utils.MessagePanel.displayWarning(FeedbackTab_ZeroMaximumMark + ": " + task.getName());
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Feedback entered for task, possibly no marks or grade
                            taskFeedback = Utils.TextToHtml(this.getTaskFeedbackUsed(task));
                        }
                        // Reached when a result exists but carries neither a valid mark nor a
                        // grade.
                        if (!taskMarkOK) {
                            // No marks for the task: neither a numeric mark nor a grade
                            gradeAchieved = FeedbackTab_NoMarksForTask;
                        }
                    }
                    // An empty string, as left by an all-zero schedule, produces no grade row.
                    if (!gradeAchieved.isEmpty()) {
                        tableMarks.append(Utils.htmlTableRow("", Utils.htmlTableItem(taskItemStyle, FeedbackTab_GradeAchieved) + Utils.htmlTableItem(taskItemStyle, gradeAchieved)));
                    }

                    // Feedback row is written whenever the combined text is not empty.
                    if (!taskFeedback.isEmpty()) {
                        tableMarks.append(Utils.htmlTableRow("", Utils.htmlTableItem(taskItemStyleAlt, FeedbackTab_GradeBasedFeedback) + Utils.htmlTableItem(taskItemStyleAlt, taskFeedback)));
                    }
                    // spacer between tasks
                    tableMarks.append(Utils.htmlTableRow("", Utils.htmlTableItem(taskEmptyRowStyle, "")));
                }
                // All task sections go into one table built with the main table style.
                htmlText.append(Utils.htmlTable(tableStyle, tableMarks.toString()));

            }
            // overall comment
            if (individualFeedback.getIndividualFeedback().length() > 0) {
                // The student's own comment takes precedence; the assignment default below is used
                // only when the student's text is empty.
                htmlText.append(Utils.htmlParagraph("", Utils.html_bold(FeedbackTab_OverallComments + ": ") + Utils.TextToHtml(individualFeedback.getIndividualFeedback())));
            }
            else {
                // The default comment is written only when it is non-null and non-empty.
                if (model_assignment.getDefaultIndividualFeedback() != null && model_assignment.getDefaultIndividualFeedback().length() > 0) {
                    // check default text for assignment
                    htmlText.append(Utils.htmlParagraph("", Utils.html_bold(FeedbackTab_OverallComments + ": ") + Utils.TextToHtml(model_assignment.getDefaultIndividualFeedback())));
                }
            }
        }
        // lower divider
        htmlText.append(Utils.htmlDiv(lowerDividerStyle, ""));
        // lower text
        htmlText.append(Utils.htmlParagraph(htmlFooterStyle, FeedbackTab_ToolMessage + "(version " + LorlaRex.version + "), " + FeedbackTab_Institution));

        // Footer with tool message, version and institution has been appended after the lower
        // divider.
        return htmlText.toString();
    }



    /**
     * Create HTML feedback item in Blackboard export format
     *
     * @param suppressWarnings true to not show warnings in the message panel
     * @return HTML text
     */
    public String createTabularHtmlFeedbackBlackboard(boolean suppressWarnings) {

        // Styles look up allows override from properties file
        String coveringNoteStyle = Utils.getProperty("HtmlFeedbackBB.HtmlCoveringNote", "style=\"font-family: Verdana; font-size: 0.875rem; \"");
        // Export variant: styles come from HtmlFeedbackBB properties, and content goes into
        // paragraphs made by the BB helpers rather than styled table cells.
        String mainHeadingStyle = Utils.getProperty("HtmlFeedbackBB.MainheadingStyle", "style=\"font-family: Verdana; font-size: 2.25rem; color: #1c8845\"");
        String descriptionStyle = Utils.getProperty("HtmlFeedbackBB.DescriptionStyle", "style=\"font-family: Verdana; font-size: 1.5rem; color: #1c8845\"");
        String paragraphText = Utils.getProperty("HtmlFeedbackBB.paragraphText", "style=\"font-family: Verdana; \"");
        String paragraphTextLarge = Utils.getProperty("HtmlFeedbackBB.paragraphTextLarge", "style=\"font-family: Verdana; font-size: 1.25rem;\"");
        String paragraphTextAlt = Utils.getProperty("HtmlFeedbackBB.paragraphTextAlt", "style=\"font-family: Verdana; color: #046ef6\"");
        String subheadingStyle = Utils.getProperty("HtmlFeedbackBB.SubheadingStyle", "style=\"font-family: Verdana; font-size: 1.5rem; color: #1c8845\"");

        String tableItemPercentageStyle = Utils.getProperty("HtmlFeedbackBB.TableItemPercentageStyle", "style=\"font-family: Verdana; font-size: 1.125rem; text-align: right; \"");
        String tableItemPercentageStyleAlt = Utils.getProperty("HtmlFeedbackBB.TableItemPercentageStyleAlt", "style=\"font-family: Verdana; font-size: 1.125rem; text-align: right; color: #046ef6\"");
        String tableHeadingStyle = Utils.getProperty("HtmlFeedbackBB.TableHeadingStyle", "style=\"font-family: Verdana; color: #1c8845\"");

        String footerStyle = Utils.getProperty("HtmlFeedbackBB.footerStyle", "style=\"font-family: Verdana; font-size: 0.625rem; \"");

        StringBuffer htmlText = new StringBuffer();
        // Same result-record lookup and null handling as in createTabularHtmlFeedback.
        IndividualFeedbackType individualFeedback = FxFeedbackViewer.hasStudentData(model_student, model_assignment);

        // Wording language is chosen before any wording field is used.
        selectFeedbackLanguageFor(individualFeedback);

         // Here the heading and description come before the covering note, reversing the order of
         // the standard HTML version.
         htmlText.append(Utils.htmlParagraphBB(mainHeadingStyle, markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName()));   // Module Code, Assessment name
         htmlText.append(Utils.htmlParagraphBB(descriptionStyle, model_assignment.getDescription()));  // Assessment description

        // Covering note falls back to the scheme-wide one, as in the standard version.
        if (model_assignment.getCoveringNote() != null) {
            htmlText.append(Utils.htmlParagraphBB(coveringNoteStyle, Utils.TextToHtml(model_assignment.getCoveringNote())));
        }
        else  {
            htmlText.append(Utils.htmlParagraphBB(coveringNoteStyle, Utils.TextToHtml(markingScheme.getConfigurations().getCoveringNote())));
        }

        // blank line
        htmlText.append(Utils.htmlParagraphBB(paragraphTextLarge, "<br>" + FeedbackTab_FollowingMarkFor + Utils.html_boldBB(model_student.getName()) + FeedbackTab_AboveWork));

        // Missing result record: warning unless suppressed, then the raw no-marks text.
        if (individualFeedback == null) {
            if (!suppressWarnings) {
                Utils.MessagePanel.displayWarning(FeedbackTab_StudentNoMarks + model_student.getName() + FeedbackTab_HasNoSummaryComment);
            }
            htmlText.append("<br> " + FeedbackTabText_NoMarks);
        }
        else {
            // Now insert formatted text into HTML viewer
            if (individualFeedback.isNonSubmission()) {
                // Non-submission notice; the task sections below are skipped.
                htmlText.append(Utils.htmlParagraphBB("", Utils.html_boldBB(FeedbackTab_AssignmentNonSubmission) + FeedbackTab_ContactTutor));
            }
            if (!individualFeedback.isNonSubmission()) {
                htmlText.append(Utils.htmlParagraphBB(subheadingStyle, "<br>" + FeedbackTab_Task));
                htmlText.append(Utils.htmlParagraphBB(coveringNoteStyle, FeedbackTab_MarkedAgainstTasks));
                // Same one-decimal percentage format as the standard version.
                DecimalFormat twoPlaces = new DecimalFormat("0.#");
                StringBuffer tasks = new StringBuffer();
                int taskCnt = 0;
                for (TaskType task : model_assignment.getTasks().getTaskItem()) {
                    String percentage = twoPlaces.format(task.getPercentage()).toString() + "%";
                    if (task.getPercentage().doubleValue() == 0.0) {
                        percentage = "";
                    }
                    // Stripes alternate between paragraphText and paragraphTextAlt, starting with
                    // the plain style on the first task.
                    if (taskCnt % 2 == 0) {
                        tasks.append( Utils.htmlTableRow(
                                "", Utils.htmlTableItem("", Utils.htmlParagraphBB(paragraphText, task.getName())) + Utils.htmlTableItem("", Utils.htmlParagraphBB(paragraphText, task.getDescription())) + Utils.htmlTableItem("", Utils.htmlParagraphBB(tableItemPercentageStyle, percentage))));
                    }
                    else {
                        tasks.append( Utils.htmlTableRow(
                                "", Utils.htmlTableItem("", Utils.htmlParagraphBB(paragraphTextAlt, task.getName())) + Utils.htmlTableItem("", Utils.htmlParagraphBB(paragraphTextAlt, task.getDescription())) + Utils.htmlTableItem("", Utils.htmlParagraphBB(tableItemPercentageStyleAlt, percentage))));
                    }
                    taskCnt++;
                }
                // Header row cells are bold paragraphs in the heading style, and the table comes
                // from htmlTableBB with no style argument.
                htmlText.append(Utils.htmlTableBB(
                                Utils.htmlTableRow( "", Utils.htmlTableItem("", Utils.htmlParagraphBB(tableHeadingStyle, Utils.html_boldBB(FeedbackTab_Task))) + Utils.htmlTableItem("", Utils.htmlParagraphBB(tableHeadingStyle, Utils.html_boldBB(FeedbackTab_TaskDescription))) + Utils.htmlTableItem("", Utils.htmlParagraphBB(tableHeadingStyle, Utils.html_boldBB(FeedbackTab_Proportion)))) + tasks));
                htmlText.append(Utils.htmlParagraphBB(subheadingStyle, "<br>" + FeedbackTab_YourMarks));

                String overallMarkFeedback = "";
                String markScale = "";
                // Overall mark selection matches the standard version, with the BB bold helper.
                if (numericalAssessmentMark) {
                    // Numerical scale feedback
                    overallMarkFeedback = Utils.html_boldBB((int) Math.round(FeedbackGradeCalculations.calculateMark(model_assignment, model_student)) + "%") + ".";
                }
                else {
                    if (coarseAssessmentGrade) {
                        // Coarse grained scale feedback
                        overallMarkFeedback = Utils.html_boldBB(FeedbackGradeCalculations.calculateCoarseGrade(FeedbackGradeCalculations.calculateMark(model_assignment, model_student))) + ".";
                        markScale = FeedbackTab_CoarseGrained;
                    }
                    else {
                        // Fine grained scale feedback
                        overallMarkFeedback = Utils.html_boldBB(FeedbackGradeCalculations.calculateFineGrade(FeedbackGradeCalculations.calculateMark(model_assignment, model_student))) + ".";
                        markScale = FeedbackTab_FineGrained;
                    }
                }
                // Same overall-mark sentence as the standard version, in a plain paragraph style.
                htmlText.append(Utils.htmlParagraphBB(paragraphText, FeedbackTab_YourOverallMark + "'" + markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName() + "' is: " + overallMarkFeedback + FeedbackTab_MarkBasis + " " + markScale));

                // Create table
                StringBuffer tableMarks = new StringBuffer();
                // Each task starts with a row whose first cell is empty and whose second holds the
                // bold task name.
                for (TaskType task : model_assignment.getTasks().getTaskItem()) {

                    // embed task in table above feedback items
                    tableMarks.append(Utils.htmlTableRow("", Utils.htmlTableItem("", Utils.htmlParagraphBB(paragraphText, "")) +
                            Utils.htmlTableItem("", Utils.htmlParagraphBB(tableHeadingStyle, Utils.html_boldBB(task.getName())))));

                    String gradeAchieved = "";
                    String taskFeedback = "";
                    boolean taskMarkOK;

                    // SEARCH FOR MARKS/GRADES AND TASK FEEDBACK ITEMS

                    ResultType result = FeedbackGradeCalculations.findTaskResult(model_student, task);
                    // Mark and grade resolution below repeats the standard HTML version step for
                    // step, so changes to one usually need the same change in the other.
                    if (result == null) {
                        // no task marks?
                        if (!suppressWarnings) {
                            Utils.MessagePanel.displayWarning(FeedbackTab_StudentNoMarks + model_student.getName() + FeedbackTab_HasNoTaskMarks + ": " + task.getName());
                        }
                        gradeAchieved = FeedbackTab_NoMarksForTask;
                    }
                    else {
                        // examine the numeric mark (if-any) and grade (if-any) for the task
                        taskMarkOK = false;

                        if (result.getMarks().getMark() != null && result.getMarks().getMark().doubleValue() >= 0.0) {
                            taskMarkOK = true;  // numeric mark given for this task
                            gradeAchieved = String.valueOf(result.getMarks().getMark()) + "/" + String.valueOf(task.getMarks().getMaximumMark());
                        }
                        String gradeName;
                        if ((gradeName = result.getMarks().getGrade()) != null) {
                            taskMarkOK = true;  // grade given for this task
                            gradeAchieved = result.getMarks().getGrade();
                            BigDecimal maxMark = BigDecimal.ZERO;
                            boolean gradeFound = false;

                            // check valid grade mark to be entered for this task
                            for (GradeType graded : task.getMarks().getGradeItem()) {
                                if (graded.getGrade().equals(gradeName)) {
                                    taskFeedback = Utils.TextToHtml(graded.getFeedback()) + FEEDBACK_ITEM_SEPARATOR + Utils.TextToHtml(this.getAdditionalFeedbackUsed(graded))
                                            + Utils.TextToHtml(this.getTaskFeedbackUsed(task));
                                    if (includeTaskMarks) {
                                        gradeAchieved += (" " + String.valueOf(graded.getMark()));
                                    }
                                    gradeFound = true;
                                }
                                if (graded.getMark().abs().doubleValue() > maxMark.abs().doubleValue()) {
                                    maxMark = graded.getMark();
                                }
                            }
                            if (!gradeFound) {
                                // grade not marked on grade schedule !
                                if (!suppressWarnings) {
                                    Utils.MessagePanel.displayWarning(FeedbackTab_GradeNotFound + ": " + gradeName + " for " + model_student.getName());
                                }
                                gradeAchieved = FeedbackTab_TaskMarkProblem;
                            }
                            else {
                                if (maxMark.doubleValue() != 0.0) {
                                    // Grade marks schedule full marks ...
                                    if (includeTaskMarks) {
                                        gradeAchieved += ("/" + maxMark);
                                    }
                                }
                                else {
                                    gradeAchieved = "";
                                }
                                // True only when no schedule entry had a non-zero mark, since
                                // maxMark was never replaced.
                                if (maxMark == BigDecimal.ZERO) {
                                    // full marks for grade not set ?
                                    if (!suppressWarnings) {
                                        Utils.MessagePanel.displayWarning(FeedbackTab_ZeroMaximumMark + ": " + task.getName());
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Feedback entered for task, possibly no marks or grade
                            taskFeedback = Utils.TextToHtml(this.getTaskFeedbackUsed(task));
                        }
                        if (!taskMarkOK) {
                            // No marks for the task: neither a numeric mark nor a grade
                             gradeAchieved = FeedbackTab_NoMarksForTask;
                        }
                    }
                    // Empty grade text, as left by an all-zero schedule, produces no row.
                    if (!gradeAchieved.isEmpty()) {
                        tableMarks.append(Utils.htmlTableRow("", Utils.htmlTableItem("", Utils.htmlParagraphBB(paragraphText, FeedbackTab_GradeAchieved)) + Utils.htmlTableItem("", Utils.htmlParagraphBB(paragraphText, gradeAchieved))));
                    }

                    // strip() drops whitespace-only feedback, such as a lone separator, so no
                    // empty feedback row appears; this version also adds no spacer rows between
                    // tasks.
                    if (!taskFeedback.strip().isEmpty()) {
                        tableMarks.append(Utils.htmlTableRow("", Utils.htmlTableItem("", Utils.htmlParagraphBB(paragraphTextAlt, FeedbackTab_GradeBasedFeedback)) + Utils.htmlTableItem("", Utils.htmlParagraphBB(paragraphTextAlt, taskFeedback))));
                    }
                }
                // All task rows go into a single export table.
                htmlText.append(Utils.htmlTableBB(tableMarks.toString()));
            }
            // overall comment
            htmlText.append(Utils.htmlParagraphBB(subheadingStyle, "<br>" + FeedbackTab_OverallComments));
            // Overall comments subheading was written unconditionally just above, so it appears
            // even when neither comment text exists.
            if (individualFeedback.getIndividualFeedback().length() > 0) {
                htmlText.append(Utils.htmlParagraphBB(paragraphText, Utils.TextToHtml(individualFeedback.getIndividualFeedback())));
            }
            else {
                // Default comment also repeats the bold label after the subheading.
                if (model_assignment.getDefaultIndividualFeedback() != null && model_assignment.getDefaultIndividualFeedback().length() > 0) {
                    // check default text for assignment
                    htmlText.append(Utils.htmlParagraphBB(paragraphText, Utils.html_boldBB(FeedbackTab_OverallComments + ": ") + Utils.TextToHtml(model_assignment.getDefaultIndividualFeedback())));
                }
            }
        }
        // lower text
        htmlText.append(Utils.htmlParagraphBB(footerStyle, FeedbackTab_ToolMessage + "(version " + LorlaRex.version + "), " + FeedbackTab_Institution));

        // Footer line has been added without the divider used by the standard version.
        return htmlText.toString();
    }


    /**
     * Fixed head element that callers pass to Utils.htmlBody together with a feedback body.
     */
    public String createTabularHtmlHeading() {
        StringBuffer htmlText = new StringBuffer();
        htmlText.append("<head>");
        // Declares UTF-8 so Welsh letters such as â display correctly.
        htmlText.append("<meta charset=\"utf-8\" />");
        htmlText.append("<title>ExampleOutput</title>");
        htmlText.append("<meta name=\"generator\" content=\"BBEdit 10.1\" />");
        htmlText.append("<style>");
        // Top alignment and padding apply to every cell, which keeps long feedback beside its
        // label in the marks rows.
        htmlText.append("table tr td, table tr th { vertical-align: top; padding: 0.4em;}");  // used for marks row
        htmlText.append("body { font-family: arial, helvetica; }");
        htmlText.append("</style>");
        htmlText.append("</head>");
        return htmlText.toString();
    }



    public String createHtmlFeedback(boolean suppressWarnings) {
        // Delegates to the tabular renderer, which uses the stored student and assignment.
        return createTabularHtmlFeedback(suppressWarnings);
    }


    /**
     * HTML feedback
     * @param suppressWarnings true to not show warnings in the message panel
     * @param model_student student to create feedback for
     * @param model_assignment assignment to create feedback for
     * @return HTML
     */
     public String createHtmlFeedbackBlackboard(boolean suppressWarnings, StudentType model_student, AssignmentType model_assignment) {
        // Both fields keep the passed values after the call, so a later updateView() without
        // arguments redraws this student and assignment.
        this.model_student = model_student;
        this.model_assignment = model_assignment;
        return createTabularHtmlFeedbackBlackboard(suppressWarnings);
    }



    /**
     * Plain-text message in the order covering note, student name, module heading, description,
     * overall comment, task sections, overall mark; warnings are always posted here.
     */
    public String createPlainTextFeedback() {  // produce versions not using tabs
        // Keeps at most one decimal digit, so 12.5 prints as '12.5' and 40 as '40'.
        DecimalFormat twoPlaces = new DecimalFormat("0.#");
        StringBuffer feedback = new StringBuffer();

        // The student's name is appended straight after the covering note with no separator, so a
        // note ending in a greeting reads on into the name.
        if (model_assignment.getCoveringNote() != null) {
            feedback.append(model_assignment.getCoveringNote());
        }
        else {
            feedback.append(markingScheme.getConfigurations().getCoveringNote());
        }
        feedback.append(model_student.getName());

        IndividualFeedbackType individualFeedback = FxFeedbackViewer.hasStudentData(model_student, model_assignment);

        // The language is chosen after the name line, but before any wording field is used.
        selectFeedbackLanguageFor(individualFeedback);

        // Two spaces separate module code and assignment name here, unlike the single space in the
        // HTML versions.
        feedback.append("\n\n" + markingScheme.getOverview().getModuleCode() + "  " + model_assignment.getName());
        feedback.append("\n" + FeedbackTab_Description + ": " + model_assignment.getDescription());
        // Without a result record, the message ends after the no-marks line.
        if (individualFeedback == null) {
            // This renderer cannot suppress warnings, so cohort previews and mailings post one
            // warning per incomplete student.
            Utils.MessagePanel.displayWarning(FeedbackTab_StudentNoMarks + model_student.getName() + FeedbackTab_HasNoMarks);
            feedback.append("\n" + FeedbackTabText_NoMarks);
        }
        else {
            // Now insert formatted text into main text area
            if (individualFeedback.isNonSubmission()) {
                // A non-submission keeps its overall comment but skips the task sections and the
                // overall mark.
                feedback.append("\n\n" + FeedbackTab_AssignmentNonSubmission + FeedbackTab_ContactTutor);
            }
            // overall comment
            if (individualFeedback.getIndividualFeedback().length() > 0) {
                // Unlike the HTML versions, the overall comment here precedes the task details.
                feedback.append("\n\n" + FeedbackTab_OverallComments + ": " + individualFeedback.getIndividualFeedback());
            }
            else {
                if (model_assignment.getDefaultIndividualFeedback() != null && model_assignment.getDefaultIndividualFeedback().length() > 0) {
                    // check default text for assignment
                    feedback.append("\n\n" + FeedbackTab_OverallComments + ": " + model_assignment.getDefaultIndividualFeedback());
                }
            }

            // Each task gets its name, an optional share and description, and a block of mark
            // lines built in line.
            if (!individualFeedback.isNonSubmission()) {
                for (TaskType task : model_assignment.getTasks().getTaskItem()) {

                    feedback.append("\n\n" + task.getName());
                    // For example, a 33.333 share prints as ' (33.3% of this assessment) ' after
                    // the task name.
                    if (task.getPercentage().doubleValue() != 0.0) {
                        feedback.append(" ("+ twoPlaces.format(task.getPercentage()) + "% " + FeedbackTab_ThisAssessment + ") ");
                    }
                    if (task.getDescription().length() > 0) {
                        feedback.append("\n" + task.getDescription());
                    }
                    // Per-task buffer, so the zero-maximum case can discard what was written for
                    // this task.
                    StringBuffer line = new StringBuffer();

                    ResultType result = FeedbackGradeCalculations.findTaskResult(model_student, task);
                    // Missing result: warning plus a no-mark line.
                    if (result == null) {
                        // no task marks?
                        Utils.MessagePanel.displayWarning(FeedbackTab_StudentNoMarks + model_student.getName() + FeedbackTab_HasNoTaskMarks + ": " + task.getName());
                        line.append("\n" + FeedbackTab_NoMarksForTask);
                    }
                    else {
                        boolean taskMarkOK = false;

                        // Writes e.g. 'Mark: 7/10' when the mark is zero or more.
                        if (result.getMarks().getMark() != null && result.getMarks().getMark().doubleValue() >= 0.0) {
                            taskMarkOK = true;  // numeric mark given for this task
                            line.append("\n" + FeedbackTab_Mark + ": " + String.valueOf( result.getMarks().getMark()) + "/" + String.valueOf(task.getMarks().getMaximumMark()));
                        }
                        String gradeName;
                        // A grade adds its own line after any numeric line, so both can appear
                        // here, unlike the HTML versions.
                        if ((gradeName = result.getMarks().getGrade()) != null) {
                            taskMarkOK = true;
                            line.append("\n" + FeedbackTab_GradeAchieved + ": " + result.getMarks().getGrade());
                            BigDecimal maxMark = BigDecimal.ZERO;
                            boolean gradeFound = false;
                            // Held back and appended only after the maximum check, so the reset
                            // below does not remove the feedback.
                            String task1Feedback = "";
                            // check valid grade mark to be entered for this task
                            for (GradeType graded : task.getMarks().getGradeItem()) {
                                if (graded.getGrade().equals(gradeName)) {
                                    // Feedback is the grade's text, the separator, the student's
                                    // optional items and the student's task feedback.
                                    task1Feedback = "\n" + FeedbackTab_GradeBasedFeedback + ": " + graded.getFeedback() + FEEDBACK_ITEM_SEPARATOR + this.getAdditionalFeedbackUsed(graded) + this.getTaskFeedbackUsed(task);
                                    if (includeTaskMarks) {
                                        // Two spaces then the grade's mark, e.g. 'Grade achieved:
                                        // B  8'.
                                        line.append("  " + String.valueOf(graded.getMark()));  // BigDecimal
                                    }
                                    gradeFound = true;
                                }
                                // Largest absolute mark across the schedule, sign kept.
                                if (graded.getMark().abs().doubleValue() > maxMark.abs().doubleValue()) {
                                    maxMark = graded.getMark();
                                }
                            }
                            // A grade not in the schedule adds a warning and the problem text.
                            if (!gradeFound) {
                                // grade not marked on grade schedule !
                                Utils.MessagePanel.displayWarning(FeedbackTab_GradeNotFound + ": " + gradeName + " for " + model_student.getName());
                                line.append(FeedbackTab_TaskMarkProblem);
                            }
                            else {
                                // A non-zero maximum completes 'B  8' as 'B  8/10' when task marks
                                // are included.
                                if (maxMark.doubleValue() != 0.0) {
                                    if (includeTaskMarks) {
                                        line.append("/" + maxMark);
                                    }
                                }
                                else {
                                    // All-zero schedule: the buffer is replaced, dropping this
                                    // task's mark and grade lines.
                                    line = new StringBuffer();
                                }
                                // True only when the initial ZERO was never replaced in the loop.
                                if (maxMark == BigDecimal.ZERO) {
                                    // full marks for grade not set ?
                                    Utils.MessagePanel.displayWarning(FeedbackTab_ZeroMaximumMark + ": " + task.getName());
                                }
                            }
                            // Grade feedback follows the mark lines, or stands alone after the
                            // reset above.
                            line.append(task1Feedback);
                        }
                        else if (!getTaskFeedbackUsed(task).isEmpty()) {
                            // Without a grade, any task feedback for this student is written on
                            // its own line.
                            line.append("\n" + getTaskFeedbackUsed(task));
                        }
                        // Reached only when there is neither a valid numeric mark nor a grade.
                        if (!taskMarkOK) {
                             line.append(FeedbackTab_NoMarksForTask);
                        }
                    }
                    // Task block is appended even when empty after a reset.
                    feedback.append(line.toString());
                }

                // Overall mark goes at the end of the plain text, after all tasks.
                String overallMarkFeedback = "";
                String markScale = "";
                if (numericalAssessmentMark) {
                    // Numerical scale feedback
                    overallMarkFeedback = (int) Math.round(FeedbackGradeCalculations.calculateMark(model_assignment, model_student)) + "%" + ".";
                }
                else {
                    if (coarseAssessmentGrade) {
                        // Coarse grained scale feedback
                        overallMarkFeedback = FeedbackGradeCalculations.calculateCoarseGrade(FeedbackGradeCalculations.calculateMark(model_assignment, model_student)) + ".";
                        markScale = FeedbackTab_CoarseGrained;
                    }
                    else {
                        // Fine grained scale feedback
                        overallMarkFeedback = FeedbackGradeCalculations.calculateFineGrade(FeedbackGradeCalculations.calculateMark(model_assignment, model_student)) + ".";
                        markScale = FeedbackTab_FineGrained;
                    }
                }
                // Scale note, if any, follows after a space.
                feedback.append("\n\n" + FeedbackTab_OverallMark + ": " + overallMarkFeedback + " " + markScale);
            }
        }
        return feedback.toString();
    }



    /**
     * Returns true when the selected student's feedback is incomplete: no result record, a task
     * without a result, a task without a valid mark or grade, or a grade missing from the
     * schedule. It posts nothing to the panel.
     */
    public boolean CheckFeedbackForWarnings() {   // return INCOMPLETE if true

        IndividualFeedbackType individualFeedback = FxFeedbackViewer.hasStudentData(model_student, model_assignment);
        boolean INCOMPLETE = false;
        // A missing record counts as incomplete.
        if (individualFeedback == null) {
            return true;
        }
        // Non-submissions are never flagged, whatever their task results.
        if (individualFeedback.isNonSubmission()) {
            return false;
        }
         // Stops at the first incomplete task.
         for (TaskType task : model_assignment.getTasks().getTaskItem()) {
             ResultType result = FeedbackGradeCalculations.findTaskResult(model_student, task);
             if (result == null) {
                 // no task marks?
                 return true;
             }
             else {
                 boolean taskMarkOK = false;
                 // Same rule as the renderers: only a non-null mark of zero or more counts.
                 if (result.getMarks().getMark() != null && result.getMarks().getMark().doubleValue() >= 0.0) {
                     taskMarkOK = true;  // numeric mark given for this task
                 }
                 String gradeName;
                 // Only whether the grade exists in the schedule is checked here; an all-zero
                 // schedule is not flagged.
                 if ((gradeName = result.getMarks().getGrade()) != null) {
                     taskMarkOK = true;
                     // check valid grade mark to be entered for this task
                     boolean gradeFound = false;
                     for (GradeType graded : task.getMarks().getGradeItem()) {
                         if (graded.getGrade().equals(gradeName)) {
                             gradeFound = true;
                         }
                     }
                     // Unknown grade counts as incomplete.
                     if (!gradeFound) {
                         // grade not marked on grade schedule !
                         return true;
                     }
                 }
                 if (!taskMarkOK) {
                     return true;
                 }
             }
         }
         // Reached only when every task passed, so this is always false.
         return INCOMPLETE;
    }




    /**
     * Runs the single-student check for every cohort member and restores the selected student
     * afterwards.
     */
    public boolean checkAllFeedbackForWarnings() {

        boolean INCOMPLETE = false;
        // save current student
        StudentType currentStudent = model_student;

        Iterator<StudentType> iter = markingScheme.getCohort().getStudents().iterator();
        while (iter.hasNext()) {
            this.model_student = iter.next();
            // |= keeps checking the remaining students after the first incomplete one.
            INCOMPLETE |= CheckFeedbackForWarnings();
        }
        // restore current student
        this.model_student = currentStudent;

        return INCOMPLETE;
    }



    /**
     * Concatenates each student's HTML body in cohort order and restores the selected student at
     * the end.
     */
    public synchronized String createHtmlAllFeedback(boolean suppressWarnings) {
        StringBuffer htmlMessage = new StringBuffer();

        // save current student
        StudentType currentStudent = model_student;

        // Cohort order sets the order of sections in the result.
        Iterator<StudentType> iter = markingScheme.getCohort().getStudents().iterator();
        while (iter.hasNext()) {
            model_student = iter.next();
            // The divider follows every student, including the last.
            htmlMessage.append(this.createHtmlFeedback(suppressWarnings) + "<br><hr><br>");
        }
        // restore current student
        model_student = currentStudent;

        return htmlMessage.toString();
    }



    /**
     * Plain-text cohort version with the same save-and-restore of the selected student.
     */
    public synchronized String createPlainTextAllFeedback() {
        StringBuffer message = new StringBuffer();

        // save current student
        StudentType currentStudent = model_student;

        Iterator<StudentType> iter = markingScheme.getCohort().getStudents().iterator();
        while (iter.hasNext()) {
            this.model_student = iter.next();
            // Each section ends with a '===' line between blank lines, the last one included.
            message.append(this.createPlainTextFeedback() + "\n\n===\n\n");
        }
        // restore current student
        model_student = currentStudent;

        return message.toString();
    }




    /**
     * Check given student is student and has marks for the assignment?
     * @param student student to look up
     * @param assignment assignment holding the results
     * @return Feedback item for student or null
     */
    public static IndividualFeedbackType hasStudentData(StudentType student, AssignmentType assignment) {

        // Linear search of the assignment's results for the student's id; returns null when there
        // is no assignment or no matching record.
        IndividualFeedbackType individualFeedback = null;
        // Without an assignment the student is never read, so a null student is allowed here.
        if (assignment == null) {
            return null;
        }

        List<IndividualFeedbackType> feedbackList  = assignment.getResults();

        for (Iterator<IndividualFeedbackType> it = feedbackList.iterator(); it.hasNext(); ) {
            individualFeedback =  it.next();
            // The first record with an equal id wins; later duplicates are ignored. A null student
            // fails here when results exist.
            if (student.getId().equals(individualFeedback.getStudentId())) {
                return individualFeedback;
            }
        }
        return null;
    }



    /**
     * Mails the whole cohort's feedback to the sender as a summary; incompleteness produces a
     * warning but does not stop the send.
     */
    public boolean mailTutor(Mailer mailer, String sender) {
        Utils.MessagePanel.clearErrors();
        // Checks the cohort and shows a warning if any feedback is incomplete, without blocking.
        if (checkAllFeedbackForWarnings()) {
            Utils.MessagePanel.displayWarning("There were students with incomplete feedback<br>");
        }

        // Plain text first, then the HTML part when enabled, with warnings suppressed while
        // building the HTML.
        ArrayList<String> contentList = new ArrayList<String>();
        contentList.add(createPlainTextAllFeedback());
        if (useHtml) {
            contentList.add(Utils.htmlBody(createTabularHtmlHeading(), createHtmlAllFeedback(true)));
        }
        // Sender is both recipient and origin, with no attachment.
        boolean sent = mailer.sendMultipartMessage(/*to*/sender,  /*from*/sender,
                "SUMMARY " + markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName(), contentList, null);
        if (sent) {
            Utils.MessagePanel.displayMessage("E-mail sent to " + sender);
        }
        else {
            Utils.MessagePanel.displayMessage("E-mail NOT sent");
        }
        return sent;
    }




    /**
     * Only asks the user; returns true when sending may go ahead, and sendMailStudentFeedback does
     * the sending afterwards.
     */
    public boolean confirmMailStudent(Mailer mailer, String sender) {
        // Check that there are no errors in feedback for student,
        // <Send>?   <No>    <Yes>
        Utils.MessagePanel.clearErrors();
        // Incomplete feedback gets a dialog that says so; complete feedback gets a plain
        // confirmation.
        if (CheckFeedbackForWarnings()) {
            if (!FxDialogs.confirmDialog("Send E-mail entitled: '" + markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName() + "' ?",
                    "There are warnings associated with the marking of some parts of this asssignment.\n\nAre you sure you want to send an INCOMPLETE feedback E-mail to \n" + model_student.getName() + " - " + model_student.getEmail() + emailAddressDomain + " ?")) {
                Utils.MessagePanel.displayMessage("E-mail NOT sent");
                return false;
            }
        }
        else if (!FxDialogs.confirmDialog("Send E-mail entitled: '" + markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName() + "' ?",
                "Are you sure you want to send the feedback E-mail to \n" + model_student.getName() + " - " + model_student.getEmail() + emailAddressDomain + " ?")) {
            Utils.MessagePanel.displayMessage("E-mail NOT sent");
            return false;
        }

        // Attachments are searched for in this folder.
        String path = lorlaRex.getFilePathOnly();  // location of file

        // optional attachment!
        String student_pdf = mailer.findStudentPdfFile(model_student, path);

        // A found attachment needs one more confirmation, since it will go out with the mail.
        if (student_pdf != null) {
            // ATTACHMENT FOUND!
            if (!FxDialogs.confirmDialog("Include attachment ?",
                            "There is a marked up attachment available for this student:\n" + student_pdf + "\nRemove this file from the marking scheme folder if they are not to be sent\n\nProceed with mailing ?" )) {
                Utils.MessagePanel.displayMessage("E-mail NOT sent");
                return false;
            }
        }
        // Confirming everything, or having no attachment, allows sending.
        return true;
    }



    /**
     * Mails the selected student's feedback, with any found attachment, then sends a copy to the
     * sender only if the first send worked.
     */
    public boolean sendMailStudentFeedback(Mailer mailer, String sender) {
        boolean sent;
        ArrayList<String> contentList = new ArrayList<String>();
        contentList.add(createPlainTextFeedback());
        if (useHtml) {
            contentList.add(Utils.htmlBody(createTabularHtmlHeading(), createHtmlFeedback(true)));
        }
        String path = lorlaRex.getFilePathOnly();  // location of file
        // The attachment is looked up again here, so a file removed after confirmation is left
        // out.
        String student_pdf = mailer.findStudentPdfFile(model_student, path);

        // Address is the stored e-mail value plus the configured domain, and the subject is module
        // code and assignment name.
        sent = mailer.sendMultipartMessage(/*to*/ model_student.getEmail() + emailAddressDomain, /*from*/ sender,
                markingScheme.getOverview().getModuleCode() +" " + model_assignment.getName(), contentList, student_pdf);
        // The copy to the sender goes out only after a successful send, and its own result is
        // ignored.
        if (sent) {
            String message = "Feedback E-mail sent to " + model_student.getName() + " (" + model_student.getEmail() + ")";
            if (student_pdf == null) {
                Utils.MessagePanel.displayMessage(message);
            }
            else {
                Utils.MessagePanel.displayMessage(message + " with attachment " + student_pdf);
            }
            // send copy to module coordinator
            mailer.sendMultipartMessage(/*to*/sender,  /*from*/sender,
                    markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName(), contentList, student_pdf);
        }
        else {
            Utils.MessagePanel.displayMessage("E-mail NOT sent");
        }
        return sent;
    }



    /**
     * Asks before mailing the cohort and lists attachments; returns the attachment count to go
     * ahead, or null when the user cancels.
     */
    public Integer confirmMailAllStudents(Mailer mailer, String sender) {
        Utils.MessagePanel.clearErrors();
        // Result is discarded; rendering only posts each student's warnings, so the cancel dialog
        // can point to the message area.
        this.createPlainTextAllFeedback();

        // IF THERE ARE ANY INCOMPLETES, WARN
        if (this.checkAllFeedbackForWarnings()) {
            // <CANCEL> <SEND> = NO, if incomplete
            if (!FxDialogs.confirmDialog("Send E-mail entitled: '" + markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName() + "' ?",
                    "There are warnings associated with the marking of some parts of this asssignment.\nAre you sure you want to send an INCOMPLETE feedback E-mail some student(s) ?\n(Cancel and view problems in message area) ")) {
                Utils.MessagePanel.displayMessage("No E-mails sent");
                return null;
            }
        }
        else if (!FxDialogs.confirmDialog("Send E-mail entitled: '" + markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName() + "' ?",
                "Are you sure you want to send the feedback E-mail to ALL students ?")) {
            Utils.MessagePanel.displayMessage("No E-mails sent");
            return null;
        }
        // Warnings are cleared only after confirmation, so on cancel they stay visible.
        Utils.MessagePanel.clearErrors();

        String path = lorlaRex.getFilePathOnly();  // location of file

        String student_pdf;
        // cntStu counts non-submissions and cntAtt counts students with an attachment file.
        int cntStu = 0;
        int cntAtt = 0;
        // Count attachments (if any) and non submissions
        for (StudentType student : markingScheme.getCohort().getStudents()) {
            // optional attachment!
            student_pdf = mailer.findStudentPdfFile(student, path);
            // Each attachment is listed in the panel for the summary dialog that follows.
            if (student_pdf != null) {
                // ATTACHMENT FOUND!
                cntAtt++;
                Utils.MessagePanel.displayWarning(student.getName() + " (" + student.getEmail() + ") " + " Attachment: " + student_pdf);
            }
            // Also warn if there are non submissions!
            IndividualFeedbackType individualFeedback = FxFeedbackViewer.hasStudentData(student, model_assignment);
            // Students with a non-submission record are counted, whether or not a file exists.
            if (individualFeedback != null && individualFeedback.isNonSubmission()) {
                cntStu++;
                // An attachment for a non-submission asks for a confirmation of its own, and
                // cancelling stops everything.
                if (student_pdf != null) {
                    //noinspection SpellCheckingInspection
                    if (!FxDialogs.confirmDialog("Non submission inconsistency ?",
                            "There appears to be an attachment for non submission: " + student.getName() + "\nAttachment: " + student_pdf + "\nProceed with mailing ?"
                    )) {
                        Utils.MessagePanel.displayMessage("No E-mails sent");
                        return null;
                    }
                }
            }
            // Submitted work with no file gets a warning, without blocking.
            if ( individualFeedback != null && !individualFeedback.isNonSubmission() && student_pdf == null) {
                Utils.MessagePanel.displayWarning(student.getName() + " (" + student.getEmail() + ") " + " NO ATTACHMENT: ");
            }
        }
        // Attachment dialog appears only when at least one file exists; with none, the count 0 is
        // returned.
        Utils.MessagePanel.displayMessage("Attachments found for the students above.");
        //noinspection SpellCheckingInspection
        if (cntAtt > 0 && !FxDialogs.confirmDialog("Include attachments ?",
                        "There are marked up attachments available for " + cntAtt + " of " + markingScheme.getCohort().getStudents().size() + " students with " + cntStu + " non submissions \n(Cancel and see message panel for details)\nRemove these files from the marking scheme folder if they are not to be sent\n\nProceed with mailing ?"
                )) {
            Utils.MessagePanel.displayMessage("No E-mails sent");
            return null;
        }
        Utils.MessagePanel.clearErrors();
        // Non-null result tells the caller to proceed; passing it as attach turns attachments on
        // only when some exist.
        return cntAtt;
    }






    /**
     *  Send feedback to each student, with their attachment (if any) when attach is non-zero,
     *  then send a report of the mailing to the sender
     * @param mailer mailer used to send the messages
     * @param sender sender address, also receives the summary and report
     * @param attach non-zero to include student attachments
     */
    public void sendAllStudentsFeedback(Mailer mailer, String sender, int attach) {
        // Sends a cohort summary first and stops if that fails; then mails each student and sends
        // the sender a per-student report.
        boolean sent;

        ArrayList<String> summaryList = new ArrayList<String>();

        // Summary holds the plain text of every student, plus the HTML version when enabled.
        summaryList.add(this.createPlainTextAllFeedback());
        if (useHtml) {
            summaryList.add(Utils.htmlBody(this.createTabularHtmlHeading(), this.createHtmlAllFeedback(true)));
        }

        // Only this send's result decides whether the student mails go out.
        sent = mailer.sendMultipartMessage(sender,  /*from*/sender,
                "SUMMARY " + markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName(), summaryList, null);
        // send copy to administrator
        mailer.sendMultipartMessageNOERRORS("marking-admin@university.example",  /*from*/"marking-admin@university.example",
                "MSG USED " + markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName(), summaryList);

        // Checked after the administrator copy, so that copy is attempted even when the summary
        // fails.
        if (!sent) {
            Utils.MessagePanel.displayMessage("Failed to send initial summary E-mail to " + sender + "<br>No feedback E-mails sent to students");
            return;
        }
        // Clears warnings posted while the summary was built.
        Utils.MessagePanel.clearErrors();

        String path = lorlaRex.getFilePathOnly();  // location of file

        // Stays true only while every attempted send succeeds; skipped students do not change it.
        boolean allSent = true;

        StringBuffer buffer = new StringBuffer();
        // Messages are built one student at a time, just before each send.
        for (StudentType student : markingScheme.getCohort().getStudents()) {
            ArrayList<String> contentList = new ArrayList<String>();
            IndividualFeedbackType individualFeedback;
            // model_student is swapped only inside this lock, and the previous value is put back
            // before the lock is released.
            synchronized (this) {   // the FX thread may show other students meanwhile
                StudentType shownStudent = model_student;
                model_student = student;
                contentList.add(this.createPlainTextFeedback());
                individualFeedback = FxFeedbackViewer.hasStudentData(model_student, model_assignment);
                if (useHtml) {
                    contentList.add(Utils.htmlBody(this.createTabularHtmlHeading(), createHtmlFeedback(true)));
                }
                // Restored before the slow send below, so the lock is not held during mailing.
                model_student = shownStudent;
            }
            boolean skipStudent = false;
            // A non-submission whose comment equals Utils.ASSIGNMENT_OPTION is skipped; other
            // non-submissions are still mailed.
            if (individualFeedback != null && individualFeedback.isNonSubmission()) {

                if ((individualFeedback.getIndividualFeedback().equals(Utils.ASSIGNMENT_OPTION))) {
                    // Cannot send message as student did not need to do the work
                    skipStudent = true;
                }
            }
            // Report line for this student; later steps add the attachment and the outcome.
            String BUFFER = student.getName() + " (" + student.getEmail() + ")";
            // optional attachment!
            String student_pdf = null;
            // Attachments are searched for only when attach is non-zero.
            if (attach != 0) {
                student_pdf = mailer.findStudentPdfFile(student, path);
                if (student_pdf != null) {
                    // ATTACHMENT FOUND!
                    BUFFER += " with attachment: " + student_pdf;
                }
            }
            // Skipped students get a report line but no mail.
            if (!skipStudent) {
                sent = mailer.sendMultipartMessage(/*to*/student.getEmail() + emailAddressDomain, /*from*/sender,
                        markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName(), contentList, student_pdf);
                if (sent) {
                    buffer.append(BUFFER + " SENT\n");
                }
                else {
                    buffer.append(BUFFER + " FAILED not sent\n");
                }
                // One failure makes allSent false for the rest of the loop.
                allSent &= sent;
            }
            else {
                buffer.append(BUFFER + " NOT SENT because student did not need to do this assignment.\n");
            }
        }
        // The same report goes to the sender in both branches; only the panel message differs.
        if (allSent) {
            // REPORT SENT
            mailer.sendMessage(/*to*/sender,  /*from*/sender,
                    "EMAIL REPORT " + markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName(), buffer.toString());
            Utils.MessagePanel.displayMessage("Feedback E-mails sent to all students<br>Summary E-mail to " + sender + "<br>" + buffer.toString() );
        }
        else {
            // REPORT <<NOT>> SENT
            mailer.sendMessage(/*to*/sender,  /*from*/sender,
                    "EMAIL REPORT " + markingScheme.getOverview().getModuleCode() + " " + model_assignment.getName(), buffer.toString());
            Utils.MessagePanel.displayMessage("Failed to send feedback emails to one or more students<br>Summary E-mail to " + sender + "<br>" + buffer.toString() );
        }
    }



    /**
     * Joins the optional feedback items of a grade that list the selected student's id, each
     * followed by the separator; an id listed twice adds its text twice, and a null grade gives an
     * empty string.
     */
    private String getAdditionalFeedbackUsed(GradeType gradeType) {
        StringBuffer feedback = new StringBuffer();
        if (gradeType != null) {
            // Items are joined in schedule order.
            for (FeedbackType optional : gradeType.getOptionalFeedback()) {
                // SEARCH FOR THE STUDENT FEEDBACK ATTACHED?
                for (String name : optional.getStudentId()) {
                    // Compares against model_student, so the selected student must be set first.
                    if (name.equals(model_student.getId())) {
                        feedback.append(optional.getFeedback());
                        feedback.append(FEEDBACK_ITEM_SEPARATOR);
                    }
                }
            }
        }
        return feedback.toString();
    }



    /**
     * Joins the task's feedback items that list the selected student's id, each followed by the
     * separator; gives an empty string when none match.
     */
    public String getTaskFeedbackUsed(TaskType task) {
        StringBuffer feedback = new StringBuffer();
        // Items are added in the order the task holds them.
        for (FeedbackType taskFeedback: task.getTaskFeedback()) {
            // SEARCH FOR THE STUDENT FEEDBACK ATTACHED?
            for (String name : taskFeedback.getStudentId()) {
                if (name.equals(model_student.getId())) {
                    feedback.append(taskFeedback.getFeedback());
                    feedback.append(FEEDBACK_ITEM_SEPARATOR);
                }
            }
        }
        return feedback.toString();
    }




}
