package lorlaRex.fx.feedback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import lorlaRex.LorlaRex;
import lorlaRex.TestSchemes;
import lorlaRex.feedback.Mailer;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.IndividualFeedbackType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.StudentType;

class FxFeedbackMailTest {

	/**
	 * Passed to every send; each test counts the copies delivered to this address.
	 */
	private static final String TUTOR = "tutor@university.example";
	/**
	 * Holds non-ASCII letters so the mail test can check the text survives as UTF-8.
	 */
	private static final String WELSH_COMMENT = "Gwaith da iawn, mae'r adroddiad yn glir â'r dŵr yn lân.";

	/** The program sends plain SMTP to port 25 of the "Mail host". */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(25, "127.0.0.1", "smtp"));

	@TempDir
	Path dir;

	private Markingscheme scheme;
	private FxFeedbackViewer viewer;
	private final List<String> messages = new ArrayList<>();

	@BeforeEach
	void feedbackTab() throws Exception {
		LorlaRex gui = new LorlaRex();
		scheme = TestSchemes.twoAssessments(gui);
		scheme.getConfigurations().setCoveringNote("Dear student, here is your feedback.");
		scheme.getAssessment().get(0).getResults().get(0).setIndividualFeedback(WELSH_COMMENT);
		gui.setMarkingSchemePathAndFileName(dir.resolve("scheme.mfax").toString());
		// The file name starts with the first student's ID, so the single-student mail is expected
		// to attach it; the bytes only need to look like a PDF.
		Files.write(dir.resolve("100001 marked report.pdf"), "%PDF-1.4 marked".getBytes());
		Utils.MessagePanel.setFxListener(messages::add);
		viewer = TestSchemes.onFx(() -> {
			FxStudentListViewerFeedback tab = new FxStudentListViewerFeedback(gui, scheme);
			tab.updateView(scheme);
			return tab.getFeedbackViewer();
		});
		show(student(0), scheme.getAssessment().get(0));
	}

	private StudentType student(int n) {
		return scheme.getCohort().getStudents().get(n);
	}

	private void show(StudentType student, AssignmentType assignment) throws Exception {
		TestSchemes.onFx(() -> { viewer.updateView(student, assignment); return null; });
	}

	/**
	 * Matches the address as a substring of the printed recipient list, so an address inside a
	 * longer one would match both.
	 */
	private static List<MimeMessage> to(String address) throws Exception {
		List<MimeMessage> found = new ArrayList<>();
		for (MimeMessage message : greenMail.getReceivedMessages()) {
			if (Arrays.toString(message.getRecipients(Message.RecipientType.TO)).contains(address)) {
				found.add(message);
			}
		}
		return found;
	}

	/**
	 * The mail is multipart: part 0 holds a nested multipart whose first part is the UTF-8 text
	 * with the name and Welsh comment, and part 1 is the PDF; the tutor also gets exactly one
	 * copy.
	 */
	@Test
	void mailToOneStudentCarriesFeedbackInUtf8AndThePdf() throws Exception {
		assertTrue(viewer.sendMailStudentFeedback(new Mailer("127.0.0.1"), TUTOR));
		List<MimeMessage> mails = to("alj1@university.example");
		assertEquals(1, mails.size());
		assertEquals("CS10110 Coursework", mails.get(0).getSubject());
		MimeMultipart mixed = (MimeMultipart) mails.get(0).getContent();
		BodyPart text = ((MimeMultipart) mixed.getBodyPart(0).getContent()).getBodyPart(0);
		assertTrue(text.getContentType().toLowerCase().contains("charset=utf-8"), text.getContentType());
		String body = (String) text.getContent();
		assertTrue(body.contains("Alice Jones") && body.contains(WELSH_COMMENT), body);
		assertTrue(mixed.getBodyPart(1).getFileName().endsWith("100001 marked report.pdf"));
		assertEquals(1, to(TUTOR).size());
	}

	/**
	 * Each student gets one mail and the tutor gets a mail whose subject starts with SUMMARY.
	 */
	@Test
	void mailToAllStudentsDeliversOneEachAndTheTutorsSummary() throws Exception {
		viewer.sendAllStudentsFeedback(new Mailer("127.0.0.1"), TUTOR, 1);
		assertEquals(1, to("alj1@university.example").size());
		assertEquals(1, to("bos2@university.example").size());
		assertTrue(to(TUTOR).stream().anyMatch(mail -> {
			// getSubject declares MessagingException, which the lambda cannot throw, so a failure
			// counts as no match.
			try {
				return mail.getSubject().equals("SUMMARY CS10110 Coursework");
			} catch (Exception e) {
				return false;
			}
		}));
	}

	/**
	 * With the server stopped, sending returns false and the shown messages name the student's
	 * address and say the e-mail was not sent.
	 */
	@Test
	void unreachableMailHostIsReported() throws Exception {
		greenMail.stop();
		assertFalse(viewer.sendMailStudentFeedback(new Mailer("127.0.0.1"), TUTOR));
		String shown = String.join("", messages);
		assertTrue(shown.contains("Problem sending message to:alj1@university.example"), shown);
		assertTrue(shown.contains("E-mail NOT sent"));
	}

	@Test
	void plainTextHasNoTagsAndHtmlHasTheDefaultCoveringNote() throws Exception {
		String plain = viewer.createPlainTextFeedback();
		assertTrue(plain.contains("100%"), plain);
		// The pattern finds any < followed by a letter or slash and later a >, so any HTML tag
		// left in the plain text fails the test.
		assertFalse(plain.matches("(?s).*<[a-zA-Z/][^>]*>.*"), plain);
		assertTrue(viewer.createHtmlFeedback(true).contains("Dear student, here is your feedback."));
	}

	/**
	 * With an empty comment and no default, neither output has an Overall comments line, though
	 * the rest of the feedback remains. The default is set without showing the student again, so
	 * both outputs read it when they are created.
	 */
	@Test
	void emptyCommentShowsTheAssessmentsDefaultOrNoOverallComment() throws Exception {
		AssignmentType coursework = scheme.getAssessment().get(0);
		coursework.getResults().get(0).setIndividualFeedback("");
		coursework.setDefaultIndividualFeedback(null);
		show(student(0), coursework);
		String html = viewer.createHtmlFeedback(true);
		String plain = viewer.createPlainTextFeedback();
		assertTrue(html.contains("Excellent work") && plain.contains("Excellent work"), plain);
		assertFalse(html.contains("Overall comments") || plain.contains("Overall comments"), plain);
		coursework.setDefaultIndividualFeedback("A default comment.");
		assertTrue(viewer.createHtmlFeedback(true).contains("A default comment."));
		assertTrue(viewer.createPlainTextFeedback().contains("Overall comments: A default comment."));
	}

	/**
	 * A new result gives Bob a comment, and his Coursework grade is cleared, so his record has a
	 * comment but no grade; the viewer must then warn.
	 */
	@Test
	void resultWithNeitherMarkNorGradeIsIncomplete() throws Exception {
		assertFalse(viewer.CheckFeedbackForWarnings());
		AssignmentType coursework = scheme.getAssessment().get(0);
		IndividualFeedbackType comment = new IndividualFeedbackType();
		comment.setStudentId("100002");
		comment.setIndividualFeedback("Some comment");
		coursework.getResults().add(comment);
		coursework.getTasks().getTaskItem().get(0).getResults().get(1).getMarks().setGrade(null);
		show(student(1), coursework);
		assertTrue(viewer.CheckFeedbackForWarnings());
		// a negative mark is shown as no mark given
		coursework.getTasks().getTaskItem().get(0).getResults().get(1).getMarks().setMark(new BigDecimal(-1));
		assertTrue(viewer.CheckFeedbackForWarnings());
	}
}
