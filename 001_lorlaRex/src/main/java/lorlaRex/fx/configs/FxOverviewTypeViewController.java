/*
 * A JavaFX pane that edits the overview part of the marking scheme held by lorlaRex: the module
 * details, the settings for the student list file, the cohort year and the cohort's students. Each
 * field's edit callback runs updateModel, which copies every field back into the OverviewType, the
 * configuration and the selected StudentType, then redraws everything through updateView. Work
 * that changes the scheme, such as loading students, opening, merging or saving schemes, runs on
 * the Swing event thread through onEdt, which then queues updateView back on the FX thread. File
 * and folder choosers are shown on the FX thread before that hand-off. The pane is also the
 * student list's ListListener, and each add, delete or move keeps lorlaRex's selected student
 * index equal to the list selection.
 */
package lorlaRex.fx.configs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;
import lorlaRex.fx.FxBigDecimalPropertyView;
import lorlaRex.fx.FxBigIntegerPropertyView;
import lorlaRex.fx.FxDialogs;
import lorlaRex.fx.FxScrollSelectorList;
import lorlaRex.fx.FxStringPropertyView;
import lorlaRex.fx.MarkingFxApp;
import lorlaRex.fx.svg.FxSvgIcons;
import lorlaRex.utils.ListListener;
import lorlaRex.utils.Utils;

import spreadsheets.StudentInputSheet;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.CohortType;
import uk.ac.vellemex.users.nns.marking.ConfigurationType;
import uk.ac.vellemex.users.nns.marking.FeedbackType;
import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.ObjectFactory;
import uk.ac.vellemex.users.nns.marking.OverviewType;
import uk.ac.vellemex.users.nns.marking.StudentType;
import uk.ac.vellemex.users.nns.marking.TaskType;

/**
 * JavaFX view of the module overview: module details, student list
 * settings and the students of the cohort.
 *
 * <p>Layout:
 * <ul>
 *   <li>Each field row is a horizontal {@link HBox}; each section is a
 *       vertical {@link VBox} with a header {@link Label}.</li>
 *   <li>Growing parts ({@code moduleName}, {@code studentListName} and
 *       the student split pane) use {@code Priority.ALWAYS}; narrow
 *       scalars do not.</li>
 *   <li>Bottom save/quit buttons live in an {@link HBox}.</li>
 * </ul>
 */
public class FxOverviewTypeViewController extends BorderPane implements LorlaRexTabable, ListListener {

    /**
     * The application object that owns the marking scheme, the selected student index and the file
     * path and name. Every read and write of scheme data here goes through it.
     */
    private final LorlaRex lorlaRex;
    /**
     * Set only by updateView, so it stays null until the first updateView call. updateModel does
     * nothing while it is null.
     */
    private OverviewType model;

    /**
     * Placeholder cohort year. It is shown when there is no cohort and given to a cohort created
     * during a student load. saveMarkingScheme asks for confirmation before saving a cohort that
     * still has it.
     */
    public static final String YEAR_DEFAULT_VALUE = "20??-20??";
    /**
     * Default column and row numbers. They are the initial values of the four input views, and
     * loadStudents falls back to them for any configuration entry that is null.
     */
    public static final BigInteger DEFAULT_STUDENT_LIST_ID_COLUMN = new BigInteger("1");
    public static final BigInteger DEFAULT_STUDENT_LIST_NAME_COLUMN = new BigInteger("2");
    public static final BigInteger DEFAULT_STUDENT_LIST_EMAIL_COLUMN = new BigInteger("5");
    public static final BigInteger DEFAULT_STUDENT_LIST_FIRST_STUDENT_ROW = new BigInteger("5");
    /**
     * The StudentType whose fields fill the detail views. Because it is taken straight from the
     * cohort's list, updateModel writes name, ID and email edits into the cohort itself. It is set
     * by UpdateStudentInfoArea and add.
     */
    private StudentType currentStudentInfo = null;

    private FxStringPropertyView markingSchemeName;
    private FxBigDecimalPropertyView version;
    private FxStringPropertyView moduleCode;
    private FxStringPropertyView moduleName;
    private FxStringPropertyView year;

    private FxStringPropertyView studentName;
    private FxStringPropertyView studentID;
    private FxStringPropertyView studentEmail;

    private FxStringPropertyView studentListName;

    private Button saveButton;
    private Button loadStudentsButton;
    private Button quitButton;

    private FxScrollSelectorList studentList;
    private VBox studentDetailsBox;

    private FxBigIntegerPropertyView studentListIdColumn;
    private FxBigIntegerPropertyView studentListNameColumn;
    private FxBigIntegerPropertyView studentListEmailColumn;
    private FxBigIntegerPropertyView studentListFirstStudentRow;

    /**
     * updateView picks one of these two labels, depending on whether a cohort exists, so the label
     * matches what saveOrSaveAsTemplate will do.
     */
    private static final String SAVE_BUTTON_TEXT = "Save marking scheme (inc. students)";
    private static final String SAVE_AS_TEMPLATE_BUTTON_TEXT = "Save marking scheme (as template)";

    /**
     * Builds the centre and bottom parts. The fields keep their defaults until the owner calls
     * updateView with the scheme's overview.
     */
    public FxOverviewTypeViewController(LorlaRex lorlaRex) {
        super();
        this.lorlaRex = lorlaRex;
        this.getStyleClass().add("module-tab");
        buildCentrePane();
        buildBottomPanel();
    }

