/*
 * Imports a Blackboard Grade Center csv file, lets the user map each assessment of the current
 * marking scheme to one of its columns, and writes the marks and HTML feedback back out as a csv
 * file. Import parses the text, builds a GradecenterData and a list of column names, and then
 * rebuilds the mapping rows, preselecting the most similar column for each assessment. The
 * combo-box cells store column positions, not names, and the columnChoices and columnPositions
 * lists are kept in step by a listener. Export matches each Grade Center row to a cohort student
 * once, then fills the mapped columns for each ticked assessment and saves every column.
 */
package lorlaRex.fx.gradecenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import javax.swing.SwingUtilities;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;
import lorlaRex.feedback.FeedbackGradeCalculations;
import lorlaRex.fx.feedback.FxFeedbackViewer;
import lorlaRex.fx.svg.FxSvgIcons;
import lorlaRex.gradecenter.AssignmentMappingTableModelRow;
import lorlaRex.gradecenter.GradecenterColumn;
import lorlaRex.gradecenter.GradecenterData;
import lorlaRex.gradecenter.TriGrams;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.ResultType;
import uk.ac.vellemex.users.nns.marking.StudentType;
import uk.ac.vellemex.users.nns.marking.TaskType;

/**
 * JavaFX BlackBoard tab.
 *
 * <p>Imports a Grade Center download (csv), maps each assessment of the
 * marking scheme onto a Grade Center column (and optionally a feedback and a
 * feedback-format column), fills in the students' marks and HTML feedback and
 * exports the result as a csv file for upload. The mapping is not part of the
 * marking scheme.
 */
public class FxGradecenterTypeViewController extends VBox implements LorlaRexTabable {

	/**
	 * Both header names are looked up by columnIndex, trimmed and ignoring case, so " student id"
	 * in the file still matches.
	 */
	private static final String STUDENT_ID_COLUMN = "Student ID";
	private static final String USERNAME_COLUMN = "Username";
	/**
	 * Written into an assessment's feedback format column for each student row that receives a
	 * mark.
	 */
	private static final String FEEDBACK_FORMAT = "HTML";
	private static final String NO_COLUMN = "(none)";

	private final LorlaRex gui;
	private final FxFeedbackViewer feedbackViewer;
	private final TableView<AssignmentMappingTableModelRow> mappingTable;
	/**
	 * Index 0 is always NO_COLUMN, and index n holds the name of column n-1 of the imported data,
	 * so positions and choice indexes differ by one throughout this class.
	 */
	private final ObservableList<String> columnChoices = FXCollections.observableArrayList(NO_COLUMN);
	/**
	 * Holds the combo-box items, one position for each entry of columnChoices, starting with -1
	 * for NO_COLUMN.
	 */
	private final ObservableList<Integer> columnPositions = FXCollections.observableArrayList(-1);
	private final Label importedFileName;
	private final Button exportButton;
	/**
	 * Null until a file is imported, and reset to null when another scheme is seen; export returns
	 * false and the table shows no rows while it is null.
	 */
	private GradecenterData gradecenter;
	/**
	 * Compared by identity, not equality, so only loading a different scheme object drops the
	 * import.
	 */
	private Markingscheme lastSeenScheme;

