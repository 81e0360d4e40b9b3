/*
 * Sets a paper mark to null through one GradesTableModelRow and reads it through a new row over
 * the same task and student, so the null must reach the scheme and not stay in the row.
 */
package lorlaRex.results;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import lorlaRex.LorlaRex;
import lorlaRex.TestSchemes;

import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.StudentType;
import uk.ac.vellemex.users.nns.marking.TaskType;

class GradesTableModelRowTest {

	@Test
	void clearingAMarkLeavesNoMark() {
		Markingscheme scheme = TestSchemes.twoAssessments(new LorlaRex());
		TaskType paper = scheme.getAssessment().get(1).getTasks().getTaskItem().get(0);
		StudentType alice = scheme.getCohort().getStudents().get(0);

		new GradesTableModelRow(paper, alice).setMark(null);

		assertNull(new GradesTableModelRow(paper, alice).getMark());
	}
}