    /**
     * A maximum width of Double.MAX_VALUE lets the label stretch across its VBox, so centred
     * alignment centres the text over the whole section.
     */
    private Label sectionHeader(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("section-header");
        l.setMaxWidth(Double.MAX_VALUE);
        l.setAlignment(Pos.CENTER);
        return l;
    }

    private void buildCentrePane() {
        VBox topPart = buildOverviewSection();
        VBox lowerPart = buildStudentSection();
        // The student section takes all the slack vertical space.
        VBox centreVBox = new VBox(topPart, lowerPart);
        centreVBox.getStyleClass().addAll("field-column-loose", "tab-body");
        VBox.setVgrow(lowerPart, Priority.ALWAYS);
        this.setCenter(centreVBox);
    }

    private VBox buildOverviewSection() {
        // Every field created here passes updateModel as its edit callback, so editing any one
        // field writes all fields back to the scheme.
        moduleCode = new FxStringPropertyView("Module: ", "", this::updateModel);
        moduleCode.setToolTipText("Enter the module code");

        moduleName = new FxStringPropertyView("Title: ", "", this::updateModel);
        moduleName.setToolTipText("Enter the formal descriptive module title.");

        markingSchemeName = new FxStringPropertyView("Marking scheme (file) name: ", "", this::updateModel);
        markingSchemeName.setToolTipText(
                "Enter a concise name that will be used\n" +
                "as the file name for the marking scheme template.");

        version = new FxBigDecimalPropertyView("Version: ", new BigDecimal("0.0"), this::updateModel);
        version.setToolTipText(
                "Use this to provide versioning of a\n" +
                "marking scheme.\n\n" +
                "Leave the default on 1.0 if not required.");

        HBox row = new HBox(moduleCode, moduleName, markingSchemeName, version);
        row.getStyleClass().add("field-row");
        row.setAlignment(Pos.CENTER_LEFT);
        // moduleCode is short: narrow its input to 10 columns and let
        // moduleName absorb the slack.
        moduleCode.setInputColumnCount(10);
        version.setInputColumnCount(5);
        markingSchemeName.setInputColumnCount(20);
        HBox.setHgrow(moduleName, Priority.ALWAYS);

        VBox section = new VBox(sectionHeader("Module Overview"), row);
        section.getStyleClass().add("field-column");
        return section;
    }

    private VBox buildStudentSection() {
        studentListName = new FxStringPropertyView(
                "File containing student list (report STR06010): ", "",
                this::updateModel);
        studentListName.setToolTipText(
                "Specify the file containing a list of\n" +
                "students from an Excel file or '.csv' file.\n\n" +
                "Specify the column numbers and row containing\n" +
                "the first student below.\n\n" +
                "Once loaded there must be three items shown\n" +
                "for each student in the 'students' list on\n" +
                "the right: ID FullName (Email)");

        loadStudentsButton = new Button("Load student list");
        loadStudentsButton.setTooltip(new Tooltip(
                "Load a list of students from an Excel\n"
                        + "file or '.csv' file specified.\n\n"
                        + "Existing marks for a student are preserved.\n"
                        + "i.e. Student lists can be updated.\n\n"
                        + "If the specified file is not in the\n"
                        + "working directory a file system browser will\n"
                        + "appear to navigate to the file.\n\n"
                        + "The default row and column specification will\n"
                        + "work for Astra module report STR06010"));
        loadStudentsButton.setGraphic(FxSvgIcons.icon("open"));
        loadStudentsButton.getStyleClass().add("icon-button");
        // updateModel runs first so that the typed file name and column numbers reach the
        // configuration, which is where loadStudents reads them.
        loadStudentsButton.setOnAction(e -> {
            updateModel();
            loadStudents();
        });

        studentDetailsBox = buildStudentDetailsBox();
        studentDetailsBox.getStyleClass().add("module-student-details-pane");

        year = new FxStringPropertyView("Year: ", YEAR_DEFAULT_VALUE, this::updateModel);
        year.setToolTipText(
                "Specify the cohort year for the list\n" +
                "of students.\n\n" +
                "This year will be included in the\n" +
                "marking scheme file name.\n\n" +
                "A recommended format is '" + YEAR_DEFAULT_VALUE + "'");

        // Students list with a "Students" header. Each student appears
        // as a single string "ID  Name (Email)". Selecting an entry
        // calls setCurrentSelectedStudentIndex then UpdateStudentInfoArea
        // which populates the studentName / studentID / studentEmail fields.
        studentList = new FxScrollSelectorList("Students",
                (obs, oldV, newV) -> {
                    // A null value, meaning the selection was cleared, becomes -1 and is ignored.
                    // The selected index in lorlaRex then keeps its previous value.
                    int idx = newV == null ? -1 : newV.intValue();
                    if (idx >= 0) {
                        lorlaRex.setCurrentSelectedStudentIndex(idx);
                        UpdateStudentInfoArea();
                    }
                },
                Utils.getProperty("ModuleTab.StudentList.Search", false));
        studentList.addListListener(this);
        // The list buttons are hidden unless student edits are allowed.
        studentList.hideButtons(!Utils.getProperty("ModuleTab.StudentList.AllowEdits", true));
        // The preferred size comes from application properties, defaulting to 150 wide and 80
        // high.
        studentList.setPrefSize(
                Utils.getProperty("ModuleTab.StudentList.Width", 150),
                Utils.getProperty("ModuleTab.StudentList.Height", 80));
        studentList.getStyleClass().add("list-panel-trailing-inset");

        VBox configsBox = buildStudentInputConfigsBox();

        // Filler pushes configsBox to the right of the year row.
        Region stretchyFiller = new Region();
        HBox.setHgrow(stretchyFiller, Priority.ALWAYS);
        HBox yearRow = new HBox(year, stretchyFiller, configsBox);
        yearRow.getStyleClass().add("field-row");

        HBox nameRow = new HBox(studentListName, loadStudentsButton);
        nameRow.getStyleClass().add("field-row");
        HBox.setHgrow(studentListName, Priority.ALWAYS);

        // Draggable splitter between the student list (left) and the
        // details box (right). Divider starts at 50 %.
        SplitPane splitPane = new SplitPane(studentList, studentDetailsBox);
        splitPane.setDividerPositions(0.5);
        splitPane.getStyleClass().add("split-pane-unframed");

        VBox section = new VBox(sectionHeader("Student details"),
                nameRow, yearRow, splitPane);
        section.getStyleClass().add("field-column");
        VBox.setVgrow(splitPane, Priority.ALWAYS);
        return section;
    }

