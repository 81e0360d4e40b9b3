/*
 * Builds a tab that edits a marking scheme's spreadsheet layout settings and passmark, and runs
 * two spreadsheet jobs: generating the marking workbook, and appending a reordered marks entry
 * sheet built from a csv report. An edit in any property view calls updateModel, which caps the
 * values and writes them into the ConfigurationType that updateView last supplied; nothing is
 * written before that first updateView. Saving first checks the scheme, then runs
 * ModuleSheetGenerator on a background thread while a JavaFX Task polls the shared progress text
 * and passes it to the Swing message panel. The marks entry job reads the generated workbook,
 * generating it first when it is missing, and writes a copy with a _MARKSENTRY suffix. Messages
 * reach the Swing event thread through onEdt.
 */
package lorlaRex.fx.configs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;
import lorlaRex.configs.ModuleSheetGenerator;
import lorlaRex.fx.FxBigDecimalPropertyView;
import lorlaRex.fx.FxBigIntegerPropertyView;
import lorlaRex.fx.FxDialogs;
import lorlaRex.fx.FxStringPropertyView;
import lorlaRex.fx.svg.FxSvgIcons;
import lorlaRex.utils.Utils;

import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import spreadsheets.CellStyles;
import spreadsheets.OrderedSummarySheet;

import uk.ac.vellemex.users.nns.marking.ConfigurationType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;

/**
 * Being a VBox, the controller is itself the tab body, and its children are stacked in the order
 * they are added at the end of the constructor.
 */
public class FxConfigurationTypeViewController extends VBox implements LorlaRexTabable {

	/**
	 * Defaults shown before a model is loaded; widths are in characters, as the layout tooltip
	 * states, while the row height is in points and magnification is in percent.
	 */
	public static final BigInteger DEFAULT_FEEDBACK_WIDTH 			   = new BigInteger("30");
	public static final BigInteger DEFAULT_INDIVIDUAL_COMMENTS_WIDTH   = new BigInteger("35");
	public static final BigInteger DEFAULT_MARKS_COLUMNS_WIDTH 		   = new BigInteger("7");
	public static final BigInteger DEFAULT_STUDENT_ID_WIDTH 		   = new BigInteger("15");
	public static final BigInteger DEFAULT_GRADE_DESCRIPTION_ROW_HEIGHT= new BigInteger("40");
	public static final BigInteger DEFAULT_SHEET_MAGNIFICATION 		   = new BigInteger("125");
	public static final BigDecimal DEFAULT_PASSMARK 				   = new BigDecimal("40");

	/**
	 * Upper bounds applied by updateModel; there is no lower bound, so a column width of 500
	 * becomes 100 while values below the bound pass through unchanged.
	 */
	private static final BigInteger MAXCOLUMNWIDTH        = new BigInteger("100");
	private static final BigInteger MAXGRADEROWHEIGHT     = new BigInteger("200");
	private static final BigInteger MAXMAGNIFICATION      = new BigInteger("400");
	/**
	 * Report name shown in labels and in the chooser title, and appended to the scheme's folder by
	 * updateLocalModel to form the default csv path.
	 */
	private static final String ORDERED_REPORT_NAME = "STR00009";

	/**
	 * Set only by updateView; while it is null, updateModel does nothing, so edits made before the
	 * first load are not stored.
	 */
	private ConfigurationType model;
	private final FxBigIntegerPropertyView feedbackDefaultWidth;
	private final FxBigIntegerPropertyView individualCommentsDefaultWidth;
	private final FxBigIntegerPropertyView marksColumnsDefaultWidth;
	private final FxBigIntegerPropertyView studentIdDefaultWidth;
	private final FxBigIntegerPropertyView gradeDescriptionRowHeightInPoints;
	private final FxBigIntegerPropertyView sheetMagnification;
	private final FxBigDecimalPropertyView passmark;
	private final Button saveSpreadsheetButton;
	private final FxStringPropertyView marksEntryFileName;
	/**
	 * Path of the csv order report; it is held here rather than in the model, and it is reset when
	 * a different scheme is seen.
	 */
	private String modelOrderCsvFileName = "";
	/**
	 * Recomputed from the folder and the scheme name each time a spreadsheet job starts.
	 */
	private String modelSpreadsheetFileName = "";
	private final LorlaRex gui;
	/**
	 * Compared by reference in refreshForCurrentScheme to detect that another scheme object has
	 * been loaded.
	 */
	private Markingscheme lastSeenScheme;
	/**
	 * Together with spreadsheetGenerationRunning, this decides whether the save button is enabled.
	 */
	private boolean cohortAvailable;
	private boolean spreadsheetGenerationRunning;

