package uk.ac.vellemex.users.nns.marking;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for taskType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "taskType", propOrder = {
    "name",
    "description",
    "percentage",
    "marks",
    "results",
    "taskFeedback"
})
public class TaskType {

    // Name, percentage and marks are required only in the schema sense, so without validation they
    // may be null.
    @XmlElement(required = true)
    protected String name;
    // The description is optional and is null when it is absent.
    protected String description;
    @XmlElement(required = true)
    protected BigDecimal percentage;
    @XmlElement(required = true)
    protected TaskType.Marks marks;
    // Each repeated results element adds one entry, and the document order is kept.
    protected List<ResultType> results;
    // Task-level feedback comes from repeated task_feedback elements. Each entry may name any
    // number of students.
    @XmlElement(name = "task_feedback")
    protected List<FeedbackType> taskFeedback;

    /**
     * Gets the value of the name property.
     * 
     * @return the possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(final String value) {
        this.name = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return the possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(final String value) {
        this.description = value;
    }

    /**
     * Gets the value of the percentage property.
     * 
     * @return the possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getPercentage() {
        return percentage;
    }

    /**
     * Sets the value of the percentage property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setPercentage(final BigDecimal value) {
        this.percentage = value;
    }

    /**
     * Gets the value of the marks property.
     * 
     * @return the possible object is
     *     {@link TaskType.Marks }
     *     
     */
    public TaskType.Marks getMarks() {
        return marks;
    }

    /**
     * Sets the value of the marks property.
     * 
     * @param value
     *     allowed object is
     *     {@link TaskType.Marks }
     *     
     */
    public void setMarks(final TaskType.Marks value) {
        this.marks = value;
    }

    /**
     * Gets the value of the results property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the results property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getResults().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ResultType }
     * 
     * 
     * @return an ordered list of results
     */
    public List<ResultType> getResults() {
        // The list is created on first access, so it is never null, even for a task with no
        // results.
        if (results == null) {
            results = new ArrayList<ResultType>();
        }
        return this.results;
    }

    /**
     * Gets the value of the taskFeedback property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the taskFeedback property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTaskFeedback().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FeedbackType }
     * 
     * 
     * @return a list of feedback items
     */
    public List<FeedbackType> getTaskFeedback() {
        // The list is created on demand in the same way as the results list, so it is never null.
        if (taskFeedback == null) {
            taskFeedback = new ArrayList<FeedbackType>();
        }
        return this.taskFeedback;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "gradeItem",
        "maximumMark"
    })
    public static class Marks {

        // Each grade_item element adds one GradeType, and the order in the file is kept.
        @XmlElement(name = "grade_item")
        protected List<GradeType> gradeItem;
        // The maximum mark is optional, so it is null when absent. Callers must handle that before
        // doing arithmetic with it.
        @XmlElement(name = "maximum_mark")
        protected BigDecimal maximumMark;

        /**
         * Gets the value of the gradeItem property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the gradeItem property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getGradeItem().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link GradeType }
         * 
         * 
         * @return the grade items
         */
        public List<GradeType> getGradeItem() {
            // The list is created on demand, so a marks element with no grade items gives an empty
            // list rather than null.
            if (gradeItem == null) {
                gradeItem = new ArrayList<GradeType>();
            }
            return this.gradeItem;
        }

        /**
         * Gets the value of the maximumMark property.
         * 
         * @return the possible object is
         *     {@link BigDecimal }
         *     
         */
        public BigDecimal getMaximumMark() {
            return maximumMark;
        }

        /**
         * Sets the value of the maximumMark property.
         * 
         * @param value
         *     allowed object is
         *     {@link BigDecimal }
         *     
         */
        public void setMaximumMark(final BigDecimal value) {
            this.maximumMark = value;
        }

    }

}
