/*
 * Builds a small two-assessment marking scheme for tests and runs code on the JavaFX thread. Each
 * helper builds one part of the model through the shared object factory and fills only the fields
 * the tests read, and twoAssessments puts them together into the scheme the given LorlaRex
 * instance holds. onFx starts the JavaFX toolkit on first use and waits for the submitted code,
 * returning its value or rethrowing its failure.
 */
package lorlaRex;

import java.math.BigDecimal;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.CohortType;
import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.IndividualFeedbackType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.ObjectFactory;
import uk.ac.vellemex.users.nns.marking.ResultType;
import uk.ac.vellemex.users.nns.marking.StudentType;
import uk.ac.vellemex.users.nns.marking.TaskType;

/**
 * Test helpers: a small marking scheme, and code run on the JavaFX thread.
 */
public final class TestSchemes {

	/**
	 * One shared factory for every model object these helpers create.
	 */
	private static final ObjectFactory FACTORY = new ObjectFactory();

	private TestSchemes() {
	}

	/**
	 * Makes the model's scheme: "Coursework" (40%, one task graded A=100, B=70,
	 * C=50) and "Final Exam" (60%, one task marked out of 50), students 100001
	 * (A, 40/50) and 100002 (B, 25/50), and a comment for 100001's coursework.
	 */
	public static Markingscheme twoAssessments(LorlaRex gui) {
		Markingscheme scheme = gui.manufactureMarkingscheme();
		scheme.getOverview().setMarkingSchemeName("Test scheme");
		scheme.getOverview().setModuleCode("CS10110");
		scheme.getOverview().setModuleName("Testing");
		CohortType cohort = FACTORY.createCohortType();
		cohort.setYear("2025-2026");
		cohort.getStudents().add(student("100001", "Alice Jones", "alj1"));
		cohort.getStudents().add(student("100002", "Bob Smith", "bos2"));
		scheme.setCohort(cohort);

		// A graded task has no maximum mark; its results hold grade letters that map to the grade
		// marks below.
		TaskType report = task("Report", null);
		report.getMarks().getGradeItem().add(grade("A", 100, "Excellent work"));
		report.getMarks().getGradeItem().add(grade("B", 70, "Good work"));
		report.getMarks().getGradeItem().add(grade("C", 50, "Fair work"));
		report.getResults().add(result("100001", "A", null));
		report.getResults().add(result("100002", "B", null));
		AssignmentType coursework = assignment("Coursework", 40, report);
		IndividualFeedbackType comment = FACTORY.createIndividualFeedbackType();
		comment.setStudentId("100001");
		comment.setIndividualFeedback("A clear and careful report.");
		coursework.getResults().add(comment);

		// The exam task is marked out of 50, so 40 and 25 are 80% and 50% of it.
		TaskType paper = task("Paper", new BigDecimal(50));
		paper.getResults().add(result("100001", null, new BigDecimal(40)));
		paper.getResults().add(result("100002", null, new BigDecimal(25)));
		scheme.getAssessment().add(coursework);
		scheme.getAssessment().add(assignment("Final Exam", 60, paper));
		return scheme;
	}

	public static StudentType student(String id, String name, String email) {
		StudentType student = FACTORY.createStudentType();
		student.setId(id);
		student.setName(name);
		student.setEmail(email);
		return student;
	}

	private static TaskType task(String name, BigDecimal maximumMark) {
		TaskType task = FACTORY.createTaskType();
		// Each task is 100% of its assessment, so an assessment's mark is its single task's mark.
		task.setName(name);
		task.setDescription(name + " task");
		task.setPercentage(new BigDecimal(100));
		task.setMarks(FACTORY.createTaskTypeMarks());
		task.getMarks().setMaximumMark(maximumMark);
		return task;
	}

	private static GradeType grade(String name, int mark, String feedback) {
		GradeType grade = FACTORY.createGradeType();
		grade.setGrade(name);
		grade.setMark(new BigDecimal(mark));
		grade.setFeedback(feedback);
		return grade;
	}

	/**
	 * Either grade or mark may be null, so one helper serves both graded and marked tasks.
	 */
	public static ResultType result(String studentId, String grade, BigDecimal mark) {
		ResultType result = FACTORY.createResultType();
		result.setStudentId(studentId);
		result.setMarks(FACTORY.createResultTypeMarks());
		result.getMarks().setGrade(grade);
		result.getMarks().setMark(mark);
		return result;
	}

	private static AssignmentType assignment(String name, int percentage, TaskType task) {
		AssignmentType assignment = FACTORY.createAssignmentType();
		assignment.setName(name);
		assignment.setDescription(name + " assessment");
		assignment.setPercentage(new BigDecimal(percentage));
		// An empty default comment, so students without an individual comment have a value.
		assignment.setDefaultIndividualFeedback("");
		assignment.setTasks(FACTORY.createAssignmentTypeTasks());
		assignment.getTasks().getTaskItem().add(task);
		return assignment;
	}

	/** Runs code on the JavaFX thread, starting the toolkit once, and returns its result. */
	public static <T> T onFx(Callable<T> code) throws Exception {
		try {
			// Platform.startup throws IllegalStateException if the toolkit is already running,
			// which is caught so that later calls only reuse it.
			Platform.startup(() -> { });
			// Keeps the toolkit running after its last window closes, so later tests can still run
			// code on it.
			Platform.setImplicitExit(false);
		} catch (IllegalStateException alreadyStarted) {
			// toolkit already running
		}
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(code.call());
			} catch (Throwable e) {
				// Failures are passed through the future, so get rethrows them wrapped in an
				// ExecutionException.
				result.completeExceptionally(e);
			}
		});
		// Waits at most 60 seconds, then throws a TimeoutException.
		return result.get(60, TimeUnit.SECONDS);
	}
}
