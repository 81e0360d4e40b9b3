/*
 * Tests for marking scheme files: a saved scheme validates against Marking.xsd and loads back with
 * every value, a file missing a required element loads with an "is incomplete" message, startup
 * loading resolves a name given without its extension and forgets a file it failed to read, the
 * message panel clears, and the spell checker handles English and Welsh. Messages are captured
 * through a listener on Utils.MessagePanel, so the tests can check what the user would see.
 */
package lorlaRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlaRex.fx.spellcheck.SpellChecker;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.TaskType;

class LorlaRexSchemeFileTest {

	@TempDir
	Path dir;

	@Test
	void savedSchemeValidatesAndLoadsBackWhole() throws Exception {
		LorlaRex gui = new LorlaRex();
		TestSchemes.twoAssessments(gui);
		File file = dir.resolve("scheme.mfax").toFile();
		gui.setMarkingSchemePathAndFileName(file.getPath());
		gui.marshalMarkingScheme();
		// A save that hit a validation error would leave the scheme dirty.
		assertFalse(gui.isDirty(), "saved without a validation error");
		// Validates the written file on its own against the schema, independently of what
		// marshalMarkingScheme checked.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(new spreadsheets.Utils().getMarkingSchemaFile("Marking.xsd"))
				.newValidator().validate(new StreamSource(file));

		List<String> messages = new ArrayList<>();
		// Captures each message text so the load can be checked for warnings.
		Utils.MessagePanel.setFxListener(messages::add);
		Markingscheme loaded = gui.unmarshalMarkingScheme(file.getPath(), false);
		assertFalse(String.join("", messages).contains("Warning"), String.join("", messages));
		assertEquals("CS10110", loaded.getOverview().getModuleCode());
		assertEquals("2025-2026", loaded.getCohort().getYear());
		// bos2 is the e-mail given to the second student, 100002, in TestSchemes.
		assertEquals("bos2", loaded.getCohort().getStudents().get(1).getEmail());
		AssignmentType coursework = loaded.getAssessment().get(0);
		assertEquals(new BigDecimal(40), coursework.getPercentage());
		assertEquals("A clear and careful report.", coursework.getResults().get(0).getIndividualFeedback());
		TaskType report = coursework.getTasks().getTaskItem().get(0);
		assertEquals("Good work", report.getMarks().getGradeItem().get(1).getFeedback());
		// Coursework is graded, so the grade comes back while the paper below keeps a mark and a
		// null grade.
		assertEquals("B", report.getResults().get(1).getMarks().getGrade());
		TaskType paper = loaded.getAssessment().get(1).getTasks().getTaskItem().get(0);
		assertEquals(new BigDecimal(50), paper.getMarks().getMaximumMark());
		assertEquals(new BigDecimal(25), paper.getResults().get(1).getMarks().getMark());
		assertNull(paper.getResults().get(1).getMarks().getGrade());
	}

	@Test
	void fileMissingARequiredElementIsReportedInvalid() throws Exception {
		LorlaRex gui = new LorlaRex();
		Path file = dir.resolve("broken.mfax");
		Files.writeString(file, "<markingscheme><overview highlighting=\"ROWS\"><marking_scheme_name>Broken</marking_scheme_name>"
				+ "<version>1</version><module_code>CS1</module_code></overview>"
				+ "<configurations><passmark>40</passmark></configurations></markingscheme>");
		List<String> messages = new ArrayList<>();
		Utils.MessagePanel.setFxListener(messages::add);
		// The incomplete file still loads into a scheme; the missing part is only reported in the
		// messages.
		assertNotNull(gui.unmarshalMarkingScheme(file.toString(), false));
		assertTrue(String.join("", messages).contains("is incomplete"), String.join("", messages));
	}

	@Test
	void startupLoadNamesTheFileItLoadedOrNone() throws Exception {
		TestSchemes.onFx(() -> null);	// a failed load shows a dialog
		LorlaRex saved = new LorlaRex();
		TestSchemes.twoAssessments(saved);
		Path file = dir.resolve("Test scheme_2025-2026.mfax");
		saved.setMarkingSchemePathAndFileName(file.toString());
		saved.marshalMarkingScheme();
		LorlaRex started = new LorlaRex();
		// The path is given without ".mfax", yet the loaded name below is the saved file with its
		// extension.
		started.loadmarkingscheme(new String[] { dir.resolve("Test scheme_2025-2026").toString() });
		assertEquals(file.toString(), started.getFilePathOnly() + started.getFileNameOnly());

		Path bad = dir.resolve("bad.mfax");
		Files.writeString(bad, "not a marking scheme");
		LorlaRex failed = new LorlaRex();
		failed.loadmarkingscheme(new String[] { bad.toString() });
		// A failed load leaves no file name set.
		assertNull(failed.getFileNameOnly(), "a save must not overwrite the file that failed to load");
	}

	@Test
	void clearedMessagePanelShowsNothing() {
		// Clears earlier errors so the text checked below holds this test's message.
		Utils.MessagePanel.clearErrors();
		Utils.MessagePanel.displayMessage("Saved");
		assertTrue(Utils.MessagePanel.text.getText().contains("Saved"));
		Utils.MessagePanel.clear();
		assertFalse(Utils.MessagePanel.text.getText().contains("Saved"));
	}

	@Test
	void spellCheckerKnowsEnglishAndWelsh() {
		// Each language is enabled alone to show that a word counts as misspelled only against the
		// enabled dictionary.
		SpellChecker.setEnglishEnabled(true);
		SpellChecker.setWelshEnabled(false);
		assertTrue(SpellChecker.isMisspelled("recieve"));
		assertFalse(SpellChecker.isMisspelled("receive"));
		SpellChecker.setEnglishEnabled(false);
		SpellChecker.setWelshEnabled(true);
		assertTrue(SpellChecker.isMisspelled("athrawonn"));
		assertFalse(SpellChecker.isMisspelled("athrawon"));
		assertEquals(SpellChecker.FeedbackLanguage.WELSH,
				SpellChecker.detectDominantLanguage("Mae'r gwaith hwn yn dda iawn, da iawn chi"));
		assertEquals(SpellChecker.FeedbackLanguage.ENGLISH,
				SpellChecker.detectDominantLanguage("This work is very good, well done"));
		// The settings are static, so they are set back to English only before the test ends, the
		// state its first half set up.
		SpellChecker.setEnglishEnabled(true);
		SpellChecker.setWelshEnabled(false);
	}
}
