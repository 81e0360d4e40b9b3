package lorlaRex.fx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;
import lorlaRex.fx.assessment.FxAssignmentListViewerAssessment;
import lorlaRex.fx.configs.FxConfigurationTypeViewController;
import lorlaRex.fx.configs.FxOverviewTypeViewController;
import lorlaRex.fx.feedback.FxStudentListViewerFeedback;
import lorlaRex.fx.gradecenter.FxGradecenterTypeViewController;
import lorlaRex.fx.help.FxHelpPanel;
import lorlaRex.fx.results.FxStudentListViewerResults;
import lorlaRex.fx.settings.FxSettingsPanel;
import lorlaRex.fx.spellcheck.SpellCheckHighlighter;
import lorlaRex.fx.spellcheck.SpellChecker;
import lorlaRex.fx.svg.FxSvgIcons;
import lorlaRex.utils.Utils;

/**
 * JavaFX entry point.
 *
 * The domain backend (LorlaRex) is still Swing-based. We run it invisibly on
 * the Swing EDT (without calling gui.setVisible(true)).
 */
public class MarkingFxApp extends Application {

    /** startup arguments with any JavaFX-only arguments (e.g. -style) removed once extractStyleArg has run */
    private static String[] launchArgs = new String[0];

    /** bundled base stylesheet, resolved via getResource() */
    private static final String BUILTIN_STYLESHEET = "/lorlaRex/Resources/css/marking.css";

    /** persisted property holding the last selected style name */
    private static final String STYLE_PROPERTY = "AppWindow.Style";

    /** style used when nothing has ever been selected */
    private static final String DEFAULT_STYLE = "Aber";

    /**
     * Themes offered in the "UI Style" menu, applied over the base marking.css.
     */
    private static final List<String> KNOWN_STYLES =
            List.of("Aber", "Aber-large", "blue", "blue-large", "sage", "barbie", "barbie-large");

    /** persisted spell-check language toggles */
    private static final String SPELLCHECK_ENGLISH_PROPERTY = "Spellcheck.English";
    private static final String SPELLCHECK_WELSH_PROPERTY = "Spellcheck.Welsh";

    /**
     * The styles offered in the "UI Style" menu (bundled themes).
     */
    public static List<String> getKnownStyleNames() {
        return KNOWN_STYLES;
    }

    /**
     * The currently selected theme name ("" means the default look), so menus
     * can reflect the current selection.
     */
    public static String getCurrentStyleName() {
        return currentStyleName;
    }

    /** name of the currently selected theme ("" while showing the base theme) */
    private static String currentStyleName = "";

    /** the current stylesheets (base theme plus any style overlay), in cascade order */
    private static final List<String> stylesheets = new ArrayList<>();

    /**
     * Entry point method.
     * 
     * @param args Launch arguments
     */
    public static void main(String[] args) {
        launchArgs = args;
        launch(args);
    }

    // -------------------------------------------------------------------------
    // Model / tab controllers

    private LorlaRex gui;

    private FxOverviewTypeViewController overviewTab;
    private FxAssignmentListViewerAssessment assessmentsTabController;
    private FxStudentListViewerFeedback feedbackTabController;
    private FxGradecenterTypeViewController gradecenterTabController;
    private FxStudentListViewerResults resultsTabController;
    private FxConfigurationTypeViewController configsTabController;
    private FxHelpPanel helpTab;
    private FxSettingsPanel settingsPanel;

    private TabPane tabPane;

    // The Help tab is created with the other tabs, shown when a help page
    // is requested, and removed again from the tab bar by "hide help".
    private Tab helpTabFx;

    // The Settings tab, likewise shown on demand like Help.
    private Tab settingsTabFx;

    // Kept so the stylesheet can be swapped in place at runtime.
    private Scene mainScene;

    // The help page currently shown (or last shown), reopened after a style change.
    private String lastHelpFileName = "introduction.html";

    /**
     * Keeps the tab-change listener logic and the controllers in one place.
     *
     * This map is populated when tabs are created.
     */
    private final Map<Tab, LorlaRexTabable> tabControllers = new IdentityHashMap<>();

    // -------------------------------------------------------------------------
    // Stylesheets

    /**
     * @return the currently selected themes, in the order they should be added
     *         to a Scene. Populated by {@link #initStylesheets(String)}.
     */
    public static List<String> getStylesheets() {
        // This is a read-only view, so callers see later rebuilds of the list.
        return Collections.unmodifiableList(stylesheets);
    }