	public FxGradecenterTypeViewController(LorlaRex gui, FxFeedbackViewer feedbackViewer) {
		this.gui = gui;
		this.feedbackViewer = feedbackViewer;
		this.getStyleClass().addAll("gradecenter-tab", "field-column-loose", "tab-body");
		// Rebuilds the positions on any change, e.g. choices ["(none)", "Student ID", "Quiz 1"]
		// give positions [-1, 0, 1].
		columnChoices.addListener((ListChangeListener<String>) change ->
				columnPositions.setAll(IntStream.range(-1, columnChoices.size() - 1).boxed().toList()));

		Label header = new Label("Exchange marks and feedback with a Blackboard Grade Center csv file");
		header.getStyleClass().add("section-header");
		header.setMaxWidth(Double.MAX_VALUE);
		header.setAlignment(Pos.CENTER);

		Button importButton = new Button("Import Grade Center file");
		importButton.setTooltip(new Tooltip(
				"Open a csv file downloaded from the Blackboard Grade Center.\n\n"
						+ "Each assessment of the marking scheme is then\n"
						+ "matched to the most similar Grade Center column."));
		importButton.setGraphic(FxSvgIcons.icon("open"));
		importButton.getStyleClass().add("icon-button");
		importButton.setOnAction(event -> onImport());

		importedFileName = new Label("No Grade Center file imported");
		HBox importRow = new HBox(importButton, importedFileName);
		importRow.getStyleClass().add("field-row");
		importRow.setAlignment(Pos.CENTER_LEFT);

		mappingTable = new TableView<>();
		mappingTable.setEditable(true);
		mappingTable.getStyleClass().add("gradecenter-mapping-table");
		mappingTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
		mappingTable.setPlaceholder(new Label("Import a Grade Center file to map the assessments"));
		Tooltip.install(mappingTable, new Tooltip(
				"Tick 'Upload' for each assessment to export and choose\n"
						+ "the Grade Center column for its marks. The feedback\n"
						+ "and feedback format columns are optional."));

		TableColumn<AssignmentMappingTableModelRow, Boolean> uploadColumn = new TableColumn<>("Upload");
		uploadColumn.setPrefWidth(60);
		uploadColumn.setMaxWidth(60);
		uploadColumn.setEditable(true);
		// A fresh property is made from the row on each call; overriding invalidated pushes every
		// checkbox change back into the row, which is the only lasting copy of the tick.
		uploadColumn.setCellValueFactory(features -> {
			AssignmentMappingTableModelRow row = features.getValue();
			return new SimpleBooleanProperty(row.getSelected()) {
				@Override
				protected void invalidated() {
					row.setSelected(get());
				}
			};
		});
		uploadColumn.setCellFactory(CheckBoxTableCell.forTableColumn(uploadColumn));

		TableColumn<AssignmentMappingTableModelRow, String> assessmentColumn = new TableColumn<>("Assessment");
		assessmentColumn.setEditable(false);
		assessmentColumn.setCellValueFactory(features ->
				new SimpleStringProperty(features.getValue().getAssignment().getName()));

		TableColumn<AssignmentMappingTableModelRow, String> commentColumn = new TableColumn<>("Comment");
		commentColumn.setEditable(false);
		commentColumn.setCellValueFactory(features ->
				new SimpleStringProperty(features.getValue().getSelectedComment()));

		mappingTable.getColumns().add(uploadColumn);
		mappingTable.getColumns().add(assessmentColumn);
		// All three choosers share the same choice list and differ only in which row field they
		// read and write.
		mappingTable.getColumns().add(columnChooser("Grade Center column",
				AssignmentMappingTableModelRow::getGradeCenterColumnIndex,
				AssignmentMappingTableModelRow::setGradeCenterColumnIndex));
		mappingTable.getColumns().add(columnChooser("Feedback column",
				AssignmentMappingTableModelRow::getGCFeedbackColumn,
				AssignmentMappingTableModelRow::setFeedbackColumnIndex));
		mappingTable.getColumns().add(columnChooser("Feedback format column",
				AssignmentMappingTableModelRow::getGCFeedbackFormatColumn,
				AssignmentMappingTableModelRow::setFeedbackFormatColumnIndex));
		mappingTable.getColumns().add(commentColumn);
		VBox.setVgrow(mappingTable, Priority.ALWAYS);

		exportButton = new Button("Export Grade Center file");
		exportButton.setTooltip(new Tooltip(
				"Fill the ticked assessments' columns with the students'\n"
						+ "marks (and HTML feedback) and save a csv file\n"
						+ "to upload to the Blackboard Grade Center.\n\n"
						+ "Students not in the marking scheme, or without\n"
						+ "marks, keep their downloaded values."));
		exportButton.setGraphic(FxSvgIcons.icon("save"));
		exportButton.getStyleClass().add("icon-button");
		// Stays disabled until refreshForCurrentScheme sees an imported file.
		exportButton.setDisable(true);
		exportButton.setOnAction(event -> onExport());

		this.getChildren().addAll(header, importRow, mappingTable, exportButton);
	}

