package lorlaRex.fx.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

import lorlaRex.LorlaRexTabable;
import lorlaRex.fx.FxSearchView;
import lorlaRex.fx.svg.FxSvgIcons;
import lorlaRex.utils.Utils;

/**
 * The properties-file editor, as an editable two-column table (property name /
 * value). Edits are written through to {@link Utils#getProperties()} as the
 * cell commits, but the file itself is only saved when Save is clicked.
 *
 * <p>A search field above the table filters the rows by property name; this
 * class keeps every row in {@code allRows} so clearing the filter restores
 * them all.</p>
 */
public class FxSettingsPanel extends BorderPane implements LorlaRexTabable {

	/**
	 * Shows either allRows itself or a filtered copy built by applyFilter; never edit its items
	 * directly, or the change won't reach allRows.
	 */
	private final TableView<PropertyRow> table = new TableView<>();

	/**
	 * Master list of every property row. Filtered lists hold the same PropertyRow objects, so an
	 * edit made while filtered also updates the row here.
	 */
	private final ObservableList<PropertyRow> allRows = FXCollections.observableArrayList();

	private final FxSearchView search;

	/** One (name, value) row; the value is the table's only editable cell. */
	public static class PropertyRow {
		private final SimpleStringProperty name;

		private final SimpleStringProperty value;

		PropertyRow(String name, String value) {
			this.name = new SimpleStringProperty(name);
			this.value = new SimpleStringProperty(value);
		}

		public String getName() {
			return this.name.get();
		}

		public SimpleStringProperty nameProperty() {
			return this.name;
		}

		public SimpleStringProperty valueProperty() {
			return this.value;
		}
	}

	public FxSettingsPanel() {
		getStyleClass().addAll("settings-tab", "panel-inset-lg");

		Label note = new Label(
				"Most settings take effect the next time this property is used - "
						+ "for values read when a tab is built (most of them), that "
						+ "means the next time MFA is restarted.");
		note.getStyleClass().add("settings-note");
		note.setWrapText(true);

		this.search = new FxSearchView("Filter", "", null);
		this.search.setToolTipText("Filter properties by name");
		this.search.setOnSearchTextChanged(this::applyFilter);
		HBox.setHgrow(this.search, Priority.ALWAYS);

		VBox top = new VBox(6, note, this.search);
		BorderPane.setMargin(top, new Insets(0, 0, 8, 0));

		TableColumn<PropertyRow, String> nameCol = new TableColumn<>("Property");
		nameCol.setCellValueFactory(c -> c.getValue().nameProperty());
		nameCol.setEditable(false);

		TableColumn<PropertyRow, String> valueCol = new TableColumn<>("Value");
		valueCol.setCellValueFactory(c -> c.getValue().valueProperty());
		valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
		// Writes the new value into the in-memory properties right away. Only Save writes them to
		// disk.
		valueCol.setOnEditCommit(e -> {
			PropertyRow row = e.getRowValue();
			row.valueProperty().set(e.getNewValue());
			Utils.getProperties().setProperty(row.getName(), e.getNewValue());
		});

		this.table.setEditable(true);
		this.table.getColumns().add(nameCol);
		this.table.getColumns().add(valueCol);
		this.table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
		nameCol.setPrefWidth(320);
		VBox.setVgrow(this.table, Priority.ALWAYS);

		Button saveButton = new Button("Save");
		saveButton.setTooltip(new Tooltip("Write all settings to " + Utils.propertiesFilename + " now.\n\n" +
				"(Settings are NOT saved automatically - an edit\n" +
				"not saved here is lost when MFA exits.)"));
		saveButton.setGraphic(FxSvgIcons.icon("save"));
		saveButton.getStyleClass().add("icon-button");
		// The save and its message are handed to the Swing event dispatch thread rather than run
		// on the JavaFX thread that fires the action.
		saveButton.setOnAction(e -> onEdt(() -> {
			Utils.saveProperties();
			File saved = new File(Utils.WorkingDir, Utils.propertiesFilename);
			Utils.MessagePanel.displayMessage("Settings saved to: " + saved.getAbsolutePath());
		}));

		HBox bottom = new HBox(saveButton);
		bottom.getStyleClass().add("bottom-button-bar");
		bottom.setAlignment(Pos.CENTER_LEFT);

		VBox center = new VBox(8, this.table, bottom);
		VBox.setVgrow(this.table, Priority.ALWAYS);

		setTop(top);
		setCenter(center);

		refresh();
	}

	/** Rebuild the rows from the current properties. */
	public void refresh() {
		// Cleared first so a refresh replaces the rows rather than appending duplicates.
		this.allRows.clear();
		List<PropertyRow> rows = new ArrayList<>();
		for (Object key : Utils.getProperties().keySet()) {
			String name = key.toString();
			rows.add(new PropertyRow(name, Utils.getProperties().getProperty(name)));
		}
		// Rows are collected first and then added in one call, so listeners see one change instead
		// of one per property.
		this.allRows.addAll(rows);
		// Re-applies the current search text. Without it, a filtered table would keep showing the
		// previous matched list with stale rows.
		applyFilter(this.search.getValue());
	}

	/**
	 * Show only the rows whose property name contains {@code filter}
	 * (case-insensitively); a blank {@code filter} shows every row, which is
	 * how clearing the filter restores them.
	 */
	private void applyFilter(String filter) {
		// A null or blank filter shows allRows itself, so later changes to it appear live. A
		// filtered list is a snapshot taken here.
		if (filter == null || filter.isBlank()) {
			this.table.setItems(this.allRows);
		}
		else {
			// Both sides are lower-cased, so "Port" matches "server.port".
			String pattern = filter.toLowerCase();
			ObservableList<PropertyRow> matched = FXCollections.observableArrayList();
			for (PropertyRow row : this.allRows) {
				if (row.getName().toLowerCase().contains(pattern)) {
					matched.add(row);
				}
			}
			this.table.setItems(matched);
		}
	}

	@Override
	public void updateModel() {
		// The properties live in Utils, not the tree - nothing to write back.
	}

	/** Run an action on the Swing event dispatch thread. */
	private void onEdt(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

}