    /**
     * Add the current themes to a JavaFX Scene. This is used for both the main
     * Scene and any additional Stages (dialogs, pop-ups).
     */
    public static void applyStylesheets(Scene scene) {
        // This appends to the scene's sheets, so it is meant for a new Scene. The main scene is
        // updated with setAll on a style change.
        scene.getStylesheets().addAll(stylesheets);
    }

    /**
     * Remove the "-style XXX" argument (if present) from the launch args, on the way.
     * @return the style name, or null
     */
    private static String extractStyleArg() {
        List<String> kept = new ArrayList<>();
        String style = null;
        for (int i = 0; i < launchArgs.length; i++) {
            // A trailing "-style" with no value is kept as an ordinary argument. If "-style"
            // appears more than once, the last value wins.
            if (launchArgs[i].equals("-style") && i + 1 < launchArgs.length) {
                style = launchArgs[++i];
            } else {
                kept.add(launchArgs[i]);
            }
        }
        // The value pair is removed, so a second call returns null.
        launchArgs = kept.toArray(new String[0]);
        return style;
    }

    /**
     * Rebuild the stylesheet list for a selected style name.
     */
    private static void initStylesheets(String selectedStyle) {
        // The list is cleared first, so rebuilding on a style change never accumulates old
        // overlays.
        stylesheets.clear();

        // base theme
        URL base = MarkingFxApp.class.getResource(BUILTIN_STYLESHEET);
        // If the base resource is missing, the list holds only overlays.
        if (base != null) {
            stylesheets.add(base.toExternalForm());
        }

        // style preference: command-line "-style" wins, otherwise last persisted
        // choice, otherwise the default 
        String style = selectedStyle;
        if (style == null || style.isBlank()) {
            style = Utils.getProperty(STYLE_PROPERTY, DEFAULT_STYLE);
        }
        // This is set before the overlay is resolved, so it keeps the requested name even when no
        // theme file is found.
        currentStyleName = (style == null) ? "" : style;

        // load the selected theme (bundled, or a file path) and any parents it
        // advertises with a "mfa-extends" directive, so a theme may extend another
        if (style != null && !style.isBlank()) {
            addThemeOverlay(style, new HashSet<>());
        }
    }

    /**
     * Only the first match in the file is used, and it may sit inside a CSS comment. The name
     * cannot contain a slash, so a parent is looked up in the working directory and then among the
     * bundled themes.
     */
    private static final Pattern EXTENDS_DIRECTIVE =
            Pattern.compile("mfa-extends:\\s*([A-Za-z0-9_.-]+)");

    /**
     * Add a theme as a stylesheet overlay, first adding any parent it extends.
     *
     * A theme file may advertise a parent theme with a directive such as
     * {@code mfa-extends: blue.css}.
     * Parents are resolved by name like the selected style is: first as a file 
     * on disk, then as a bundled resource.
     */
    private static void addThemeOverlay(String name, Set<String> loaded) {
        // "blue" and "blue.css" resolve to the same theme. For example, "Aber-large" becomes
        // "Aber-large.css".
        String theme = name.endsWith(".css") ? name : name + ".css";
        // Bundled lookup and the duplicate check use only the file name, so "/x/blue.css" is keyed
        // as "blue.css".
        String fileName = new File(theme).getName();

        // don't re-add the base theme, or anything already loaded (also guards cycles)
        if (fileName.equalsIgnoreCase(new File(BUILTIN_STYLESHEET).getName())) {
            return;
        }
        // Names are keyed lower-case without their directory. A name seen before is skipped, which
        // stops extends cycles such as a to b to a and stops a theme being added twice.
        if (!loaded.add(fileName.toLowerCase())) {
            return;
        }

        // locate the theme's URL, and get its text so we can read its mfa-extends
        // directive: first as a file on disk, then as a bundled resource
        String url = null;
        String content = null;
        File file = new File(theme);
        // A file of that name relative to the working directory takes precedence over the bundled
        // theme.
        if (file.isFile()) {
            url = file.toURI().toString();
            content = readText(file);
        } else {
            // Bundled themes live in the same resource folder as marking.css:
            // "/lorlaRex/Resources/css/" plus the file name.
            URL resource = MarkingFxApp.class.getResource(
                    BUILTIN_STYLESHEET.substring(0, BUILTIN_STYLESHEET.lastIndexOf('/') + 1)
                            + fileName);
            if (resource != null) {
                url = resource.toExternalForm();
                content = readText(resource);
            }
        }
        if (url == null) {
            System.out.println("Style '" + name
                    + "' not found as a file or a bundled theme - using the default style only.");
            return;
        }

        // any parent first, so this theme's rules win the cascade
        if (content != null) {
            Matcher parent = EXTENDS_DIRECTIVE.matcher(content);
            if (parent.find()) {
                // The parent is added before this theme and grandparents before that, so later
                // sheets win. For example, if barbie-large extends barbie, the list becomes
                // marking.css, barbie.css, barbie-large.css.
                addThemeOverlay(parent.group(1), loaded);
            }
        }
        stylesheets.add(url);
        System.out.println("Style overlay: " + url);
    }

