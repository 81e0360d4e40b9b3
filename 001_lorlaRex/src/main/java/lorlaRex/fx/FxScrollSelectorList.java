package lorlaRex.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import lorlaRex.fx.svg.FxSvgIcons;
import lorlaRex.utils.ListListener;

/**
 * A labelled {@link ListView} of String items with a row of add/delete/up/down (and optional
 * copy and duplicate) buttons.
 * <p>
 * Optionally includes a search field: when enabled, typing selects and scrolls to the matching
 * item if exactly one item matches, clicking the search icon moves to the next matching item, and
 * pressing and holding the icon clears the search text.
 * <p>
 * The list takes all the available vertical space rather than being capped to a few rows.
 * </p>
 */
public class FxScrollSelectorList extends VBox {

    private final ListView<String> list = new ListView<>();
    private final Button addButton = new Button("New");
    private final Button deleteButton = new Button("Delete");
    private final Button upButton = new Button("^");
    private final Button downButton = new Button("v");
    private final Button copyButton = new Button("Copy from other task");
    private final Button duplicateButton = new Button("Duplicate");
    private final HBox toolbar;
    private final FxSearchView search;
    private ListListener listListener;
    private boolean hideButtons = false;
    private boolean copyMode = false;
    private boolean duplicateMode = false;
    /** After a single search result is found, keeps the search field in its "found" styling for
     *  a short time, then returns it to normal and clears it. */
    private final PauseTransition searchFlash = new PauseTransition(Duration.seconds(2.0));

    /**
     * @param label text label displayed above the list
     * @param selectionListener notified when the selected index changes; may be null
     * @param withSearch when {@code true}, a search field is added above the list that selects
     *            and scrolls to matching items
     */
    public FxScrollSelectorList(String label, ChangeListener<Number> selectionListener,
                                boolean withSearch) {
        getStyleClass().add("scroll-selector-list");

        Label nameLabel = new Label(label);
        nameLabel.getStyleClass().addAll("property-label", "controls-section-label");

        // Single selection, so every toolbar action acts on one index. getSelectedIndex returns -1
        // when no row is selected, and that -1 is passed on to the listener.
        list.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        VBox.setVgrow(list, Priority.ALWAYS);
        if (selectionListener != null) {
            // Added only when given. This listener also fires for selection changes made by
            // updateView, setSelectedIndex and the search.
            list.getSelectionModel().selectedIndexProperty().addListener(selectionListener);
        }

        addButton.setTooltip(new Tooltip("Add a new item"));
        deleteButton.setTooltip(new Tooltip("Remove the selected item."));
        upButton.setTooltip(new Tooltip("Move the selected item up in the list."));
        downButton.setTooltip(new Tooltip("Move the selected item down in the list."));
        copyButton.setTooltip(new Tooltip("Obtain a copy of all of the grades, grade\n"
                + "feedback and reusable feedback from another task.\n"
                + "\n"
                + "Use this function sparingly or as a basis\n"
                + "for a new set of grades."));
        duplicateButton.setTooltip(new Tooltip("Duplicate the selected item, including its tasks,\n"
                + "grades, weightings and reusable feedback.\n"
                + "\n"
                + "Student marks and feedback are not copied."));
        // The buttons show their meaning with an SVG image icon; keep the text as a tooltip only.
        addButton.setText("");
        deleteButton.setText("");
        upButton.setText("");
        downButton.setText("");
        addButton.setGraphic(FxSvgIcons.icon("add"));
        deleteButton.setGraphic(FxSvgIcons.icon("delete", Color.web("#c62828")));
        upButton.setGraphic(FxSvgIcons.icon("up"));
        downButton.setGraphic(FxSvgIcons.icon("down"));
        addButton.getStyleClass().add("icon-button");
        deleteButton.getStyleClass().add("icon-button");
        upButton.getStyleClass().add("icon-button");
        downButton.getStyleClass().add("icon-button");

        // "Copy from other task" keeps its text next to the icon; it starts hidden and is only
        // shown for an empty list in copy mode.
        copyButton.setGraphic(FxSvgIcons.icon("duplicate"));
        copyButton.getStyleClass().add("icon-button");
        copyButton.setVisible(false);
        copyButton.setManaged(false);
        duplicateButton.setText("");
        duplicateButton.setGraphic(FxSvgIcons.icon("duplicate"));
        duplicateButton.getStyleClass().add("icon-button");
        duplicateButton.setVisible(false);
        duplicateButton.setManaged(false);

        // Each handler does nothing until addListListener has been called.
        addButton.setOnAction(e -> {
            if (listListener != null) {
                listListener.add(getSelectedIndex());
            }
        });
        deleteButton.setOnAction(e -> {
            if (listListener != null) {
                listListener.delete(getSelectedIndex());
            }
        });
        upButton.setOnAction(e -> {
            if (listListener != null) {
                listListener.moveUp(getSelectedIndex());
            }
        });
        downButton.setOnAction(e -> {
            if (listListener != null) {
                listListener.moveDown(getSelectedIndex());
            }
        });
        copyButton.setOnAction(e -> {
            if (listListener != null) {
                listListener.copy(getSelectedIndex());
            }
        });
        duplicateButton.setOnAction(e -> {
            if (listListener != null) {
                listListener.copy(getSelectedIndex());
            }
        });

        // This is the order the buttons are shown in. Hidden buttons are also unmanaged, so the
        // rest close up without gaps.
        toolbar = new HBox(addButton, duplicateButton, deleteButton, copyButton, upButton, downButton);
        toolbar.getStyleClass().add("button-bar");
        toolbar.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(nameLabel);
        if (withSearch) {
            // No long-press callback is passed. A long press still clears the text, which fires
            // doSearch with an empty term, so the selection stays as it is.
            search = new FxSearchView("Search", "", null);
            search.setOnSearchTextChanged(text -> doSearch());
            search.setOnAdvance(this::advanceToNextMatch);
            getChildren().add(search);
        } else {
            search = null;
        }
        getChildren().addAll(list, toolbar);

        // Once the flash duration elapses, return the field to the normal colour and clear it.
        searchFlash.setOnFinished(e -> {
            // Clearing the text here also fires doSearch, which returns at once on the empty term.
            if (search != null) {
                search.setFound(false);
                search.updateView("");
            }
        });
    }