    /**
     * The three detail fields write back to currentStudentInfo through updateModel. When the
     * AllowEdits property is false the box is hidden and takes no layout space, and updateView
     * never shows it again.
     */
    private VBox buildStudentDetailsBox() {
        studentName = new FxStringPropertyView("Name: ", "", this::updateModel);
        studentName.setToolTipText("Edit the student name");

        studentID = new FxStringPropertyView("ID: ", "", this::updateModel);
        studentID.setToolTipText("Edit the student ID");

        studentEmail = new FxStringPropertyView("Email: ", "", this::updateModel);
        studentEmail.setToolTipText("Edit the student Email");

        VBox box = new VBox(studentID, studentName, studentEmail);
        box.getStyleClass().add("field-column");
        if (!Utils.getProperty("ModuleTab.StudentList.AllowEdits", true)) {
            box.setVisible(false);
            box.setManaged(false);
        }
        return box;
    }

    /**
     * Each of the four numeric fields starts at its DEFAULT_ constant. updateView later replaces a
     * value only when the configuration holds a non-null one.
     */
    private VBox buildStudentInputConfigsBox() {
        studentListFirstStudentRow = new FxBigIntegerPropertyView(
                "Row containing first student in student list file: ",
                DEFAULT_STUDENT_LIST_FIRST_STUDENT_ROW,
                this::updateModel);
        studentListIdColumn = new FxBigIntegerPropertyView(
                "Student ID column number: ",
                DEFAULT_STUDENT_LIST_ID_COLUMN,
                this::updateModel);
        studentListNameColumn = new FxBigIntegerPropertyView(
                "Student name column number: ",
                DEFAULT_STUDENT_LIST_NAME_COLUMN,
                this::updateModel);
        studentListEmailColumn = new FxBigIntegerPropertyView(
                "Student email column number: ",
                DEFAULT_STUDENT_LIST_EMAIL_COLUMN,
                this::updateModel);

        VBox box = new VBox(
                studentListFirstStudentRow,
                studentListIdColumn,
                studentListNameColumn,
                studentListEmailColumn);
        // Tighter vertical gap so the four stacked rows read as one group.
        box.getStyleClass().add("field-column-tight");
        // Tooltip.install attaches one tooltip to the whole group, so it shows over any of the
        // four rows.
        Tooltip.install(box, new Tooltip(
                "Specify the input file column numbers\n"
                        + "and row containing the first student below.\n\n"
                        + "Once loaded there must be three items\n"
                        + "shown for each student in the 'students'\n"
                        + "list: ID FullName Email"));
        return box;
    }

    private void buildBottomPanel() {
        saveButton = new Button(SAVE_BUTTON_TEXT);  // label updated to SAVE_AS_TEMPLATE_BUTTON_TEXT when no students are loaded (see updateView)
        saveButton.setTooltip(new Tooltip(
                "Save the marking scheme, including student\n"
                        + "details, feedback and marks.\n\n"
                        + "If no students have been loaded yet, this\n"
                        + "saves as a template instead (same as the\n"
                        + "File menu's 'Save as Template...') - the\n"
                        + "button's own label reflects which one will\n"
                        + "happen."));
        saveButton.setGraphic(FxSvgIcons.icon("save"));
        saveButton.getStyleClass().add("icon-button");
        // updateModel runs before saving so that edits still in the fields are in the scheme when
        // it is written.
        saveButton.setOnAction(e -> {
            updateModel();
            saveOrSaveAsTemplate();
        });

        quitButton = new Button();
        quitButton.setGraphic(FxSvgIcons.icon("exit"));
        quitButton.getStyleClass().add("icon-button");
        quitButton.setTooltip(new Tooltip("Quit MFA"));
        quitButton.setOnAction(e -> doQuit());

        HBox buttons = new HBox(saveButton, quitButton);
        buttons.getStyleClass().add("bottom-button-bar");
        this.setBottom(buttons);
    }

    // Runs the code on the Swing EDT, then refreshes this view on the FX thread.
    private void onEdt(Runnable code) {
        // The refresh is queued only after code has finished on the Swing thread. It reads the
        // overview from lorlaRex at that moment, so if code replaced the scheme the view shows the
        // new one.
        javax.swing.SwingUtilities.invokeLater(() -> {
            code.run();
            Platform.runLater(() -> updateView(lorlaRex.getMarkingScheme().getOverview()));
        });
    }