    /**
     * @return file contents as UTF-8 text, for locating an mfa-extends
     * directive, or null if not readable
     */
    private static String readText(File file) {
        try {
            // Read errors are reported as null and never propagated.
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static String readText(URL resource) {
        try (InputStream in = resource.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void start(Stage primaryStage) {
        // load user preferences BEFORE anything reads them
        Utils.loadProperties();

        // resolve stylesheets (-style overrides the last persisted choice) and apply
        initStylesheets(extractStyleArg());

        // spell-check language preferences take effect before any text field is built
        SpellChecker.setEnglishEnabled(Utils.getProperty(SPELLCHECK_ENGLISH_PROPERTY, true));
        SpellChecker.setWelshEnabled(Utils.getProperty(SPELLCHECK_WELSH_PROPERTY, false));

        // apply the persisted font-size adjustment as soon as properties are loaded,
        // so it affects every Swing component built from here on
        LorlaRex.fontSizeAdjustment = Utils.getProperty("_FONT_SIZE_ADJUSTMENT", -1);
        LorlaRex.increaseUIFont(LorlaRex.fontSizeAdjustment);

        // JavaFX base font size, following the same adjustment as the Swing font
        int fxFontSize = 13 + LorlaRex.fontSizeAdjustment + 1;
        // resolve the icon theme for the current stylesheets and text size
        FxSvgIcons.resolveTheme(stylesheets, fxFontSize);

        // top-level tab pane
        tabPane = new TabPane();
        tabPane.getStyleClass().add("app-tabs");
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // bottom message panel, spanning the full window width
        FxMessagePanel messagePanel = new FxMessagePanel();

        // vertical split: tabs on top (large), message panel at the bottom with a
        // small fixed height that the user can drag up to enlarge
        SplitPane centerSplit = new SplitPane(tabPane, messagePanel);
        centerSplit.setOrientation(Orientation.VERTICAL);
        // The message panel keeps its height when the window is resized, and the tabs take the
        // change.
        SplitPane.setResizableWithParent(messagePanel, false);
        centerSplit.setDividerPositions(0.88);
        centerSplit.getStyleClass().add("split-pane-unframed");

        // menu bar, then the split pane filling the rest of the window
        MenuBar menuBar = buildMenuBar();
        menuBar.getStyleClass().add("app-menu-bar");

        VBox root = new VBox(menuBar, centerSplit);
        root.getStyleClass().add("app-root");
        VBox.setVgrow(centerSplit, Priority.ALWAYS);

        // set the font size on this root so it flows to all descendants via CSS
        if (fxFontSize != 13) {
            root.setStyle("-fx-font-size: " + fxFontSize + "px;");
        }

        // The window size comes from the persisted properties, defaulting to 1000 by 750.
        Scene scene = new Scene(root,
                Utils.getProperty("AppWindow.Width", 1000),
                Utils.getProperty("AppWindow.Height", 750));
        applyStylesheets(scene);
        mainScene = scene;

        // compose on Stage
        primaryStage.setTitle("Marking Scheme and Feedback Assistant FX");
        primaryStage.setScene(scene);

        // Build the LorlaRex model on the Swing EDT, then the tabs on the JavaFX
        // thread
        SwingUtilities.invokeLater(() -> {
            gui = new LorlaRex();

            // quitting is handled by confirmAndQuit
            gui.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            gui.addWindowListener(gui);

            // route model messages into the bottom message panel
            Utils.MessagePanel.setFxListener(msg -> Platform.runLater(() -> messagePanel.setContent(msg)));

            String welcome = "No file specified";
            // With no arguments no scheme is loaded, and the "No file specified" text is shown.
            if (launchArgs.length > 0) {
                welcome = gui.loadmarkingscheme(launchArgs);
            }
            gui.updateAllViews();

            final String welcomeText = welcome;
            Platform.runLater(() -> {
                buildTabs();

                // wire the tab-change listener.
                tabPane.getSelectionModel().selectedItemProperty().addListener((obs, prev, next) -> {
                    // The lookup is by Tab identity. The Tab objects replaced on a style change
                    // have no entry and are not committed here.
                    LorlaRexTabable prevCtrl = (prev != null) ? tabControllers.get(prev) : null;
                    // commit the tab left behind here, on the JavaFX thread: the Swing thread must
                    // not wait for it, as it may itself be waiting for Swing (e.g. in confirmAndQuit)
                    if (prevCtrl != null) {
                        prevCtrl.updateModel();
                    }
                    // Model work for the new tab runs on the EDT, after the commit above has
                    // completed.
                    SwingUtilities.invokeLater(() -> handleTabChange(next));
                });

                // show the welcome / no-file message on the Swing thread, after the tabs' own messages
                SwingUtilities.invokeLater(() -> Utils.MessagePanel.displayMessage(welcomeText));

                // route every quit (window X, or the File > Exit menu item) through
                // the same unsaved-changes prompt
                primaryStage.setOnCloseRequest(e -> {
                    // The event is consumed so the window never closes by itself. confirmAndQuit
                    // either halts the JVM or returns and leaves everything open.
                    e.consume();
                    confirmAndQuit(gui, overviewTab);
                });

                // The stage is shown only after buildTabs, so no menu or close handler can run
                // while gui or overviewTab is still null.
                primaryStage.show();

                // apply the divider position again after the stage is shown
                Platform.runLater(() -> centerSplit.setDividerPositions(0.88));
            });
        });
    }

    // -------------------------------------------------------------------------
    // UI style menu

    /**
     * A "UI Style" menu listing (Default) plus every bundled theme, as a group of
     * radio items with the currently-selected one marked.
     */
    private Menu buildStyleMenu() {
        Menu menu = new Menu("UI Style");
        ToggleGroup group = new ToggleGroup();
        String current = getCurrentStyleName();

        // special entry for the default
        RadioMenuItem defaultItem = new RadioMenuItem("(Default)");
        defaultItem.setToggleGroup(group);
        defaultItem.setSelected(current == null || current.isBlank());
        defaultItem.setOnAction(e -> {
            // This guard skips a full rebuild when the already-selected item is clicked again.
            if (!getCurrentStyleName().isBlank()) {
                applyStyleChange("");
            }
        });
        menu.getItems().add(defaultItem);

        // one radio item per bundled themes
        for (String style : getKnownStyleNames()) {
            RadioMenuItem item = new RadioMenuItem(style);
            item.setToggleGroup(group);
            // Matching is case-sensitive. A "-style" value not in the list, such as a file path,
            // leaves no item selected.
            item.setSelected(style.equals(current));
            item.setOnAction(e -> {
                if (!style.equals(getCurrentStyleName())) {
                    applyStyleChange(style);
                }
            });
            menu.getItems().add(item);
        }
        return menu;
    }

    // -------------------------------------------------------------------------
    // Spell-check "Spell Check" menu

    /**
     * A "Spell Check" menu with a checkbox for each built-in language list.
     */
    private Menu buildSpellCheckMenu() {
        Menu menu = new Menu("Spell Check");

        CheckMenuItem english = new CheckMenuItem("English");
        english.setSelected(SpellChecker.isEnglishEnabled());
        english.setOnAction(e -> {
            SpellChecker.setEnglishEnabled(english.isSelected());
            // This changes the in-memory properties only. They reach disk through saveProperties
            // when the application quits.
            Utils.getProperties().setProperty(SPELLCHECK_ENGLISH_PROPERTY,
                    english.isSelected() ? "yes" : "no");
            SpellCheckHighlighter.rehighlightAll();
        });

        CheckMenuItem welsh = new CheckMenuItem("Cymraeg");
        welsh.setSelected(SpellChecker.isWelshEnabled());
        welsh.setOnAction(e -> {
            SpellChecker.setWelshEnabled(welsh.isSelected());
            Utils.getProperties().setProperty(SPELLCHECK_WELSH_PROPERTY,
                    welsh.isSelected() ? "yes" : "no");
            SpellCheckHighlighter.rehighlightAll();
        });

        menu.getItems().addAll(english, welsh);
        return menu;
    }

    // -------------------------------------------------------------------------
    // Menu bar

    /**
     * Menu bar:
     * - MFA         (About, UI Style, Spell Check, Settings)
     * - File        (New, Open, Merge, Save, Save as Template, Remove autosaves, Exit)
     * - Help        (browsable help pages in a tab)
     */
    private MenuBar buildMenuBar() {

        // MFA menu
        MenuItem aboutItem = new MenuItem("About");
        aboutItem.setOnAction(e -> FxDialogs.messageDialog("Marking Scheme and Feedback Assistant\nVersion " + LorlaRex.version));
        Menu styleMenu = buildStyleMenu();
        Menu spellCheckMenu = buildSpellCheckMenu();
        MenuItem prefsItem = new MenuItem("Settings...");
        prefsItem.setOnAction(e -> showSettingsTab());
        Menu mfaMenu = new Menu("MFA");
        mfaMenu.getStyleClass().add("mfa-brand-menu");
        mfaMenu.getItems().addAll(aboutItem, new SeparatorMenuItem(),
                styleMenu, spellCheckMenu, prefsItem);

        // File menu
        MenuItem newItem = new MenuItem("New");
        newItem.setOnAction(e -> {
            // The overview's pending edits are committed before a new scheme replaces them.
            overviewTab.updateModel();
            overviewTab.newMarkingScheme();
        });
        MenuItem openItem = new MenuItem("Open...");
        openItem.setOnAction(e -> {
            overviewTab.updateModel();
            overviewTab.loadMarkingScheme();
        });
        MenuItem mergeItem = new MenuItem("Merge Marking Scheme(s)...");
        mergeItem.setOnAction(e -> {
            overviewTab.updateModel();
            overviewTab.mergeMarkingSchemes();
        });
        MenuItem saveItem = new MenuItem("Save");
        saveItem.setOnAction(e -> {
            overviewTab.updateModel();
            // Save also commits the selected tab, because a menu click does not end an edit in
            // progress.
            updateSelectedTabModel();
            overviewTab.saveOrSaveAsTemplate();
        });
        MenuItem saveTemplateItem = new MenuItem("Save as Template...");
        saveTemplateItem.setOnAction(e -> {
            overviewTab.updateModel();
            overviewTab.saveTemplateScheme();
        });
        MenuItem cleanupItem = new MenuItem("Remove Old Autosave Files...");
        cleanupItem.setOnAction(e -> onRemoveOldAutosaveFiles());
        MenuItem exitItem = new MenuItem("Exit");
        exitItem.setOnAction(e -> {
            updateSelectedTabModel();
            confirmAndQuit(gui, overviewTab);
        });
        Menu fileMenu = new Menu("File");
        fileMenu.getItems().addAll(newItem, openItem, mergeItem,
                new SeparatorMenuItem(), saveItem, saveTemplateItem, cleanupItem, new SeparatorMenuItem(), exitItem);

        // Help menu
        MenuItem introItem = new MenuItem("Introduction");
        introItem.setOnAction(e -> showHelpPage("introduction.html"));
        MenuItem moduleItem = new MenuItem("Module tab");
        moduleItem.setOnAction(e -> showHelpPage("module.html"));
        MenuItem assessmentsItem = new MenuItem("Assessments tab");
        assessmentsItem.setOnAction(e -> showHelpPage("assessments.html"));
        MenuItem resultsItem = new MenuItem("Results tab");
        resultsItem.setOnAction(e -> showHelpPage("results.html"));
        MenuItem feedbackItem = new MenuItem("Feedback tab");
        feedbackItem.setOnAction(e -> showHelpPage("feedback.html"));
        MenuItem spreadsheetItem = new MenuItem("Spreadsheet tab");
        spreadsheetItem.setOnAction(e -> showHelpPage("spreadsheet.html"));
        MenuItem blackboardItem = new MenuItem("BlackBoard tab");
        blackboardItem.setOnAction(e -> showHelpPage("blackboard.html"));
        MenuItem settingsTabHelpItem = new MenuItem("Settings tab");
        settingsTabHelpItem.setOnAction(e -> showHelpPage("settings.html"));
        MenuItem librariesItem = new MenuItem("Libraries & tools");
        librariesItem.setOnAction(e -> showHelpPage("libraries.html"));
        MenuItem hideHelpItem = new MenuItem("Hide help");
        hideHelpItem.setOnAction(e -> hideHelpTab());
        Menu helpMenu = new Menu("Help");
        helpMenu.getItems().addAll(introItem, new SeparatorMenuItem(),
                moduleItem, assessmentsItem, resultsItem, feedbackItem,
                spreadsheetItem, blackboardItem, settingsTabHelpItem, new SeparatorMenuItem(), librariesItem, 
                new SeparatorMenuItem(), hideHelpItem);

        return new MenuBar(mfaMenu, fileMenu, helpMenu);
    }

    // -------------------------------------------------------------------------
    // Help tab

    /**
     * Load {@code fileName} into the Help tab and make the tab visible.
     */
    private void showHelpPage(String fileName) {
        lastHelpFileName = fileName;
        helpTab.loadPage(fileName);
        // The tab is added only once. It is appended at the end of the tab bar.
        if (!tabPane.getTabs().contains(helpTabFx)) {
            tabPane.getTabs().add(helpTabFx);
        }
        tabPane.getSelectionModel().select(helpTabFx);
    }

    /**
     * Remove the Help tab from the tab bar.
     */
    private void hideHelpTab() {
        // If Help was selected, removing it changes the selection, and the listener then commits
        // the Help tab's state.
        tabPane.getTabs().remove(helpTabFx);
    }

    /**
     * Build the top-level tabs and their JavaFX tab-controller classes.
     */
    private void buildTabs() {
        overviewTab = new FxOverviewTypeViewController(gui);
        helpTab = new FxHelpPanel();
        settingsPanel = new FxSettingsPanel();
        assessmentsTabController = new FxAssignmentListViewerAssessment(gui);
        // Construction order matters. The feedback controller must exist before the gradecenter
        // controller, which takes its feedback viewer, and results takes the overview controller.
        feedbackTabController = new FxStudentListViewerFeedback(gui, gui.getMarkingScheme());
        gradecenterTabController = new FxGradecenterTypeViewController(gui, feedbackTabController.getFeedbackViewer());
        resultsTabController = new FxStudentListViewerResults(gui, overviewTab);
        configsTabController = new FxConfigurationTypeViewController(gui);

        Tab overviewFxTab = new Tab("Module", overviewTab);
        Tab assessmentsFxTab = new Tab("Assessments", assessmentsTabController);
        Tab resultsFxTab = new Tab("Results", resultsTabController);
        Tab feedbackFxTab = new Tab("Feedback", feedbackTabController);
        Tab spreadsheetFxTab = new Tab("Spreadsheet", configsTabController);
        Tab blackboardFxTab = new Tab("BlackBoard", gradecenterTabController);
        helpTabFx = new Tab("Help", helpTab);
        settingsTabFx = new Tab("Settings", settingsPanel);

        tabControllers.put(overviewFxTab, overviewTab);
        tabControllers.put(assessmentsFxTab, assessmentsTabController);
        tabControllers.put(resultsFxTab, resultsTabController);
        tabControllers.put(feedbackFxTab, feedbackTabController);
        tabControllers.put(spreadsheetFxTab, configsTabController);
        tabControllers.put(blackboardFxTab, gradecenterTabController);
        // the on-demand Help and Settings tabs get entries too, so leaving them
        // commits their state on a tab switch
        tabControllers.put(helpTabFx, helpTab);
        tabControllers.put(settingsTabFx, settingsPanel);

        // Help and Settings are registered above but only put in the bar on demand.
        tabPane.getTabs().addAll(overviewFxTab, assessmentsFxTab, resultsFxTab, feedbackFxTab, spreadsheetFxTab, blackboardFxTab);

        // Initial population from the current model
        refreshAllTabs();

        // refresh every tab when the overview controller reports a scheme change
        overviewTab.setOnSchemeChanged(this::refreshAllTabs);
    }

    // -------------------------------------------------------------------------
    // UI style changes

    /**
     * Switch the UI style and rebuild the interface with the old tabs removed, preserving the selected tab.
     */
    private void applyStyleChange(String newStyle) {
        // remember where the user was, then commit any edit
        Tab selected = (Tab) tabPane.getSelectionModel().getSelectedItem();
        String selectedTitle = selected != null ? selected.getText() : null;
        boolean settingsWasShown = selected == settingsTabFx;
        boolean helpWasShown = selected == helpTabFx;
        LorlaRexTabable selectedCtrl = (selected != null) ? tabControllers.get(selected) : null;
        if (selectedCtrl != null) {
            // Edits are committed before the controllers holding them are thrown away.
            selectedCtrl.updateModel();
        }

        // close any open dialogs
        for (Window window : new ArrayList<>(Window.getWindows())) {
            // The list is copied because hiding a window changes Window.getWindows(). Every Stage
            // other than the main window is hidden, so no dialog keeps the old stylesheets.
            if (window != mainScene.getWindow() && window instanceof Stage) {
                window.hide();
            }
        }

        // swap the main scene's stylesheets
        Utils.getProperties().setProperty(STYLE_PROPERTY, (newStyle == null) ? "" : newStyle);
        initStylesheets(newStyle);
        // setAll replaces the previous overlay rather than adding to it.
        mainScene.getStylesheets().setAll(stylesheets);
        // This uses the same font-size formula as start, so icons match the current text size.
        int newFxFontSize = 13 + LorlaRex.fontSizeAdjustment + 1;
        FxSvgIcons.resolveTheme(stylesheets, newFxFontSize);

        // rebuild the completely new set of tab controllers
        tabPane.getTabs().clear();
        tabControllers.clear();
        // buildTabs repopulates the map, refreshes the new tabs, and registers the scheme-changed
        // callback on the new overview controller.
        buildTabs();

        // reopen the tab the user was on: Settings, Help (to the last page shown),
        // or whichever regular tab was selected
        if (settingsWasShown) {
            showSettingsTab();
        } else if (helpWasShown) {
            showHelpPage(lastHelpFileName);
        } else if (selectedTitle != null) {
            for (Tab tab : tabPane.getTabs()) {
                // The first tab with the same title is selected. A title that no longer exists
                // leaves the default selection.
                if (tab.getText().equals(selectedTitle)) {
                    tabPane.getSelectionModel().select(tab);
                    break;
                }
            }
        }

        final String message = (newStyle == null || newStyle.isBlank())
                ? "UI style changed to the default look."
                : "UI style changed to '" + newStyle + "'.";
        SwingUtilities.invokeLater(() -> Utils.MessagePanel.displayMessage(message));
    }

    /**
     * Commit the edits of the selected tab, which a menu click leaves unfinished.
     */
    private void updateSelectedTabModel() {
        // IdentityHashMap accepts a null key, so having no selected tab simply yields null.
        LorlaRexTabable selectedCtrl = tabControllers.get(tabPane.getSelectionModel().getSelectedItem());
        if (selectedCtrl != null) {
            selectedCtrl.updateModel();
        }
    }

    /**
     * Refresh every tab from the current marking scheme.
     */
    private void refreshAllTabs() {
        // Gradecenter and configs are resynced to the current scheme before configs gets its view
        // update.
        overviewTab.updateView(gui.getMarkingScheme().getOverview());
        assessmentsTabController.updateView(gui.getMarkingScheme().getAssessment());
        feedbackTabController.updateView(gui.getMarkingScheme());
        gradecenterTabController.refreshForCurrentScheme();
        configsTabController.refreshForCurrentScheme();
        configsTabController.updateView(gui.getMarkingScheme().getConfigurations());
        resultsTabController.updateView(gui.getMarkingScheme());
    }

    // -------------------------------------------------------------------------
    // Settings tab

    /**
     * Refresh and show the Settings tab.
     */
    private void showSettingsTab() {
        settingsPanel.refresh();
        if (!tabPane.getTabs().contains(settingsTabFx)) {
            tabPane.getTabs().add(settingsTabFx);
        }
        tabPane.getSelectionModel().select(settingsTabFx);
    }

    // -------------------------------------------------------------------------
    // Tab-change & quit handling

    /**
     * Hand over backend state across tab boundaries. Runs on the Swing EDT, after
     * the previous tab's controller has committed its edits back into the model on
     * the JavaFX thread; the view refreshes are handed off to the JavaFX thread.
     * 
     * @param newer        the tab the user just selected
     */
    private void handleTabChange(Tab newer) {
        // push the fresh model state to the (hidden-but-alive) Swing views
        gui.updateView();
        // Every tab switch clears errors, shows the summary and writes a backup.
        Utils.MessagePanel.clearErrors();
        Utils.MessagePanel.displayMessage(gui.getSummary());
        gui.marshalBackupMarkingScheme();

        // keep the gradecenter tab showing the currently-correct data
        Platform.runLater(() -> gradecenterTabController.refreshForCurrentScheme());

        // keep the configs tab in sync with the current data
        Platform.runLater(() -> configsTabController.refreshForCurrentScheme());

        // refresh the tab the user landed on from the current model, deferred to
        // the JavaFX thread, after the previous tab's updateModel() commit
        LorlaRexTabable newerCtrl = (newer != null) ? tabControllers.get(newer) : null;
        // These are identity comparisons with the current controllers. Help, Settings and
        // BlackBoard get no per-tab refresh here, though BlackBoard is refreshed just above.
        if (newerCtrl == overviewTab) {
            Platform.runLater(() -> overviewTab.updateView(gui.getMarkingScheme().getOverview()));
        } else if (newerCtrl == assessmentsTabController) {
            Platform.runLater(() -> assessmentsTabController.updateView(gui.getMarkingScheme().getAssessment()));
        } else if (newerCtrl == feedbackTabController) {
            Platform.runLater(() -> feedbackTabController.updateView(gui.getMarkingScheme()));
        } else if (newerCtrl == resultsTabController) {
            Platform.runLater(() -> resultsTabController.updateView(gui.getMarkingScheme()));
        } else if (newerCtrl == configsTabController) {
            Platform.runLater(() -> configsTabController.updateView(gui.getMarkingScheme().getConfigurations()));
        }
    }

    /**
     * Quit the application, first offering to save the marking scheme if it has unsaved changes.
     */
    public static void confirmAndQuit(LorlaRex gui, FxOverviewTypeViewController overviewTab) {
        // write a backup of the marking scheme first
        try {
            // This runs on the JavaFX thread and blocks it until the Swing EDT has written the
            // backup. That is why the tab listener commits on the JavaFX thread and never makes
            // Swing wait for JavaFX. A failed backup is only printed, and quitting carries on.
            SwingUtilities.invokeAndWait(gui::marshalBackupMarkingScheme);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }

        // If the EDT check fails, the scheme is treated as clean and only the plain quit
        // confirmation is shown.
        if (isDirtyOnEdt(gui)) {
            FxDialogs.UnsavedChangesChoice choice = FxDialogs.unsavedChangesDialog("Quit",
                    "The marking scheme has unsaved changes.\nSave before exiting?");
            if (choice == FxDialogs.UnsavedChangesChoice.CANCEL) {
                return;
            }
            if (choice == FxDialogs.UnsavedChangesChoice.SAVE) {
                // With no file name yet, the save-as route is taken and the application stays
                // open, so the user has to quit again after saving.
                if (gui.getFileNameOnly() == null) {
                    overviewTab.updateModel();
                    overviewTab.saveOrSaveAsTemplate();
                    return;
                }
                try {
                    SwingUtilities.invokeAndWait(gui::marshalMarkingScheme);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                } catch (InvocationTargetException ex) {
                    ex.printStackTrace();
                    // not saved: stay open so the scheme isn't lost
                    FxDialogs.messageDialog("The marking scheme could not be saved:\n" + ex.getCause());
                    return;
                }
            }
            // otherwise: user wants to quit without saving
        } else {
            if (!FxDialogs.confirmDialog("Quit", "Exit the marking and feedback assistant?")) {
                return;
            }
        }

        // keep the preferences (UI style, spell check), then halt immediately, without running shutdown hooks
        Utils.saveProperties();
        // halt skips shutdown hooks and any normal Swing or JavaFX exit, so anything that must
        // persist has to be written before this line, as the properties are just above.
        Runtime.getRuntime().halt(0);
    }

    /**
     * Read {@code gui.isDirty()} safely from any thread by running it on the Swing EDT.
     */
    private static boolean isDirtyOnEdt(LorlaRex gui) {
        // A one-element array lets the lambda set the result. It stays false if the call fails or
        // is interrupted.
        final boolean[] result = { false };
        try {
            SwingUtilities.invokeAndWait(() -> result[0] = gui.isDirty());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }
        return result[0];
    }

    // -------------------------------------------------------------------------
    // Clean up autosave files

    /**
     * Ask the backend (on the Swing EDT) for the old autosave files, get
     * confirmation, and delete them.
     */
    private void onRemoveOldAutosaveFiles() {
        File[] oldFiles = findOldAutosaveFilesOnEdt();
        if (oldFiles.length == 0) {
            FxDialogs.messageDialog("No old autosave files found.");
            return;
        }
        // oldest first, so the confirmation can show the range that will go
        File[] sorted = oldFiles.clone();
        Arrays.sort(sorted, Comparator.comparingLong(File::lastModified));

        // For example, three files show the count plus the oldest and newest paths, while a single
        // file shows just its path.
        String message = sorted.length == 1
                ? "1 file to be removed:\n\n" + sorted[0].getAbsolutePath()
                : sorted.length + " files to be removed:\n\nFirst: " + sorted[0].getAbsolutePath()
                        + "\nLast:  " + sorted[sorted.length - 1].getAbsolutePath();
        if (!FxDialogs.confirmDialog("Remove old autosave files", message, null, 620)) {
            return;
        }

        int deleted = 0;
        for (File file : oldFiles) {
            // A failed delete is not counted. For example, 5 found and 4 deleted reports "4 of 5".
            if (file.delete()) {
                deleted++;
            }
        }
        final int deletedCount = deleted;
        final int foundCount = oldFiles.length;
        final String outcome = (deletedCount == foundCount)
                ? deletedCount + " old autosave file" + (deletedCount == 1 ? "" : "s") + " removed."
                : deletedCount + " of " + foundCount
                        + " old autosave files removed - some could not be deleted (open elsewhere,"
                        + " or a permissions problem).";
        SwingUtilities.invokeLater(() -> Utils.MessagePanel.displayMessage(outcome));
    }

    /**
     * Fetch the backend's set of old autosave files
     */
    private File[] findOldAutosaveFilesOnEdt() {
        // This stays an empty array if the backend call fails or is interrupted, which the caller
        // reports as nothing found.
        final File[][] found = { new File[0] };
        try {
            SwingUtilities.invokeAndWait(() -> found[0] = gui.findOldAutosaveFiles());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }
        return found[0];
    }
}