    /**
     * Only the add button is changed here. The other buttons are set by the next updateView call,
     * which hides add, delete, up and down while hideButtons is set.
     */
    public void hideButtons(boolean hide) {
        hideButtons = hide;
        addButton.setVisible(!hide);
        addButton.setManaged(!hide);
        updateToolbarVisibility();
    }

    /** Collapses the toolbar row entirely when every button in it is hidden, so an empty
     *  strip of space is not left where the buttons would be. */
    private void updateToolbarVisibility() {
        // Tests managed rather than visible state, so this must run after the buttons' managed
        // flags have been set.
        boolean visible = addButton.isManaged() || deleteButton.isManaged()
                || upButton.isManaged() || downButton.isManaged()
                || copyButton.isManaged() || duplicateButton.isManaged();
        toolbar.setManaged(visible);
        toolbar.setVisible(visible);
    }

    /**
     * Takes effect on the next updateView. The copy button shows only for an empty list with copy
     * mode on.
     */
    public void setCopyMode(boolean mode) {
        copyMode = mode;
    }

    /**
     * Takes effect on the next updateView. The duplicate button shows only for a non-empty list
     * with duplicate mode on.
     */
    public void setDuplicateMode(boolean mode) {
        duplicateMode = mode;
    }

    public void updateView(List<String> items, int selectedIndex) {
        if (!hideButtons) {
            boolean empty = items.isEmpty();
            // Moving needs at least two items, so with one item up and down are hidden.
            boolean canMove = items.size() > 1;

            deleteButton.setVisible(!empty);
            deleteButton.setManaged(!empty);

            upButton.setVisible(!empty && canMove);
            upButton.setManaged(!empty && canMove);

            downButton.setVisible(!empty && canMove);
            downButton.setManaged(!empty && canMove);

            copyButton.setVisible(empty && copyMode);
            copyButton.setManaged(empty && copyMode);

            duplicateButton.setVisible(!empty && duplicateMode);
            duplicateButton.setManaged(!empty && duplicateMode);
        } else {
            addButton.setVisible(false);
            addButton.setManaged(false);
            deleteButton.setVisible(false);
            deleteButton.setManaged(false);
            upButton.setVisible(false);
            upButton.setManaged(false);
            downButton.setVisible(false);
            downButton.setManaged(false);
        }
        updateToolbarVisibility();

        // An index of -1 keeps the current selection.
        int currentSelection = list.getSelectionModel().getSelectedIndex();
        list.getItems().setAll(items);
        // A selectedIndex of -1 restores the previous row, which may itself be -1. An index at or
        // past the end of the new list is not selected: with 3 items and selectedIndex 5, no
        // select call is made.
        if (-1 == selectedIndex && selectedIndex < items.size()) {
            list.getSelectionModel().select(currentSelection);
        } else if (selectedIndex < items.size()) {
            list.getSelectionModel().select(selectedIndex);
        }
        // Redraws the cells even when the new item strings equal the old ones.
        list.refresh();
    }

