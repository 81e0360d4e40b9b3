/*
 * Starts the whole MarkingFxApp once for the class and checks its menus, style sheets, help pages
 * and tab switching, plus a few controllers built separately with their own LorlaRex. The stage is
 * static and shared, so a test can leave another style or tab selected for the next one. Menus are
 * found by their text through the .app-menu-bar lookup, and firing a menu item stands in for a
 * click.
 */
package lorlaRex.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlaRex.LorlaRex;
import lorlaRex.TestSchemes;
import lorlaRex.fx.configs.FxConfigurationTypeViewController;
import lorlaRex.fx.configs.FxOverviewTypeViewController;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.Markingscheme;

class MarkingFxAppTest {

	/**
	 * Shared by every test; set once by startProgram.
	 */
	private static Stage stage;

	@TempDir
	Path dir;

	/**
	 * After start, waits up to 300 polls of 100 ms, about 30 seconds, for the stage to be showing,
	 * and carries on without failing if it never shows.
	 */
	@BeforeAll
	static void startProgram() throws Exception {
		stage = TestSchemes.onFx(() -> {
			Stage primary = new Stage();
			new MarkingFxApp().start(primary);
			return primary;
		});
		for (int wait = 0; wait < 300 && !TestSchemes.onFx(() -> stage.isShowing()); wait++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Matches the exact item text; when none matches, orElseThrow throws NoSuchElementException
	 * and fails the test.
	 */
	private static MenuItem menuItem(List<MenuItem> items, String text) {
		return items.stream().filter(item -> text.equals(item.getText())).findFirst().orElseThrow();
	}

	private static List<MenuItem> menu(String text) throws Exception {
		// Only the lookup runs in the onFx block; the menus are then read on the test thread.
		MenuBar bar = TestSchemes.onFx(() -> (MenuBar) stage.getScene().getRoot().lookup(".app-menu-bar"));
		return bar.getMenus().stream().filter(menu -> text.equals(menu.getText())).findFirst().orElseThrow().getItems();
	}

	/**
	 * Choosing Aber-large must give three sheets: the base marking.css, then its parent Aber.css,
	 * then Aber-large.css. Then every known style is chosen in turn, and its own sheet must come
	 * last in the list.
	 */
	@Test
	void largeStyleStandsOnItsParentAndEveryStyleIsFound() throws Exception {
		List<MenuItem> styles = ((Menu) menuItem(menu("MFA"), "UI Style")).getItems();
		TestSchemes.onFx(() -> { menuItem(styles, "Aber-large").fire(); return null; });
		List<String> sheets = MarkingFxApp.getStylesheets();
		assertEquals(3, sheets.size(), sheets.toString());
		assertTrue(sheets.get(0).endsWith("/css/marking.css"));
		assertTrue(sheets.get(1).endsWith("/css/Aber.css"));
		assertTrue(sheets.get(2).endsWith("/css/Aber-large.css"));
		for (String style : MarkingFxApp.getKnownStyleNames()) {
			// The items are fetched again on each pass instead of reusing the list read above.
			List<MenuItem> items = ((Menu) menuItem(menu("MFA"), "UI Style")).getItems();
			TestSchemes.onFx(() -> { menuItem(items, style).fire(); return null; });
			List<String> now = MarkingFxApp.getStylesheets();
			assertTrue(now.get(now.size() - 1).endsWith("/css/" + style + ".css"), now.toString());
		}
	}

	/**
	 * Separators and the Hide help item are skipped; every other Help item must open a tab whose
	 * WebView loads a page under the help resources path.
	 */
	@Test
	void everyHelpPageOfTheHelpMenuIsFound() throws Exception {
		for (MenuItem item : menu("Help")) {
			if (item instanceof SeparatorMenuItem || item.getText().equals("Hide help")) {
				continue;
			}
			String location = TestSchemes.onFx(() -> {
				item.fire();
				TabPane tabs = (TabPane) stage.getScene().getRoot().lookup(".app-tabs");
				return ((WebView) tabs.getSelectionModel().getSelectedItem().getContent().lookup(".web-view"))
						.getEngine().getLocation();
			});
			assertTrue(location != null && location.contains("/lorlaRex/Resources/help/"),
					item.getText() + ": " + location);
		}
	}

	/**
	 * The good path is only set, never written, and the bad file holds plain text; after the
	 * failed load, the scheme's path and the scheme itself must be unchanged.
	 */
	@Test
	void failedOpenKeepsTheSchemesFile() throws Exception {
		LorlaRex gui = new LorlaRex();
		Markingscheme scheme = TestSchemes.twoAssessments(gui);
		String good = dir.resolve("good.mfax").toString();
		gui.setMarkingSchemePathAndFileName(good);
		Path bad = dir.resolve("bad.mfax");
		Files.writeString(bad, "not a marking scheme");
		FxOverviewTypeViewController overview = TestSchemes.onFx(() -> new FxOverviewTypeViewController(gui));
		overview.loadMarkingScheme(bad.toString());
		// Waits until the Swing thread has handled what the load queued before checking.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(good, gui.getFilePathOnly() + gui.getFileNameOnly());
		assertEquals(scheme, gui.getMarkingScheme());
	}

	/**
	 * The test passes just by returning; if the Swing thread were waiting on the FX thread during
	 * the tab change, the invokeAndWait below would never return.
	 */
	@Test
	void quitRightAfterATabChangeDoesNotHang() throws Exception {
		TestSchemes.onFx(() -> {
			TabPane tabs = (TabPane) stage.getScene().getRoot().lookup(".app-tabs");
			// Moves to the next tab, wrapping to index 0 after the last.
			tabs.getSelectionModel().select((tabs.getSelectionModel().getSelectedIndex() + 1) % tabs.getTabs().size());
			// a quit's first step, before the Swing thread has handled the tab change
			SwingUtilities.invokeAndWait(() -> { });
			return null;
		});
	}

	/**
	 * With no cohort, pressing the spreadsheet button must show the message about missing
	 * students; the buttons are found by their text.
	 */
	@Test
	void marksEntrySheetWithoutStudentsSaysSo() throws Exception {
		LorlaRex gui = new LorlaRex();
		Markingscheme scheme = TestSchemes.twoAssessments(gui);
		scheme.setCohort(null);
		gui.setMarkingSchemePathAndFileName(dir.resolve("scheme.mfax").toString());
		List<String> messages = new ArrayList<>();
		Utils.MessagePanel.setFxListener(messages::add);
		TestSchemes.onFx(() -> {
			FxConfigurationTypeViewController spreadsheetTab = new FxConfigurationTypeViewController(gui);
			spreadsheetTab.updateView(scheme.getConfigurations());
			for (Node node : spreadsheetTab.lookupAll(".button")) {
				if (((Button) node).getText().equals("Create marks entry spreadsheet")) {
					((Button) node).fire();
				}
			}
			return null;
		});
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(String.join("", messages).contains("Cannot create marking spreadsheet if there are no students"),
				String.join("", messages));
	}

	/**
	 * The template keeps one assessment, renamed Presentation, and has no cohort; merging appends
	 * it after the two existing assessments and leaves the cohort of two students as it was.
	 */
	@Test
	void mergingATemplateAddsItsAssessments() throws Exception {
		Markingscheme scheme = TestSchemes.twoAssessments(new LorlaRex());
		Markingscheme template = TestSchemes.twoAssessments(new LorlaRex());
		template.setCohort(null);
		template.getAssessment().get(0).setName("Presentation");
		template.getAssessment().remove(1);
		Utils.mergeSchemes(scheme, template, "template.mfax");
		List<String> names = new ArrayList<>();
		scheme.getAssessment().forEach(assessment -> names.add(assessment.getName()));
		assertEquals(List.of("Coursework", "Final Exam", "Presentation"), names);
		assertEquals(2, scheme.getCohort().getStudents().size());
	}
}