	public FxConfigurationTypeViewController(LorlaRex gui) {
		this.gui = gui;
		this.getStyleClass().addAll("spreadsheet-tab", "field-column-loose", "tab-body");

		Label markingSpreadsheet = sectionHeader("Create a marking spreadsheet workbook");

		// Every property view is given updateModel as its callback, so editing any one field
		// writes all of them back into the model and caps them again.
		feedbackDefaultWidth = new FxBigIntegerPropertyView("Feedback column width: ",
				DEFAULT_FEEDBACK_WIDTH, this::updateModel);
		individualCommentsDefaultWidth = new FxBigIntegerPropertyView(
				"Individual comments column width: ", DEFAULT_INDIVIDUAL_COMMENTS_WIDTH, this::updateModel);
		marksColumnsDefaultWidth = new FxBigIntegerPropertyView("Marks columns width: ",
				DEFAULT_MARKS_COLUMNS_WIDTH, this::updateModel);
		studentIdDefaultWidth = new FxBigIntegerPropertyView("Student ID column width: ",
				DEFAULT_STUDENT_ID_WIDTH, this::updateModel);
		gradeDescriptionRowHeightInPoints = new FxBigIntegerPropertyView(
				"Grade description height (pts): ", DEFAULT_GRADE_DESCRIPTION_ROW_HEIGHT, this::updateModel);
		sheetMagnification = new FxBigIntegerPropertyView("Default sheet magnification (%): ",
				DEFAULT_SHEET_MAGNIFICATION, this::updateModel);

		VBox layoutConfigs = new VBox(feedbackDefaultWidth, individualCommentsDefaultWidth,
				marksColumnsDefaultWidth, studentIdDefaultWidth, gradeDescriptionRowHeightInPoints,
				sheetMagnification);
		layoutConfigs.getStyleClass().addAll("student-input-configs", "field-column-tight");
		Tooltip.install(layoutConfigs, new Tooltip(
				"Layout parameters for the spreadsheet.\n\n"
						+ "Dimensions are in characters unless\n"
						+ "otherwise specified.\n\n"
						+ "All spreadsheet dimensions are based on\n"
						+ "these values or derived from the data.\n\n"
						+ "Cells with wrapped text require width\n"
						+ "specification and cannot be derived from data."));

		passmark = new FxBigDecimalPropertyView("Passmark: ",
				DEFAULT_PASSMARK, this::updateModel);
		passmark.setToolTipText(
				"The spreadsheet will include fail code\nflag prompts set at the passmark threashold.");

		saveSpreadsheetButton = new Button("Create marking spreadsheet");
		saveSpreadsheetButton.setTooltip(new Tooltip(
				"An Excel spreadsheet will be created in the same folder\n"
						+ "as the marking scheme file, named after the marking\n"
						+ "scheme and cohort year. It includes all entered grades,\n"
						+ "derived marks and grade feedback. Remaining grades can\n"
						+ "be selected on the spreadsheet.\n\n"
						+ "Reusable feedback is not included on the spreadsheet."));
		saveSpreadsheetButton.setGraphic(FxSvgIcons.icon("save"));
		saveSpreadsheetButton.getStyleClass().add("icon-button");
		saveSpreadsheetButton.setOnAction(event -> onSaveSpreadsheet());

		Label appendOrderedListSection = sectionHeader(
				"Append 'marks input form' to existing spreadsheet to reorder students and create checksums");

		marksEntryFileName = new FxStringPropertyView("Marks entry report "
				+ ORDERED_REPORT_NAME + ": ", "", this::updateModel);
		marksEntryFileName.setToolTipText(
				"The filename and folder of the marks\nentry (order) form.\n\n"
						+ "This is obtained from the student records\n"
						+ "system as a csv report file.");

		Button findOrderedListFile = new Button("Find " + ORDERED_REPORT_NAME + " report file");
		findOrderedListFile.setTooltip(new Tooltip(
				"Use a file browser to locate a completed marking spreadsheet."));
		findOrderedListFile.setGraphic(FxSvgIcons.icon("open"));
		findOrderedListFile.getStyleClass().add("icon-button");
		findOrderedListFile.setOnAction(event -> onFindMarksEntryFile());

		Button createOrderedSummary = new Button("Create marks entry spreadsheet");
		createOrderedSummary.setTooltip(new Tooltip(
				"The Excel marking worksheet created above\n"
						+ "will have an additional worksheet added that\n"
						+ "transfers results from the 'summary' page to\n"
						+ "a new page based on the order specified\n"
						+ "on the input form.\n\n"
						+ "The student id must be in the first column\n"
						+ "of the summary sheet. All other columns\n"
						+ "are copied"));
		createOrderedSummary.setGraphic(FxSvgIcons.icon("save"));
		createOrderedSummary.getStyleClass().add("icon-button");
		createOrderedSummary.setOnAction(event -> onUpdateSpreadsheetSummary());

		HBox marksEntryRow = new HBox(marksEntryFileName, findOrderedListFile);
		marksEntryRow.getStyleClass().add("field-row");
		// Lets the filename field take the spare width of the row, while the browse button keeps
		// its preferred width.
		HBox.setHgrow(marksEntryFileName, Priority.ALWAYS);

		this.getChildren().addAll(markingSpreadsheet, layoutConfigs, passmark, saveSpreadsheetButton,
				appendOrderedListSection, marksEntryRow, createOrderedSummary);
	}

