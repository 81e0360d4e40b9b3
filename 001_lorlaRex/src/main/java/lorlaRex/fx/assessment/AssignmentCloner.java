/*
 * Builds a copy of an assessment so it can be duplicated in the editor. cloneAssignment copies the
 * assessment's own fields and then each task, and each task is copied with its marks, grades and
 * feedback through the private helpers, which all share one ObjectFactory. New container objects
 * are made at every level, so adding or removing tasks, grades or feedback items on the copy
 * leaves the source's lists unchanged. Student results are not copied, so a duplicate starts
 * without any marks.
 */
package lorlaRex.fx.assessment;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.FeedbackType;
import uk.ac.vellemex.users.nns.marking.GradeType;
import uk.ac.vellemex.users.nns.marking.ObjectFactory;
import uk.ac.vellemex.users.nns.marking.TaskType;

class AssignmentCloner {

    private AssignmentCloner() {
        /* only static */
    }

    /**
     * Precondition: the source and its task list must be non-null, and so must every task's marks,
     * because they are dereferenced without checks.
     */
    static AssignmentType cloneAssignment(AssignmentType source) {
        ObjectFactory factory = new ObjectFactory();
        AssignmentType copy = factory.createAssignmentType();
        copy.setName(source.getName());
        copy.setDescription(source.getDescription());
        copy.setPercentage(source.getPercentage());
        copy.setDefaultIndividualFeedback(source.getDefaultIndividualFeedback());
        copy.setCoveringNote(source.getCoveringNote());

        AssignmentType.Tasks tasks = factory.createAssignmentTypeTasks();
        for (TaskType task : source.getTasks().getTaskItem()) {
            tasks.getTaskItem().add(cloneTask(task, factory));
        }
        copy.setTasks(tasks);
        return copy;
    }

    private static TaskType cloneTask(TaskType source, ObjectFactory factory) {
        TaskType copy = factory.createTaskType();
        copy.setName(source.getName());
        copy.setDescription(source.getDescription());
        copy.setPercentage(source.getPercentage());

        TaskType.Marks marks = factory.createTaskTypeMarks();
        marks.setMaximumMark(source.getMarks().getMaximumMark());
        for (GradeType grade : source.getMarks().getGradeItem()) {
            marks.getGradeItem().add(cloneGrade(grade, factory));
        }
        copy.setMarks(marks);

        // Task feedback has no setter here, so each copy is added to the new task's own list
        // returned by getTaskFeedback.
        for (FeedbackType feedback : source.getTaskFeedback()) {
            copy.getTaskFeedback().add(cloneFeedback(feedback, factory));
        }
        return copy;
    }

    private static GradeType cloneGrade(GradeType source, ObjectFactory factory) {
        GradeType copy = factory.createGradeType();
        copy.setGrade(source.getGrade());
        copy.setMark(source.getMark());
        copy.setFeedback(source.getFeedback());
        for (FeedbackType feedback : source.getOptionalFeedback()) {
            copy.getOptionalFeedback().add(cloneFeedback(feedback, factory));
        }
        return copy;
    }

    private static FeedbackType cloneFeedback(FeedbackType source, ObjectFactory factory) {
        FeedbackType copy = factory.createFeedbackType();
        // Both values are copied, so whether an item is included by default matches the source.
        copy.setDefaultIncluded(source.isDefaultIncluded());
        copy.setFeedback(source.getFeedback());
        return copy;
    }
}
