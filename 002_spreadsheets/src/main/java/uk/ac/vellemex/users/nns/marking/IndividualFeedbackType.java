package uk.ac.vellemex.users.nns.marking;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for individualFeedbackType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "individualFeedbackType", propOrder = {
    "studentId",
    "individualFeedback",
    "nonSubmission"
})
public class IndividualFeedbackType {

    // Unlike FeedbackType, this holds exactly one student id per entry, not a list.
    @XmlElement(name = "student_id", required = true)
    protected String studentId;
    @XmlElement(name = "individual_feedback", required = true)
    protected String individualFeedback;
    // As a primitive, nonSubmission is false whenever the element is absent.
    @XmlElement(name = "non_submission")
    protected boolean nonSubmission;

    /**
     * Gets the value of the studentId property.
     * 
     * @return the student ID
     */
    public String getStudentId() {
        return studentId;
    }

    /**
     * Sets the value of the studentId property.
     * 
     * @param value - a student ID
     */
    public void setStudentId(final String value) {
        this.studentId = value;
    }

    /**
     * Gets the value of the individualFeedback property.
     *     
     * @return the actual comment
     */
    public String getIndividualFeedback() {
        return individualFeedback;
    }

    /**
     * Sets the value of the individualFeedback property.
     * 
     * @param value - comment
     */
    public void setIndividualFeedback(final String value) {
        this.individualFeedback = value;
    }

    /**
     * Gets the value of the nonSubmission property.
     * 
     * @return whether this student has not submitted the work
     */
    public boolean isNonSubmission() {
        return nonSubmission;
    }

    /**
     * Sets the value of the nonSubmission property.
     * 
     * @param value - whether this student has not submitted the work
     */
    public void setNonSubmission(final boolean value) {
        this.nonSubmission = value;
    }

}