	/**
	 * A column choosing a Grade Center column by its position, shown by name, as
	 * names repeat; -1 ({@link #NO_COLUMN}) means none.
	 */
	private TableColumn<AssignmentMappingTableModelRow, Integer> columnChooser(String title,
			ToIntFunction<AssignmentMappingTableModelRow> getter,
			ObjIntConsumer<AssignmentMappingTableModelRow> setter) {
		TableColumn<AssignmentMappingTableModelRow, Integer> column = new TableColumn<>(title);
		column.setEditable(true);
		column.setCellValueFactory(features -> new SimpleObjectProperty<>(getter.applyAsInt(features.getValue())));
		column.setCellFactory(ComboBoxTableCell.forTableColumn(new StringConverter<Integer>() {
			// Maps a stored position to its name by shifting one, e.g. position 0 shows
			// columnChoices.get(1) and -1 shows "(none)".
			@Override
			public String toString(Integer position) {
				// a cell's editor may still hold a position of the previous import
				return position == null || position + 1 >= columnChoices.size() ? "" : columnChoices.get(position + 1);
			}

			@Override
			public Integer fromString(String name) {
				// The inverse shift, so "(none)" at index 0 gives -1.
				return columnChoices.indexOf(name) - 1;
			}
		}, columnPositions));
		// The cell's value property is rebuilt from the row on each call, so only this commit
		// keeps the chosen position.
		column.setOnEditCommit(event -> setter.accept(event.getRowValue(), event.getNewValue()));
		return column;
	}

	/**
	 * Messages are posted to the Swing event thread, so they appear after the calling method has
	 * returned.
	 */
	private void onEdt(Runnable runnable) {
		SwingUtilities.invokeLater(runnable);
	}

	@Override
	public void updateModel() {
		// the mapping is not part of the marking scheme: only finish a pending edit
		mappingTable.edit(-1, null);
	}

	/**
	 * Drop the import when another scheme is loaded, and rebuild the rows for
	 * the current assessments, keeping the choices made for those that remain.
	 */
	public void refreshForCurrentScheme() {
		Markingscheme currentScheme = gui.getMarkingScheme();
		// A new scheme object invalidates the whole import, as its assessments no longer match the
		// rows or their chosen columns.
		if (currentScheme != lastSeenScheme) {
			lastSeenScheme = currentScheme;
			gradecenter = null;
			columnChoices.setAll(NO_COLUMN);
			importedFileName.setText("No Grade Center file imported");
			mappingTable.getItems().clear();
		}
		exportButton.setDisable(gradecenter == null);
		List<AssignmentMappingTableModelRow> rows = new ArrayList<>();
		if (gradecenter != null) {
			// Rows are rebuilt in the scheme's assessment order; rows of assessments no longer in
			// the scheme are dropped by replacing the list below.
			for (AssignmentType assignment : currentScheme.getAssessment()) {
				AssignmentMappingTableModelRow row = null;
				// Matching is by object identity; if several rows match, the last one is kept.
				for (AssignmentMappingTableModelRow existing : mappingTable.getItems()) {
					if (existing.getAssignment() == assignment) {
						row = existing;
					}
				}
				if (row == null) {
					// Only assessments without an existing row get a preselected column, so
					// choices the user has made are not overwritten.
					row = new AssignmentMappingTableModelRow(assignment, gradecenter);
					preselectColumn(row);
				}
				rows.add(row);
			}
		}
		// With no import, this sets an empty list, which shows the placeholder.
		mappingTable.setItems(FXCollections.observableArrayList(rows));
	}

	/**
	 * Choose the exported column whose name is most similar to the assessment's.
	 */
	private void preselectColumn(AssignmentMappingTableModelRow row) {
		// Starting at 0 means an assessment whose similarity to every name is 0 keeps -1; with the
		// strict comparison, the first of equally similar columns wins.
		double best = 0;
		row.setGradeCenterColumnIndex(-1);
		// n walks the choice indexes, skipping NO_COLUMN at 0, and n - 1 is the matching column
		// position.
		for (int n = 1; n < columnChoices.size(); n++) {
			double similarity = TriGrams.getSimilarity(row.getAssignment().getName(), columnChoices.get(n));
			if (similarity > best) {
				best = similarity;
				row.setGradeCenterColumnIndex(n - 1);
			}
		}
		// A best similarity of 0.734, for example, gives "Best match: 73% similar".
		row.setSelectedComment(best == 0 ? "No match"
				: "Best match: " + Math.round(best * 100) + "% similar");
	}