	private Label sectionHeader(String text) {
		Label header = new Label(text);
		header.getStyleClass().add("section-header");
		header.setMaxWidth(Double.MAX_VALUE);
		header.setAlignment(Pos.CENTER);
		return header;
	}

	/**
	 * Swing's invokeLater queues the work on the Swing event thread and returns at once, so the
	 * message panel is updated there and not on the JavaFX thread.
	 */
	private void onEdt(Runnable runnable) {
		javax.swing.SwingUtilities.invokeLater(runnable);
	}

	/**
	 * Loads a model into the fields without capping the values. The csv field shows the locally
	 * held path, and the cohort check here is what enables or disables the save button.
	 */
	public void updateView(ConfigurationType model) {
		this.model = model;
		feedbackDefaultWidth.updateView(this.model.getFeedbackDefaultWidth());
		individualCommentsDefaultWidth
				.updateView(this.model.getIndividualCommentsDefaultWidth());
		marksColumnsDefaultWidth.updateView(this.model.getMarksColumnsDefaultWidth());
		studentIdDefaultWidth.updateView(this.model.getStudentIdDefaultWidth());
		gradeDescriptionRowHeightInPoints
				.updateView(this.model.getGradeDescriptionRowHeightInPoints());
		sheetMagnification.updateView(this.model.getSheetMagnification());
		passmark.updateView(this.model.getPassmark());
		marksEntryFileName.updateView(modelOrderCsvFileName);
		cohortAvailable = gui.getMarkingScheme().getCohort() != null;
		refreshSaveSpreadsheetButtonState();
	}

