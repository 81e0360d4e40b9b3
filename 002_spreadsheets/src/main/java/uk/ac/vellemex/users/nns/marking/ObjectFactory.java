package uk.ac.vellemex.users.nns.marking;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the uk.ac.vellemex.users.nns.marking package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: uk.ac.vellemex.users.nns.marking
     * 
     */
    public ObjectFactory() 
    {
    }

    /**
     * Create an instance of {@link ResultType }
     * 
     * @return a new ResultType
     */
    public ResultType createResultType() 
    {
        // Each factory method returns a fresh instance with null fields. Its list getters start
        // empty on first call.
        return new ResultType();
    }

    /**
     * Create an instance of {@link TaskType }
     * 
     * @return a new task
     */
    public TaskType createTaskType() 
    {
        return new TaskType();
    }

    /**
     * Create an instance of {@link AssignmentType }
     * 
     * @return a new assignment
     */
    public AssignmentType createAssignmentType()
    {
        return new AssignmentType();
    }

    /**
     * Create an instance of {@link Markingscheme }
     * 
     * @return a new marking scheme
     */
    public Markingscheme createMarkingscheme()
    {
        // The XmlRegistry annotation lets a JAXBContext built on this package find its bound
        // classes through these methods. Any new bound class, nested classes included, needs its
        // own create method here.
        return new Markingscheme();
    }

    /**
     * Create an instance of {@link OverviewType }
     * 
     * @return a new overview
     */
    public OverviewType createOverviewType() 
    {
        return new OverviewType();
    }

    /**
     * Create an instance of {@link ConfigurationType }
     * 
     * @return a new configuration
     */
    public ConfigurationType createConfigurationType() 
    {
        return new ConfigurationType();
    }

    /**
     * Create an instance of {@link CohortType }
     * 
     * @return a new cohort
     */
    public CohortType createCohortType()
    {
        return new CohortType();
    }

    /**
     * Create an instance of {@link GradeType }
     * 
     * @return a new grade type
     */
    public GradeType createGradeType()
    {
        return new GradeType();
    }

    /**
     * Create an instance of {@link FeedbackType }
     * 
     * @return a new feedback type
     */
    public FeedbackType createFeedbackType()
    {
        return new FeedbackType();
    }

    /**
     * Create an instance of {@link IndividualFeedbackType }
     * 
     * @return a new individual feedback type
     */
    public IndividualFeedbackType createIndividualFeedbackType()
    {
        return new IndividualFeedbackType();
    }

    /**
     * Create an instance of {@link StudentType }
     * 
     * @return a new student
     */
    public StudentType createStudentType()
    {
        return new StudentType();
    }

    /**
     * Create an instance of {@link ResultType.Marks }
     * 
     * @return a new result marks
     */
    public ResultType.Marks createResultTypeMarks()
    {
        // Nested static classes such as the Marks types are bound separately from their outer
        // class, so they need their own factory methods.
        return new ResultType.Marks();
    }

    /**
     * Create an instance of {@link TaskType.Marks }
     * 
     * @return a new task marks
     */    
    public TaskType.Marks createTaskTypeMarks()
    {
        return new TaskType.Marks();
    }

    /**
     * Create an instance of {@link AssignmentType.Tasks }
     * 
     * @return a new set of assignment tasks
     */
    public AssignmentType.Tasks createAssignmentTypeTasks()
    {
        // The outer class name is part of the method name so that the two Marks classes get
        // distinct methods.
        return new AssignmentType.Tasks();
    }

}