	private void onImport() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open a Grade Center download (csv)");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("csv", "*.csv"));
		// The dialog has no owner window when this tab is not yet in a scene.
		File chosenFile = fileChooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
		if (chosenFile != null) {
			importGradecenter(chosenFile);
		}
	}

	/**
	 * Read a Grade Center csv file: a header row of column names, then a row a
	 * student. The field after Blackboard's trailing comma is kept as the last
	 * column, which is never exported.
	 *
	 * @param file the downloaded csv file
	 * @return true if the file was read
	 */
	public boolean importGradecenter(File file) {
		List<List<String>> records;
		try {
			// The whole file is read as UTF-8 at once; a read failure reports an error and leaves
			// any earlier import in place.
			records = parseCsv(Files.readString(file.toPath(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			onEdt(() -> Utils.MessagePanel.displayError("Can't read Grade Center file: " + file));
			return false;
		}
		if (records.isEmpty()) {
			onEdt(() -> Utils.MessagePanel.displayError("The Grade Center file is empty: " + file));
			return false;
		}
		GradecenterData data = new GradecenterData(file.getAbsolutePath());
		List<String> header = records.get(0);
		// Ensures an extra last column: a header "A,B," already ends in an empty field, while
		// "A,B" gets "" added, giving three columns either way.
		if (!header.get(header.size() - 1).isEmpty()) {
			header.add("");
		}
		for (String name : header) {
			data.addNewColumn(name);
		}
		// Short records are padded with "" so every column has one value per student row, and
		// fields beyond the header are ignored.
		for (List<String> record : records.subList(1, records.size())) {
			for (int col = 0; col < header.size(); col++) {
				data.addToColumn(col, col < record.size() ? record.get(col) : "");
			}
		}
		gradecenter = data;
		columnChoices.setAll(NO_COLUMN);
		// The last, extra column is left out of the choices, so it can never be mapped or looked
		// up.
		for (GradecenterColumn column : data.getcolumnData().subList(0, header.size() - 1)) {
			columnChoices.add(column.getColumnName());
		}
		importedFileName.setText(file.getAbsolutePath());
		// Clearing the rows first makes the refresh build new rows with preselections for this
		// file, as old rows hold positions in the previous file's columns.
		mappingTable.getItems().clear();
		refreshForCurrentScheme();
		// Blank lines were already skipped by parseCsv, so every record after the header counts as
		// one student.
		final int students = records.size() - 1;
		onEdt(() -> Utils.MessagePanel.displayMessage("Grade Center file imported: " + file
				+ "<br>" + (header.size() - 1) + " columns, " + students + " students"));
		return true;
	}

	/**
	 * Split csv text into records of fields, removing the quotes around fields
	 * (a doubled quote inside a quoted field stands for one quote). Blank lines
	 * are skipped.
	 */
	private static List<List<String>> parseCsv(String text) {
		List<List<String>> records = new ArrayList<>();
		List<String> record = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		// Drops a leading byte order mark so it does not end up in the first column name.
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				// Inside quotes, two quotes in a row add one quote and skip the second; a single
				// quote ends quoted mode.
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					field.append(c);
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				record.add(field.toString());
				field.setLength(0);
			} else if (c == '\n' || c == '\r') {
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				record.add(field.toString());
				field.setLength(0);
				// A line with a single empty field is blank and is skipped, while ",," is kept as
				// three empty fields.
				if (record.size() > 1 || !record.get(0).isEmpty()) {
					records.add(record);
				}
				record = new ArrayList<>();
			} else {
				field.append(c);
			}
		}
		// Keeps a last record that has no line break after it, e.g. "a,b\r\n\r\nc" gives [[a, b],
		// [c]].
		if (field.length() > 0 || !record.isEmpty()) {
			record.add(field.toString());
			records.add(record);
		}
		return records;
	}

	private void onExport() {
		// Ends any edit in progress so the rows hold the latest choices before they are read.
		updateModel();
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save the Grade Center upload file (csv)");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("csv", "*.csv"));
		File chosenFile = fileChooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
		if (chosenFile != null) {
			exportGradecenter(chosenFile);
		}
	}

	/**
	 * Fill the ticked assessments' columns for the students of the scheme's
	 * cohort that have marks, then write every column as csv.
	 *
	 * @param file the csv file to write
	 * @return true if the file was written
	 */
	public boolean exportGradecenter(File file) {
		if (gradecenter == null) {
			return false;
		}
		gradecenter.resetExportMarks();
		List<GradecenterColumn> columns = gradecenter.getcolumnData();
		int idColumn = columnIndex(STUDENT_ID_COLUMN);
		int usernameColumn = columnIndex(USERNAME_COLUMN);
		Markingscheme scheme = gui.getMarkingScheme();
		// Without a cohort, no row matches a student and no column is filled, but the file is
		// still written.
		List<StudentType> cohort = scheme.getCohort() == null ? List.of() : scheme.getCohort().getStudents();
		// The row count comes from column 0, which always exists after an import; each row is
		// matched to a student only once for all assessments.
		StudentType[] rowStudents = new StudentType[columns.get(0).getRowDataImported().size()];
		for (int gcRow = 0; gcRow < rowStudents.length; gcRow++) {
			rowStudents[gcRow] = findStudent(cohort, idColumn, usernameColumn, gcRow);
		}
		int filled = 0;
		int assessments = 0;
		for (AssignmentMappingTableModelRow row : mappingTable.getItems()) {
			// Unticked rows and rows without a marks column fill nothing, even if they have
			// feedback columns.
			if (!row.getSelected() || row.getGradeCenterColumnIndex() < 0) {
				continue;
			}
			assessments++;
			AssignmentType assignment = row.getAssignment();
			for (int gcRow = 0; gcRow < rowStudents.length; gcRow++) {
				StudentType student = rowStudents[gcRow];
				// Rows without a cohort student or without any mark or grade for this assessment
				// are skipped.
				if (student == null || !hasMarks(assignment, student)) {
					continue;
				}
				double mark = FeedbackGradeCalculations.calculateMark(assignment, student);
				// Rounds to two places and drops trailing zeros: 72.456 gives "72.46", 72.5 gives
				// "72.5", and 70.0 gives "70" through toPlainString rather than "7E+1".
				columns.get(row.getGradeCenterColumnIndex()).setExportedMark(gcRow,
						new BigDecimal(mark).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
				if (row.hasGCFeedbackColumn()) {
					columns.get(row.getGCFeedbackColumn()).setExportedMark(gcRow,
							feedbackViewer.createHtmlFeedbackBlackboard(true, student, assignment));
				}
				// The format value is written only for rows that receive a mark, alongside their
				// feedback.
				if (row.getGCFeedbackFormatColumn() >= 0) {
					columns.get(row.getGCFeedbackFormatColumn()).setExportedMark(gcRow, FEEDBACK_FORMAT);
				}
				// Counts filled cells, not students: two students marked in two ticked assessments
				// give 4.
				filled++;
			}
		}
		// The writer is closed by try-with-resources even when exportCsv fails.
		try (OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			gradecenter.exportCsv(os);
		} catch (IOException e) {
			onEdt(() -> Utils.MessagePanel.displayError("Unable to write Grade Center file: " + file));
			return false;
		}
		final String message = "Grade Center file saved as: " + file + "<br>" + filled
				+ " student marks filled for " + assessments + " assessment(s)";
		onEdt(() -> Utils.MessagePanel.displayMessage(message));
		return true;
	}

	private int columnIndex(String name) {
		// Only the choice names are searched, so the extra last column is never found; the result
		// is a column position, or -1.
		for (int n = 1; n < columnChoices.size(); n++) {
			if (columnChoices.get(n).trim().equalsIgnoreCase(name)) {
				return n - 1;
			}
		}
		return -1;
	}

	/**
	 * The cohort student of a Grade Center row: by "Student ID", else by
	 * "Username" against the user part of the student's e-mail address.
	 */
	private StudentType findStudent(List<StudentType> cohort, int idColumn, int usernameColumn, int gcRow) {
		for (StudentType student : cohort) {
			// When a Student ID column exists, only IDs are compared, and Username is used only
			// when the file has no such column.
			if (idColumn >= 0) {
				if (gradecenter.getColumn(idColumn).getImportedMark(gcRow).trim().equals(student.getId())) {
					return student;
				}
			} else if (usernameColumn >= 0 && student.getEmail() != null) {
				// The part before the first "@"; an address without "@", such as "alj1", is
				// compared whole.
				String user = student.getEmail().split("@")[0];
				if (gradecenter.getColumn(usernameColumn).getImportedMark(gcRow).trim().equalsIgnoreCase(user)) {
					return student;
				}
			}
		}
		return null;
	}

	private static boolean hasMarks(AssignmentType assignment, StudentType student) {
		// True as soon as any task has a result with a mark or a grade for this student.
		for (TaskType task : assignment.getTasks().getTaskItem()) {
			ResultType result = FeedbackGradeCalculations.findTaskResult(student, task);
			if (result != null && result.getMarks() != null
					&& (result.getMarks().getMark() != null || result.getMarks().getGrade() != null)) {
				return true;
			}
		}
		return false;
	}
}