	@Override
	public void updateModel() {
		if (model == null)
			return;
		// min keeps the smaller value, so 150 becomes 100 and 30 stays 30; writing the value back
		// to the view shows the user the capped number.
		BigInteger updatedFeedbackDefaultWidth = feedbackDefaultWidth.getValue()
				.min(MAXCOLUMNWIDTH);
		model.setFeedbackDefaultWidth(updatedFeedbackDefaultWidth);
		feedbackDefaultWidth.updateView(updatedFeedbackDefaultWidth);

		BigInteger updatedIndividualCommentsDefaultWidth = individualCommentsDefaultWidth.getValue()
				.min(MAXCOLUMNWIDTH);
		model.setIndividualCommentsDefaultWidth(updatedIndividualCommentsDefaultWidth);
		individualCommentsDefaultWidth.updateView(updatedIndividualCommentsDefaultWidth);

		BigInteger updatedMarksColumnsDefaultWidth = marksColumnsDefaultWidth.getValue()
				.min(MAXCOLUMNWIDTH);
		model.setMarksColumnsDefaultWidth(updatedMarksColumnsDefaultWidth);
		marksColumnsDefaultWidth.updateView(updatedMarksColumnsDefaultWidth);

		BigInteger updatedStudentIdDefaultWidth = studentIdDefaultWidth.getValue()
				.min(MAXCOLUMNWIDTH);
		model.setStudentIdDefaultWidth(updatedStudentIdDefaultWidth);
		studentIdDefaultWidth.updateView(updatedStudentIdDefaultWidth);

		BigInteger updatedGradeDescriptionRowHeightInPoints = gradeDescriptionRowHeightInPoints
				.getValue().min(MAXGRADEROWHEIGHT);
		model.setGradeDescriptionRowHeightInPoints(updatedGradeDescriptionRowHeightInPoints);
		gradeDescriptionRowHeightInPoints
				.updateView(updatedGradeDescriptionRowHeightInPoints);

		BigInteger updatedSheetMagnification = sheetMagnification.getValue().min(MAXMAGNIFICATION);
		model.setSheetMagnification(updatedSheetMagnification);
		sheetMagnification.updateView(updatedSheetMagnification);

		// The passmark is stored as entered, with no bound.
		BigDecimal updatedPassmark = passmark.getValue();
		model.setPassmark(updatedPassmark);
		passmark.updateView(updatedPassmark);
		modelOrderCsvFileName = marksEntryFileName.getValue();
		// The check compares the lower-cased name with the extension, so with the default
		// extension 'list.CSV' is kept as it is while 'list' becomes 'list.csv'.
		String csvExt = Utils.getProperty("_FILE_EXTENSION_CSV", ".csv");
		if (!modelOrderCsvFileName.toLowerCase().endsWith(csvExt)) {
			modelOrderCsvFileName = modelOrderCsvFileName + csvExt;
			marksEntryFileName.updateView(modelOrderCsvFileName);
		}
	}

	/**
	 * Points the csv path at the report name inside the scheme's folder. The two strings are
	 * joined with no separator added, and the extension is added by the next updateModel.
	 */
	public void updateLocalModel() {
		modelOrderCsvFileName = getSpreadsheetPath() + ORDERED_REPORT_NAME;
	}

	public void resetSpreadsheetFilenames() {
		modelOrderCsvFileName = "";
		marksEntryFileName.updateView(modelOrderCsvFileName);
	}

	/**
	 * Only a change of scheme object clears and rebuilds the csv path, so a path the user picked
	 * survives repeated refreshes of the same scheme.
	 */
	public void refreshForCurrentScheme() {
		Markingscheme currentScheme = gui.getMarkingScheme();
		if (currentScheme != lastSeenScheme) {
			lastSeenScheme = currentScheme;
			resetSpreadsheetFilenames();
			updateLocalModel();
		}
	}

	/**
	 * Writes the fields into the model first so that generation uses the values on screen; null
	 * means nothing runs after success.
	 */
	private void onSaveSpreadsheet() {
		updateModel();
		saveSpreadsheet(null);
	}

	private void onUpdateSpreadsheetSummary() {
		updateModel();
		// false lets a missing workbook be generated once before the summary is appended.
		addOrderedSummarySpreadsheet(false);
	}

	/**
	 * Runs gui.cleanOptions on the Swing event thread and blocks until it finishes. The
	 * one-element array carries the result out of the lambda, and an interrupt or an exception
	 * thrown inside counts as invalid.
	 */
	private boolean cleanOptionsOnEdt() {
		final boolean[] valid = new boolean[] {true};
		try {
			javax.swing.SwingUtilities.invokeAndWait(() -> valid[0] = gui.cleanOptions());
		} catch (InterruptedException | java.lang.reflect.InvocationTargetException e) {
			valid[0] = false;
		}
		return valid[0];
	}

	private void refreshSaveSpreadsheetButtonState() {
		// Disabled while no cohort is loaded or while a generation task is running, which stops a
		// second run from starting on top of the first.
		saveSpreadsheetButton.setDisable(!cohortAvailable || spreadsheetGenerationRunning);
	}