    /**
     * Copies the model into the fields, then shows the student list and details only when
     * hasStudentData finds student data. The configuration is read again from lorlaRex, not from
     * ov.
     */
    public void updateView(OverviewType ov) {
        this.model = ov;
        moduleCode.updateView(this.model.getModuleCode());
        moduleName.updateView(this.model.getModuleName());
        markingSchemeName.updateView(this.model.getMarkingSchemeName());
        version.updateView(this.model.getVersion());
        if (lorlaRex.getMarkingScheme().getConfigurations() != null)
            studentListName.updateView(lorlaRex.getMarkingScheme().getConfigurations().getStudentListName());
        // hasStudentData can also be true with no cohort, when results or feedback still hold
        // student IDs. The cohort null check below then leaves the list empty.
        if (hasStudentData()) {
            List<String> studentFullDetails = new ArrayList<>();
            if (lorlaRex.getMarkingScheme().getCohort() != null) {
                for (StudentType st : lorlaRex.getMarkingScheme().getCohort().getStudents())
                    studentFullDetails.add(st.getId() + "  " + st.getName() + " (" + st.getEmail() + ")");
            }
            studentList.updateView(studentFullDetails, lorlaRex.getCurrentSelectedStudentIndex());
            studentList.setVisible(true);
            studentList.setManaged(true);
            if (Utils.getProperty("ModuleTab.StudentList.AllowEdits", true)) {
                studentDetailsBox.setVisible(true);
                studentDetailsBox.setManaged(true);
            }
            // With no cohort the year field shows the placeholder, because the cohort holds no
            // year to show.
            year.updateView(lorlaRex.getMarkingScheme().getCohort() == null ? YEAR_DEFAULT_VALUE
                    : lorlaRex.getMarkingScheme().getCohort().getYear());
            year.setEnabled(true);
            UpdateStudentInfoArea();
        } else {
            year.setEnabled(false);
            studentList.setVisible(false);
            studentList.setManaged(false);
            studentDetailsBox.setVisible(false);
            studentDetailsBox.setManaged(false);
        }
        // Save button doubles as "save as template" when no students are
        // loaded yet - the label reflects which action pressing it
        // actually performs.
        saveButton.setText(lorlaRex.getMarkingScheme().getCohort() != null
                ? SAVE_BUTTON_TEXT : SAVE_AS_TEMPLATE_BUTTON_TEXT);

        // A null entry leaves the field at whatever it last showed, which at first is the DEFAULT_
        // constant from buildStudentInputConfigsBox.
        ConfigurationType cft = lorlaRex.getMarkingScheme().getConfigurations();
        if (cft.getStudentListIdColumn() != null)
            studentListIdColumn.updateView(cft.getStudentListIdColumn());
        if (cft.getStudentListNameColumn() != null)
            studentListNameColumn.updateView(cft.getStudentListNameColumn());
        if (cft.getStudentListEmailColumn() != null)
            studentListEmailColumn.updateView(cft.getStudentListEmailColumn());
        if (cft.getStudentListFirstStudentRow() != null)
            studentListFirstStudentRow.updateView(cft.getStudentListFirstStudentRow());
    }

    public void UpdateStudentInfoArea() {
        // Leaves the detail fields and currentStudentInfo unchanged for a negative index, a
        // missing cohort or an index past the end. For example, index 3 with 3 students returns at
        // the second check.
        int idx = lorlaRex.getCurrentSelectedStudentIndex();
        if (idx < 0 || lorlaRex.getMarkingScheme().getCohort() == null)
            return;
        if (idx >= lorlaRex.getMarkingScheme().getCohort().getStudents().size())
            return;
        currentStudentInfo = lorlaRex.getMarkingScheme().getCohort().getStudents().get(idx);
        studentName.updateView(currentStudentInfo.getName());
        studentID.updateView(currentStudentInfo.getId());
        studentEmail.updateView(currentStudentInfo.getEmail());
    }

    /**
     * Writes every field into the scheme, echoing each value back into its own view. Re-entry is
     * blocked by updatingModel, which stays true from here until the closing updateView has run,
     * so a nested call made during that time returns at once.
     */
    @Override
    public void updateModel() {
        if (model == null || updatingModel) return;
        updatingModel = true;
        String newModCode = moduleCode.getValue();
        this.model.setModuleCode(newModCode);
        moduleCode.updateView(newModCode);

        String newModName = moduleName.getValue();
        this.model.setModuleName(newModName);
        moduleName.updateView(newModName);

        String newMarkSchemeName = markingSchemeName.getValue();
        this.model.setMarkingSchemeName(newMarkSchemeName);
        markingSchemeName.updateView(newMarkSchemeName);

        String newListName = studentListName.getValue();
        // Reads the configuration without a null check, so it assumes the scheme always has a
        // configurations element.
        lorlaRex.getMarkingScheme().getConfigurations().setStudentListName(newListName);
        studentListName.updateView(newListName);

        if (lorlaRex.getMarkingScheme().getCohort() != null) {
            String yearStr = year.getValue();
            // A changed year is stored, and the spreadsheet file names are reset on the Swing
            // thread, since they are derived from the scheme. onEdt also refreshes the view after
            // that reset.
            if (!lorlaRex.getMarkingScheme().getCohort().getYear().equals(yearStr)) {
                lorlaRex.getMarkingScheme().getCohort().setYear(yearStr);
                onEdt(lorlaRex::resetSpreadsheetFilenames);
            }
            year.updateView(yearStr);
        } else {
            // With no cohort there is nowhere to store a year, so a typed value is replaced by the
            // placeholder.
            year.updateView(YEAR_DEFAULT_VALUE);
        }

        BigDecimal ver = version.getValue();
        this.model.setVersion(ver);
        version.updateView(ver);

        BigInteger value;
        value = studentListIdColumn.getValue();
        lorlaRex.getMarkingScheme().getConfigurations().setStudentListIdColumn(value);
        studentListIdColumn.updateView(value);

        value = studentListNameColumn.getValue();
        lorlaRex.getMarkingScheme().getConfigurations().setStudentListNameColumn(value);
        studentListNameColumn.updateView(value);

        value = studentListEmailColumn.getValue();
        lorlaRex.getMarkingScheme().getConfigurations().setStudentListEmailColumn(value);
        studentListEmailColumn.updateView(value);

        value = studentListFirstStudentRow.getValue();
        lorlaRex.getMarkingScheme().getConfigurations().setStudentListFirstStudentRow(value);
        studentListFirstStudentRow.updateView(value);

        if (currentStudentInfo != null) {
            // An ID change asks for confirmation only when the old ID is non-empty and differs
            // from the field. If the user cancels, the old ID stays, but the name and email below
            // are still written. A new student's placeholder ID of "000000000" is non-empty, so
            // its first ID edit asks.
            if (!currentStudentInfo.getId().equals("") && !studentID.getValue().equals(currentStudentInfo.getId())) {
                if (FxDialogs.confirmDialog("Confirm ID change",
                        "Are you sure you want to change the student ID for:\n"
                                + "'" + studentName.getValue() + "'\n"
                                + "from " + currentStudentInfo.getId() + " to " + studentID.getValue())) {
                    currentStudentInfo.setId(studentID.getValue());
                }
            } else {
                currentStudentInfo.setId(studentID.getValue());
            }
            currentStudentInfo.setName(studentName.getValue());
            currentStudentInfo.setEmail(studentEmail.getValue());
        }

        // Redraws from the stored model, so every field shows what was actually kept, including an
        // ID the user declined to change.
        updateView(model);
        updatingModel = false;
    }