    public int getSelectedIndex() {
        return list.getSelectionModel().getSelectedIndex();
    }

    /**
     * Scrolls as well as selects, so a match outside the visible rows is brought into view.
     */
    public void setSelectedIndex(int index) {
        list.getSelectionModel().select(index);
        list.scrollTo(index);
    }

    public void addListListener(ListListener listener) {
        this.listListener = listener;
    }

    public void clearSelection() {
        list.getSelectionModel().clearSelection();
    }

    public ListView<String> getListView() {
        return list;
    }

    private void doSearch() {
        if (search == null) {
            return;
        }
        // Matching is a case-insensitive substring test: the term and each item are lower-cased.
        String searchTerm = search.getValue().toLowerCase();
        if (searchTerm.isEmpty()) {
            // The search field is cleared; don't change the selected row.
            return;
        }
        // Only a unique match selects, and index then holds that one match. With items Alpha,
        // alphabet, Beta, the term "bet" matches two items and nothing changes; "eta" matches only
        // Beta and selects index 2.
        int found = 0;
        int index = 0;
        for (int i = 0; i < list.getItems().size(); i++) {
            String item = list.getItems().get(i);
            if (item.toLowerCase().contains(searchTerm)) {
                index = i;
                found++;
            }
        }
        if (1 == found) {
            // Update selected index to the only one found.
            setSelectedIndex(index);
            // Give the input the "found" styling.
            search.setFound(true);
            // Reset and restart the timer so the field keeps its "found" colour for two seconds
            // from each successful search, then returns to normal.
            searchFlash.stop();
            searchFlash.playFromStart();
        }
    }

    /** Moves the selection to the next item after the current one that matches the search
     *  text, wrapping back to the first matching item. Bound to clicking the search icon. */
    private void advanceToNextMatch() {
        if (search == null) {
            return;
        }
        String searchTerm = search.getValue().toLowerCase();
        if (searchTerm.isEmpty()) {
            return;
        }
        List<Integer> matches = new ArrayList<>();
        for (int i = 0; i < list.getItems().size(); i++) {
            if (list.getItems().get(i).toLowerCase().contains(searchTerm)) {
                matches.add(i);
            }
        }
        if (matches.isEmpty()) {
            return;
        }
        // If the selected row is not a match, indexOf gives -1 and the cycle starts at the first
        // match. With matches [1, 4, 6]: selection 4 goes to 6, selection 6 wraps to 1, and
        // selection 2 goes to 1.
        int current = matches.indexOf(getSelectedIndex());
        int next = matches.get((current + 1) % matches.size());
        setSelectedIndex(next);
    }

}
