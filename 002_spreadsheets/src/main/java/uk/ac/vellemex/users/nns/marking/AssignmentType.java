package uk.ac.vellemex.users.nns.marking;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for assignmentType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "assignmentType", propOrder = {
    "name",
    "description",
    "percentage",
    "coveringNote",
    "defaultIndividualFeedback",
    "tasks",
    "results"
})
public class AssignmentType {

    @XmlElement(required = true)
    protected String name;
    protected String description;
    @XmlElement(required = true)
    protected BigDecimal percentage;
    @XmlElement(name = "covering_note")
    protected String coveringNote;
    @XmlElement(name = "default_individual_feedback")
    protected String defaultIndividualFeedback;
    @XmlElement(required = true)
    protected AssignmentType.Tasks tasks;
    protected List<IndividualFeedbackType> results;

    /**
     * Gets the value of the name property.
     * 
     * @return the name of the assessment
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value - the name of the assessment
     */
    public void setName(final String value) {
        this.name = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return the description of the assessment
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value - the description of the assessment
     */
    public void setDescription(final String value) {
        this.description = value;
    }

    /**
     * Gets the value of the percentage property.
     * 
     * @return the share of the module mark
     */
    public BigDecimal getPercentage() {
        return percentage;
    }

    /**
     * Sets the value of the percentage property.
     * 
     * @param value - the share of the module mark
     */
    public void setPercentage(final BigDecimal value) {
        this.percentage = value;
    }

    /**
     * Gets the value of the coveringNote property.
     * 
     * @return the covering note of the assessment
     */
    public String getCoveringNote() {
        return coveringNote;
    }

    /**
     * Sets the value of the coveringNote property.
     * 
     * @param value - the covering note of the assessment
     */
    public void setCoveringNote(final String value) {
        this.coveringNote = value;
    }

    /**
     * Gets the value of the defaultIndividualFeedback property.
     * 
     * @return the default individual feedback
     */
    public String getDefaultIndividualFeedback() {
        return defaultIndividualFeedback;
    }

    /**
     * Sets the value of the defaultIndividualFeedback property.
     * 
     * @param value - the default individual feedback
     */
    public void setDefaultIndividualFeedback(final String value) {
        this.defaultIndividualFeedback = value;
    }

    /**
     * Gets the value of the tasks property.
     * 
     * @return the possible object is
     *     {@link AssignmentType.Tasks }
     *     
     */
    public AssignmentType.Tasks getTasks() {
        return tasks;
    }

    /**
     * Sets the value of the tasks property.
     * 
     * @param value
     *     allowed object is
     *     {@link AssignmentType.Tasks }
     *     
     */
    public void setTasks(final AssignmentType.Tasks value) {
        this.tasks = value;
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
     * Objects of the following type(s) are allowed in the list
     * {@link IndividualFeedbackType }
     * 
     * @return the individual feedback of the students
     */
    public List<IndividualFeedbackType> getResults() {
        if (results == null) {
            results = new ArrayList<IndividualFeedbackType>();
        }
        return this.results;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "taskItem"
    })
    public static class Tasks {

        @XmlElement(name = "task_item")
        protected List<TaskType> taskItem;

        /**
         * Gets the value of the taskItem property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the taskItem property.
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link TaskType }
         * 
         * @return the tasks of the assessment
         */
        public List<TaskType> getTaskItem() {
            if (taskItem == null) {
                taskItem = new ArrayList<TaskType>();
            }
            return this.taskItem;
        }

    }

}