	private void saveSpreadsheet(Runnable afterSuccess) {
		// Computed before the checks so that addOrderedSummarySpreadsheet, which recomputes the
		// same name, looks for the file name this run is given.
		modelSpreadsheetFileName = getSpreadsheetPath() + getSpreadsheetFilename();
		// Each early return below skips afterSuccess, so a chained marks entry job stops after the
		// error message.
		if (gui.getMarkingScheme().getAssessment().size() == 0) {
			onEdt(() -> Utils.MessagePanel
					.displayError("Cannot create marking spreadsheet if there are no assessments"));
			return;
		}
		if (gui.getMarkingScheme().getCohort() == null) {
			onEdt(() -> Utils.MessagePanel
					.displayError("Cannot create marking spreadsheet if there are no students"));
			return;
		}
		if (!cleanOptionsOnEdt()) {
			FxDialogs.messageDialog("There were problems generating the spreadsheet\n"
					+ "See message area for details");
			onEdt(() -> Utils.MessagePanel.displayMessage(
					"Spreadsheet NOT generated. Please fix the problems and try again"));
			return;
		}
		// A name that still contains the placeholder year triggers a confirmation; cancelling
		// returns before any generator is built.
		if (modelSpreadsheetFileName.contains("20??-20??")) {
			if (!FxDialogs.confirmDialog("Default year warning",
					"You are about to save the spreadsheet using the default year name: 20??-20??\n"
							+ "Please 'Cancel' and edit the year on the module tab if you do not want this name.")) {
				return;
			}
		}
		// Workbook setup runs on the calling thread; only generate runs in the background.
		final ModuleSheetGenerator mg = new ModuleSheetGenerator(Utils.MessagePanel);
		mg.setUpWorkbook(gui.getMarkingScheme().getCohort().getStudents(), gui.getMarkingScheme(),
				modelSpreadsheetFileName);
		// Clears the shared progress buffer and turns on progress capture, so text written by
		// generate can be polled below.
		spreadsheets.Utils.ProgressListener = true;
		spreadsheets.Utils.clearProgressMessage();
		spreadsheets.Utils.appendProgressMessage("Starting spreadsheet generation");
		final Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws InterruptedException {
				// generate runs on its own daemon thread so the task thread is free to poll;
				// daemon threads do not keep the JVM alive at exit.
				Thread generator = new Thread(mg::generate, "spreadsheet-generator");
				generator.setDaemon(true);
				generator.start();
				// The progress text grows as generation goes on, and it is sent only when its
				// length has increased. A text of 40 characters seen twice in a row is therefore
				// sent once, not every 200 ms.
				int lastLength = 0;
				while (generator.isAlive()) {
					String progress = spreadsheets.Utils.getProgressMessage();
					if (progress != null && progress.length() > lastLength) {
						updateMessage(progress);
						lastLength = progress.length();
					}
					Thread.sleep(200);
				}
				// The loop has ended, so the thread has finished and join returns; the final text
				// is sent once more if it grew since the last poll.
				generator.join();
				String progress = spreadsheets.Utils.getProgressMessage();
				if (progress != null && progress.length() > lastLength) {
					updateMessage(progress);
				}
				return null;
			}
		};
		// updateMessage delivers changes on the JavaFX thread, and this listener then hands each
		// non-empty message to the Swing thread.
		task.messageProperty().addListener((obs, oldMessage, newMessage) -> {
			if (newMessage != null && !newMessage.isEmpty()) {
				onEdt(() -> Utils.MessagePanel.displayMessage(newMessage));
			}
		});
		// The flag is set before the task starts and cleared in both completion handlers, which
		// JavaFX runs on its application thread.
		spreadsheetGenerationRunning = true;
		refreshSaveSpreadsheetButtonState();
		task.setOnSucceeded(event -> {
			spreadsheetGenerationRunning = false;
			refreshSaveSpreadsheetButtonState();
			// afterSuccess runs only when call returned normally.
			if (afterSuccess != null) {
				afterSuccess.run();
			}
		});
		task.setOnFailed(event -> {
			spreadsheetGenerationRunning = false;
			refreshSaveSpreadsheetButtonState();
			onEdt(() -> Utils.MessagePanel.displayError(
					"Spreadsheet generation failed: " + task.getException()));
		});
		// A Task is a Runnable, so it runs on a plain daemon thread rather than in an executor.
		Thread taskThread = new Thread(task, "spreadsheet-generation-task");
		taskThread.setDaemon(true);
		taskThread.start();
	}

	/**
	 * alreadySaved is true only on the retry made after generation, which keeps a file that is
	 * still missing from causing endless regeneration.
	 */
	private void addOrderedSummarySpreadsheet(boolean alreadySaved) {
		spreadsheets.Utils.clearProgressMessage();
		modelSpreadsheetFileName = getSpreadsheetPath() + getSpreadsheetFilename();
		FileInputStream xlsxfile;
		BufferedReader csvfile;
		XSSFWorkbook workbook;
		FileOutputStream outFile;
		try {
			xlsxfile = new FileInputStream(modelSpreadsheetFileName);
		} catch (FileNotFoundException e1) {
			if (alreadySaved) {
				onEdt(() -> Utils.MessagePanel.displayError(
						"Marking spreadsheet was generated but still can't be found at: "
								+ modelSpreadsheetFileName));
				return;
			} else {
				onEdt(() -> Utils.MessagePanel
						.displayMessage("Marking spreadsheet not found ("
								+ modelSpreadsheetFileName + ") - generating it first..."));
				// Generation is asynchronous, so this returns at once; the retry runs from the
				// success handler with alreadySaved set to true.
				saveSpreadsheet(() -> addOrderedSummarySpreadsheet(true));
				return;
			}
		}
		try {
			// A workbook in another format fails the cast with a ClassCastException, which is
			// handled by the general catch below.
			workbook = (XSSFWorkbook) WorkbookFactory.create(xlsxfile);
		} catch (IOException e) {
			onEdt(() -> Utils.MessagePanel.displayError(
					"Cannot read workbook '" + modelSpreadsheetFileName + "'"));
			return;
		} catch (Exception e) {
			onEdt(() -> Utils.MessagePanel.displayError(
					"Invalid workbook format? '" + modelSpreadsheetFileName + "'"));
			return;
		} finally {
			try {
				xlsxfile.close();	// the workbook is read into memory
			} catch (IOException e) {
				// noop
			}
		}

		// The lookup needs a sheet named exactly Summary; without one, nothing is written.
		XSSFSheet summarySheet = workbook.getSheet("Summary");
		if (summarySheet == null) {
			onEdt(() -> Utils.MessagePanel.displayError(
					"Can't find summary sheet in workbook. " + "<br>Is there a sheet entitled "
							+ "Summary ?"));
			return;
		}
		CellStyles styles = new CellStyles(workbook);
		Utils.addStyleProperties(styles);

		// The passmark is read from the scheme's configurations and passed as a double.
		OrderedSummarySheet orderedSummary = new OrderedSummarySheet(workbook, summarySheet, styles,
				gui.getMarkingScheme().getConfigurations().getPassmark().doubleValue());
		try {
			// When the stored csv path cannot be opened, the user is asked to choose the file;
			// closing the chooser ends the job without a further message.
			csvfile = new BufferedReader(new FileReader(modelOrderCsvFileName));
		} catch (FileNotFoundException e) {
			onEdt(() -> Utils.MessagePanel
					.displayWarning("Can't open csv file called" + modelOrderCsvFileName
							+ ".<br>Please locate the ordered student list file"));
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(
					"Select .csv FILE containing the ordered student list (from report "
							+ ORDERED_REPORT_NAME + ")");
			fileChooser.getExtensionFilters()
					.add(new FileChooser.ExtensionFilter("csv", "*.csv"));
			Window window = getWindow();
			File chosenFile = fileChooser.showOpenDialog(window);
			if (chosenFile == null || !chosenFile.isFile()) {
				return;
			}
			modelOrderCsvFileName = chosenFile.getAbsolutePath();
			// updateView copies the chosen path into the csv field.
			updateView(model);
			try {
				csvfile = new BufferedReader(new FileReader(modelOrderCsvFileName));
			} catch (FileNotFoundException e2) {
				onEdt(() -> Utils.MessagePanel
						.displayError("Cannot open/read student order file (from report ???)"
								+ modelOrderCsvFileName));
				return;
			}
		}

		// Progress capture is turned on so that messages from addStudents build up; the collected
		// text is shown with the success message.
		spreadsheets.Utils.ProgressListener = true;
		if (!orderedSummary.addStudents(csvfile)) {
			onEdt(() -> Utils.MessagePanel.displayError(
					"Marks Entry sheet genreation failed.\n" + "Specified marking sheet ('"
							+ modelSpreadsheetFileName + "') \n"
							+ spreadsheets.Utils.currentMessage));
			return;
		}
		spreadsheets.Utils.ProgressListener = false;
		String result = spreadsheets.Utils.getProgressMessage();

		String baseFileName = modelSpreadsheetFileName;
		// Strips the extension only when the last dot comes after index 1, so 'dir/Scheme_Y1.xlsx'
		// becomes 'dir/Scheme_Y1_MARKSENTRY.xlsx', and the marking workbook itself is not
		// overwritten.
		if (baseFileName.lastIndexOf('.') > 1) {
			baseFileName = baseFileName.substring(0, baseFileName.lastIndexOf('.'));
		}
		String saveFileName = baseFileName + "_MARKSENTRY" + Utils.getProperty("_FILE_EXTENSION_EXCEL", ".xlsx");
		try {
			outFile = new FileOutputStream(saveFileName);
		} catch (FileNotFoundException e) {
			onEdt(() -> Utils.MessagePanel.displayError(
					"Can't open summary spreadsheet for writing: " + saveFileName));
			return;
		}
		try {
			// Asks the spreadsheet application to recalculate all formulas when the saved file is
			// next opened.
			workbook.setForceFormulaRecalculation(true);
			workbook.write(outFile);
			outFile.close();
			onEdt(() -> Utils.MessagePanel.displayMessage(
					result + "<br><b>SUCCESS. Spreadsheet saved as: " + saveFileName + "</b>"));
		} catch (IOException e) {
			try {
				// The stream is closed on failure too, so the output file handle is released.
				outFile.close();
			} catch (IOException e2) {
				// noop
			}
			onEdt(() -> Utils.MessagePanel.displayError(
					"Unable to write spreadsheet file: " + saveFileName
							+ " (file permissions?)"));
		}
	}

	private Window getWindow() {
		// Null before the tab is placed in a scene; FileChooser then opens without an owner
		// window.
		return getScene() == null ? null : getScene().getWindow();
	}

	/**
	 * Stores the chosen csv path, then opens the file once only to report it if it cannot be read;
	 * its contents are not read here.
	 */
	private void onFindMarksEntryFile() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Locate marks entry order csv FILE");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("csv", "*.csv"));
		Window window = getWindow();
		File chosenFile = fileChooser.showOpenDialog(window);
		if (chosenFile == null || !chosenFile.isFile()) {
			return;
		}
		modelOrderCsvFileName = chosenFile.getAbsolutePath();
		marksEntryFileName.updateView(modelOrderCsvFileName);
		updateView(model);
		try (FileInputStream inputFile = new FileInputStream(modelOrderCsvFileName);) {
			// readable: kept as the marks entry report, not as the scheme's file
		} catch (FileNotFoundException e1) {
			onEdt(() -> Utils.MessagePanel
					.displayError("Can't open file for reading: " + modelOrderCsvFileName));
			return;
		} catch (IOException ex) {
			// Uninteresting - file was opened already
		}
	}

	/**
	 * Returns the scheme's folder, or an empty string when none is known, in which case names
	 * resolve against the working directory.
	 */
	private String getSpreadsheetPath() {
		String p = "";
		if (gui.getFilePathOnly() != null)
			p = gui.getFilePathOnly();
		return p;
	}

	/**
	 * Builds the workbook name from the scheme name and cohort year: 'Scheme.xml' with year 'Y1'
	 * gives 'Scheme_Y1.xlsx'. With no cohort the note text is appended instead, and
	 * getSpreadsheetFileExtension then adds '.xlsx'.
	 */
	private String getSpreadsheetFilename() {
		String n = gui.getMarkingScheme().getOverview().getMarkingSchemeName();
		if (n.lastIndexOf('.') > 1) {
			n = n.substring(0, n.lastIndexOf('.'));
		}
		if (gui.getMarkingScheme().getCohort() != null) {
			n = n + "_" + gui.getMarkingScheme().getCohort().getYear()
					+ Utils.getProperty("_FILE_EXTENSION_EXCEL", ".xlsx");
		} else {
			n = n + " (student list required to generate spreadsheet)";
		}
		return getSpreadsheetFileExtension(n);
	}

	/**
	 * Replaces the last extension with '.xlsx' whatever the configured Excel extension is, so
	 * 'Scheme_Y1.xlsx' comes back unchanged and a name with no dot after index 1 just gains
	 * '.xlsx'.
	 */
	private String getSpreadsheetFileExtension(String n) {
		if (n.lastIndexOf('.') > 1) {
			n = n.substring(0, n.lastIndexOf('.'));
		}
		n += ".xlsx";
		return n;
	}
}