    /**
     * Reads the column settings, substituting the DEFAULT_ constants for null entries. It checks
     * that the configured file opens, and asks for a file if it does not, then reads the students
     * on the Swing thread.
     */
    private void loadStudents() {
        ConfigurationType config = lorlaRex.getMarkingScheme().getConfigurations();
        BigInteger idColumn = config.getStudentListIdColumn() == null ? DEFAULT_STUDENT_LIST_ID_COLUMN : config.getStudentListIdColumn();
        BigInteger nameColumn = config.getStudentListNameColumn() == null ? DEFAULT_STUDENT_LIST_NAME_COLUMN : config.getStudentListNameColumn();
        BigInteger emailColumn = config.getStudentListEmailColumn() == null ? DEFAULT_STUDENT_LIST_EMAIL_COLUMN : config.getStudentListEmailColumn();
        BigInteger firstStudentRow = config.getStudentListFirstStudentRow() == null ? DEFAULT_STUDENT_LIST_FIRST_STUDENT_ROW : config.getStudentListFirstStudentRow();

        String studentListName = lorlaRex.getMarkingScheme().getConfigurations().getStudentListName();
        String fileNameOnly = null;
        try {
            // Checks that the configured file exists as given.
            new FileInputStream(studentListName).close();
        } catch (FileNotFoundException fnf) {
            // Configured file isn't directly accessible - let the user
            // pick the file rather than silently failing.
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select FILE containing student details spreadsheet");
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("Excel or csv", "*.xlsx", "*.xls", "*.csv"));
            File chosen = fileChooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
            if (chosen == null) return;     // user cancelled
            // If the chosen entry is not a regular file, the configured name is left as it was and
            // loading goes on with it.
            if (chosen.isFile()) {
                studentListName = chosen.getAbsolutePath();
                fileNameOnly = chosen.getName();
            }
        } catch (IOException ioe) {
            return;     // unreadable for some other reason - bail quietly
        }
        // The lambda below needs effectively final copies of the two names.
        final String listName = studentListName;
        final String fileOnly = fileNameOnly;
        onEdt(() -> {
            StudentInputSheet sheet =
                    new StudentInputSheet(idColumn, nameColumn, emailColumn, firstStudentRow);
            spreadsheets.Utils.ProgressListener = true;   // triggers a dialog box if any progress messages generated
            // Files not ending in ".csv" must open as a workbook first. On failure the error is
            // shown, progress reporting is switched off and its message cleared, and no cohort is
            // created.
            if (!listName.endsWith(".csv") && !sheet.openStudentWorkbook(listName)) {
                Utils.MessagePanel.displayMessage(
                        "Can't open file " + listName + " as a Workbook (invalid format)");
                spreadsheets.Utils.ProgressListener = false;
                spreadsheets.Utils.clearProgressMessage();
                return;
            }
            // Only a file picked in the chooser replaces the configured name, and only its bare
            // name is stored, not the full path used for reading.
            if (fileOnly != null)  // only set updated name if new file has been found
                lorlaRex.getMarkingScheme().getConfigurations().setStudentListName(fileOnly);
            // A cohort is created with the placeholder year when none exists, so the readers below
            // have a students list to fill.
            if (lorlaRex.getMarkingScheme().getCohort() == null) {
                CohortType ct = (new ObjectFactory()).createCohortType();
                lorlaRex.getMarkingScheme().setCohort(ct);
                ct.setYear(YEAR_DEFAULT_VALUE);
            }
            int numRead;
            // The CSV reader returns -1 when the file has no valid student records. That value is
            // still printed in the "Loaded" message below.
            if (listName.endsWith(".csv")) {
                numRead = sheet.openStudentCSVfile(listName,
                        lorlaRex.getMarkingScheme().getCohort().getStudents(), null);
                if (numRead == -1)
                    spreadsheets.Utils.appendProgressMessage("No valid student records in file!");
            } else
                numRead = sheet.createStudentList(lorlaRex.getMarkingScheme().getCohort().getStudents());
            spreadsheets.Utils.appendProgressMessage("Loaded " + numRead + " students from: " + listName);
            Utils.MessagePanel.displayMessage(spreadsheets.Utils.getProgressMessage());
            spreadsheets.Utils.ProgressListener = false;
            spreadsheets.Utils.clearProgressMessage();
            // The file names are reset and every view is refreshed after the cohort changes. onEdt
            // then also refreshes this pane.
            lorlaRex.resetSpreadsheetFilenames();
            lorlaRex.updateView();
        });
    }

    /**
     * Lets the user pick an .mfax file on the FX thread, then hands its absolute path to the
     * overload. A cancel or a pick that is not a regular file does nothing.
     */
    public void loadMarkingScheme() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select marking scheme FILE");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("mfax", "*.mfax"));
        File chosen = fileChooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
        if (chosen == null || !chosen.isFile()) return;
        loadMarkingScheme(chosen.getAbsolutePath());
    }

    /**
     * Load the named marking scheme; when it can't be loaded the current scheme keeps its file.
     */
    public void loadMarkingScheme(String fileName) {
        // Remembers the current full file name, or null when none is set, before pointing lorlaRex
        // at the new file. If unmarshalling returns null the old name is restored and the current
        // scheme stays.
        onEdt(() -> {
            String oldFileName = lorlaRex.getFileNameOnly() == null ? null
                    : lorlaRex.getFilePathOnly() + lorlaRex.getFileNameOnly();
            lorlaRex.setMarkingSchemePathAndFileName(fileName);
            Markingscheme scheme = lorlaRex.unmarshalMarkingScheme(fileName, true);
            if (scheme != null) lorlaRex.setMarkingScheme(scheme);
            else lorlaRex.setMarkingSchemePathAndFileName(oldFileName);
            // Ensures a scheme always exists after a load, since updateView and the other views
            // read it without null checks.
            if (lorlaRex.getMarkingScheme() == null)
                lorlaRex.manufactureMarkingscheme();
            lorlaRex.resetSpreadsheetFilenames();
            lorlaRex.updateAllViews();
            notifySchemeChanged();
        });
    }

    /**
     * After confirmation in a 620-wide dialog, lets the user pick several .mfax files. Each
     * regular file that unmarshals is merged into the current scheme in the order chosen, and the
     * change report from each merge is kept for display.
     */
    public void mergeMarkingSchemes() {
        String msg = "This tool will allow multiple marking schemes (.mfax files) "
                + "to be combined with the current one. All data will be aggregated, so for example:\n\n"
                + "- Separate assessments for a cohort can be combined (e.g. different "
                + "markers/files for each assignment)\n\n"
                + "- Results from a split cohort can be combined for the same assessment "
                + "(e.g. distributed marking)\n\n"
                + "- All grade based and bespoke feedback will be aggregated\n\n"
                + "- Any differences such as additional tasks/grades/feedback items will "
                + "be combined as necessary\n\n"
                + "Any conflicts will be listed in the information area at the bottom of "
                + "the tool, and in these cases the existing (or earliest merged) item "
                + "will prevail (e.g. the same task has been assigned a differing mark, "
                + "or a student has been marked more than once for the same assignment "
                + "task).\n\n"
                + "The merged result will have the prefix 'merged' added when saved. "
                + "Change this in the 'filename' field on the overview tab of the tool.";
        if (!FxDialogs.confirmDialog("Merge marking scheme(s)", msg,
                getScene() == null ? null : getScene().getWindow(), 620)) return;
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select marking scheme FILE(s)");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("mfax", "*.mfax"));
        List<File> chosen = fileChooser.showOpenMultipleDialog(
                getScene() == null ? null : getScene().getWindow());
        if (chosen == null || chosen.isEmpty()) return;
        onEdt(() -> {
            StringBuilder changes = new StringBuilder();
            for (File file : chosen) {
                // Entries that are not regular files are skipped, and a file that fails to
                // unmarshal adds nothing to the report.
                if (!file.isFile()) continue;
                String fileName = file.getAbsolutePath();
                Markingscheme scheme = lorlaRex.unmarshalMarkingScheme(fileName, false);
                if (scheme != null)
                    changes.append(Utils.mergeSchemes(lorlaRex.getMarkingScheme(), scheme, fileName));
            }
            // The prefix is added once per merge run, even when no file merged. For example "ModA"
            // becomes "MERGED_ModA", and a second run gives "MERGED_MERGED_ModA".
            lorlaRex.getMarkingScheme().getOverview().setMarkingSchemeName(
                    "MERGED_" + lorlaRex.getMarkingScheme().getOverview().getMarkingSchemeName());
            lorlaRex.updateAllViews();
            notifySchemeChanged();
            // show the report after the refresh, which clears the message panel
            Platform.runLater(() -> onEdt(() -> Utils.MessagePanel.displayWarning(Utils.TextToHtml(changes.toString()))));
        });
    }

    /**
     * With a cohort this is a full save, with the year in the name, to the known destination.
     * Without one it shows a note on the Swing thread and saves as a template.
     */
    public void saveOrSaveAsTemplate() {
        if (lorlaRex.getMarkingScheme().getCohort() != null)
            saveMarkingScheme(false, false);
        else {
            javax.swing.SwingUtilities.invokeLater(() -> Utils.MessagePanel.displayMessage(
                    "No students loaded yet - saving as a template instead."));
            saveTemplateScheme();
        }
    }

    /**
     * Persist the in-memory marking scheme to disk, asking for a
     * destination folder when none is known yet or when
     * {@code chooseNewDestination} is set.
     */
    public void saveMarkingScheme(boolean plainFileName, boolean chooseNewDestination) {
        // Runs on the FX thread, because it may show a confirm dialog and a DirectoryChooser. The
        // file work then runs on the Swing thread. An empty or null scheme name stops the save
        // with an error message.
        String schemeName = lorlaRex.getMarkingScheme().getOverview().getMarkingSchemeName();
        if (schemeName == null || schemeName.isEmpty()) {
            onEdt(() -> Utils.MessagePanel.displayError(
                    "The marking scheme must be given a name before it can be saved !"));
            return;
        }
        // Saving with the placeholder year needs confirmation, because the year becomes part of
        // the file name.
        if (lorlaRex.getMarkingScheme().getCohort() != null
                && lorlaRex.getMarkingScheme().getCohort().getYear().equals(YEAR_DEFAULT_VALUE)) {
            if (!FxDialogs.confirmDialog("Default year warning",
                    "You are about to save the file using the default year name: "
                            + YEAR_DEFAULT_VALUE + "\n"
                            + "Please 'Cancel' and edit the year if you do not "
                            + "want this name.")) return;
        }
        File tempFile = null;
        // A folder is asked for when no file name is known yet or when the caller requests a new
        // destination. Cancelling the chooser stops the save.
        if (lorlaRex.getFileNameOnly() == null || chooseNewDestination) {
            tempFile = chooseDestinationFolder();
            if (tempFile == null) return;
        }
        final File destDir = tempFile;
        onEdt(() -> {
            // The path is first set to the chosen folder plus the scheme name, so that
            // getFilePathOnly below returns that folder.
            if (destDir != null) {
                lorlaRex.setMarkingSchemePathAndFileName(
                        destDir.getAbsolutePath() + File.separatorChar + schemeName);
                lorlaRex.resetSpreadsheetFilenames();
            }
            String ms = lorlaRex.getMarkingScheme().getOverview().getMarkingSchemeName();
            // Drops one trailing ".xml" or app extension, cutting at the last dot. For example
            // "a.b.xml" becomes "a.b".
            if (ms.endsWith(".xml") || ms.endsWith(LorlaRex.appFileExtension))
                ms = ms.substring(0, ms.lastIndexOf('.'));
            String fileName;
            // A plain name is the scheme name plus the extension. Otherwise "_" and the cohort
            // year are inserted before the extension, which needs a cohort to exist.
            if (plainFileName)
                fileName = ms + LorlaRex.appFileExtension;
            else
                fileName = ms + "_"
                        + lorlaRex.getMarkingScheme().getCohort().getYear()
                        + LorlaRex.appFileExtension;
            // The file is written into the folder of the current path with the name built above,
            // and the spreadsheet file names are reset to match before marshalling.
            lorlaRex.setMarkingSchemePathAndFileName(lorlaRex.getFilePathOnly() + fileName);
            lorlaRex.resetSpreadsheetFilenames();
            lorlaRex.marshalMarkingScheme();
            lorlaRex.updateView();
        });
    }

    /** Ask for the folder to save into; null when cancelled. */
    private File chooseDestinationFolder() {
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle("Select destination FOLDER");
        // Uses the scene's window as owner when the pane is shown, and no owner otherwise.
        return dirChooser.showDialog(getScene() == null ? null : getScene().getWindow());
    }

    /** Save a backup copy of the marking scheme. */
    public void saveBackupMarkingScheme() {
        onEdt(lorlaRex::marshalBackupMarkingScheme);
    }

    /**
     * With student data, and after confirmation and a folder choice, it removes the students on
     * the Swing thread and saves under a plain name. Without student data it saves straight away
     * under a plain name.
     */
    public void saveTemplateScheme() {
        if (hasStudentData()) {
            if (FxDialogs.confirmDialog("Create template",
                    "Do you wish to remove any student information\n"
                            + "and use this marking scheme as a template for a new cohort?\n\n"
                            + "The existing saved marking scheme will not be affected")) {
                // choose the folder first, so that Cancel leaves the scheme as it was
                File destDir = chooseDestinationFolder();
                if (destDir == null) return;
                onEdt(() -> {
                    createTemplate();
                    // Setting the path gives lorlaRex a known file name, so the saveMarkingScheme
                    // call that follows does not ask for a folder again.
                    lorlaRex.setMarkingSchemePathAndFileName(destDir.getAbsolutePath() + File.separatorChar
                            + lorlaRex.getMarkingScheme().getOverview().getMarkingSchemeName());
                    reenterFxThreadToSave(true, false);
                });
            }
        } else
            saveMarkingScheme(true, false);
    }

    /**
     * After {@link #createTemplate()} runs on the EDT, flip back to the FX
     * thread to trigger {@link #saveMarkingScheme}, which opens a
     * {@link javafx.stage.DirectoryChooser} if needed. The
     * DirectoryChooser can't be shown from a non-FX thread, including
     * SwingUtilities.invokeLater targets.
     */
    private void reenterFxThreadToSave(boolean plainFileName, boolean chooseNewDestination) {
        Platform.runLater(() -> saveMarkingScheme(plainFileName, chooseNewDestination));
    }

    /**
     * After confirmation it replaces the current scheme with a freshly made one on the Swing
     * thread, refreshes every view and tells the scheme-change listener.
     */
    public void newMarkingScheme() {
        if (FxDialogs.confirmDialog("Create new marking scheme",
                "Do you wish to abandon all unsaved data and create a new marking scheme?\n\n"
                        + "The existing saved marking scheme will not be affected"))
            onEdt(() -> {
                lorlaRex.manufactureMarkingscheme();
                lorlaRex.updateAllViews();
                Utils.MessagePanel.displayMessage(
                        "New marking scheme created. <br> Now in module information and create assessment details.");
                notifySchemeChanged();
            });
    }

    /**
     * Turns the scheme into a template. It clears the selection and the cohort, the results of
     * each task and assignment, and the student IDs on task feedback and on each grade's optional
     * feedback. Tasks, grades and feedback items stay.
     */
    private void createTemplate() {
        lorlaRex.setCurrentSelectedStudentIndex(-1);
        lorlaRex.getMarkingScheme().setCohort(null);
        for (AssignmentType at : lorlaRex.getMarkingScheme().getAssessment()) {
            for (TaskType tt : at.getTasks().getTaskItem()) {
                tt.getResults().clear();
                for (GradeType gt : tt.getMarks().getGradeItem())
                    for (FeedbackType ft : gt.getOptionalFeedback())
                        ft.getStudentId().clear();
                for (FeedbackType ft : tt.getTaskFeedback())
                    ft.getStudentId().clear();
            }
            at.getResults().clear();
        }
    }

    /**
     * Returns true as soon as it finds a non-empty cohort, a task with results, or task or grade
     * feedback that holds student IDs. Assignment-level results are not checked.
     */
    public boolean hasStudentData() {
        Markingscheme scheme = lorlaRex.getMarkingScheme();
        if (scheme.getCohort() != null && !scheme.getCohort().getStudents().isEmpty())
            return true;
        for (AssignmentType at : scheme.getAssessment()) {
            for (TaskType tt : at.getTasks().getTaskItem()) {
                if (!tt.getResults().isEmpty()) return true;
                for (FeedbackType ft : tt.getTaskFeedback())
                    if (!ft.getStudentId().isEmpty()) return true;
                for (GradeType gt : tt.getMarks().getGradeItem())
                    for (FeedbackType ft : gt.getOptionalFeedback())
                        if (!ft.getStudentId().isEmpty()) return true;
            }
        }
        return false;
    }

    /**
     * Re-entry guard for updateModel, raised at its start and lowered at its end.
     */
    private boolean updatingModel;

    private void doQuit() {
        // Quitting, with any confirmation, is left to MarkingFxApp, which receives this pane as
        // well as lorlaRex.
        MarkingFxApp.confirmAndQuit(lorlaRex, this);
    }

    @Override
    public void add(int selectedIndex) {
        List<StudentType> st = lorlaRex.getMarkingScheme().getCohort().getStudents();
        currentStudentInfo = new ObjectFactory().createStudentType();
        currentStudentInfo.setId("000000000");
        currentStudentInfo.setName("Enter name");
        currentStudentInfo.setEmail("Enter email");
        st.add(currentStudentInfo);
        // The list is redrawn before the selection is set, so the new last index exists in it.
        updateView(model);
        studentList.setSelectedIndex(st.size() - 1);
        lorlaRex.setCurrentSelectedStudentIndex(st.size() - 1);
    }

    @Override
    public void delete(int selectedIndex) {
        List<StudentType> st = lorlaRex.getMarkingScheme().getCohort().getStudents();
        String question = "About to remove student from module:\n\n\'"
                + st.get(selectedIndex).getName() + "'\n"
                + "(Existing marks will be recovered if student ID is re-entered\n but no new marks can be added)\n\n"
                + "Are you sure?";
        if (FxDialogs.confirmDialog("Remove student", question)) {
            st.remove(selectedIndex);
            studentList.setSelectedIndex(Math.max(selectedIndex - 1, 0));
            lorlaRex.setCurrentSelectedStudentIndex(Math.max(selectedIndex - 1, 0));
            updateView(model);
        }
    }

    @Override
    public void copy(int selectedIndex) {
        // Not supported for students
    }

    @Override
    public void moveDown(int selectedIndex) {
        List<StudentType> st = lorlaRex.getMarkingScheme().getCohort().getStudents();
        if (selectedIndex < st.size() - 1) {
            StudentType tt = st.get(selectedIndex);
            st.set(selectedIndex, st.get(selectedIndex + 1));
            st.set(selectedIndex + 1, tt);
            updateView(model);
            studentList.setSelectedIndex(selectedIndex + 1);
            lorlaRex.setCurrentSelectedStudentIndex(selectedIndex + 1);
        }
    }

    @Override
    public void moveUp(int selectedIndex) {
        List<StudentType> st = lorlaRex.getMarkingScheme().getCohort().getStudents();
        if (selectedIndex > 0) {
            StudentType tt = st.get(selectedIndex);
            st.set(selectedIndex, st.get(selectedIndex - 1));
            st.set(selectedIndex - 1, tt);
            updateView(model);
            studentList.setSelectedIndex(selectedIndex - 1);
            lorlaRex.setCurrentSelectedStudentIndex(selectedIndex - 1);
        }
    }

    /** Listener notified after scheme mutations that need the tree to refresh. */
    private Runnable onSchemeChanged;
    /**
     * Replaces any earlier callback, so there is only one listener at a time.
     */
    public void setOnSchemeChanged(Runnable callback) { this.onSchemeChanged = callback; }
    private void notifySchemeChanged() {
        // The callback is always posted to the FX thread, because the callers here run on the
        // Swing thread. Nothing happens when no callback is set.
        if (onSchemeChanged != null) Platform.runLater(onSchemeChanged);
    }
}
