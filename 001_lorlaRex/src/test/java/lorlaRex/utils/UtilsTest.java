/*
 * Tests Utils.mergeSchemes on two test schemes: which students are flagged as non-submissions and
 * when a flagged placeholder is replaced.
 */
package lorlaRex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import lorlaRex.LorlaRex;
import lorlaRex.TestSchemes;

import uk.ac.vellemex.users.nns.marking.IndividualFeedbackType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.ResultType;

class UtilsTest {

	/**
	 * Carol exists only locally and the other scheme has only Coursework; in Final Exam, only
	 * Carol must end up flagged, with ASSIGNMENT_OPTION as her text.
	 */
	@Test
	void mergeFlagsOnlyStudentsWithoutGradeOrMark() {
		Markingscheme local = TestSchemes.twoAssessments(new LorlaRex());
		local.getCohort().getStudents().add(TestSchemes.student("100003", "Carol Evans", "cae3"));
		// the other scheme shares only "Coursework"; neither has covering notes
		Markingscheme other = TestSchemes.twoAssessments(new LorlaRex());
		other.getAssessment().remove(1);

		Utils.mergeSchemes(local, other, "other.mfax");

		List<String> flagged = new ArrayList<>();
		for (IndividualFeedbackType feedback : local.getAssessment().get(1).getResults()) {
			if (feedback.isNonSubmission()) {
				flagged.add(feedback.getStudentId() + " " + feedback.getIndividualFeedback());
			}
		}
		assertEquals(List.of("100003 " + Utils.ASSIGNMENT_OPTION), flagged);
	}

	@Test
	void mergeReplacesAFlaggedPlaceholderWithTheImportedResult() {
		// Bob's paper result is flagged and has no mark; merging a full scheme must put the
		// imported 25 in its place and leave Alice's 40 as it was.
		Markingscheme local = TestSchemes.twoAssessments(new LorlaRex());
		List<ResultType> paper = local.getAssessment().get(1).getTasks().getTaskItem().get(0).getResults();
		paper.get(1).setFlag("true");
		paper.get(1).getMarks().setMark(null);
		Utils.mergeSchemes(local, TestSchemes.twoAssessments(new LorlaRex()), "other.mfax");

		List<String> marks = new ArrayList<>();
		paper.forEach(result -> marks.add(result.getStudentId() + " " + result.getMarks().getMark()));
		assertEquals(List.of("100001 40", "100002 25"), marks);
	}
}
