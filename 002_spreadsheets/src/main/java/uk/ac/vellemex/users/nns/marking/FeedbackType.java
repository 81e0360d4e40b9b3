package uk.ac.vellemex.users.nns.marking;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for feedbackType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "feedbackType", propOrder = {
    "studentId",
    "defaultIncluded",
    "feedback"
})
public class FeedbackType {
    
    // One feedback item may list zero or more student ids, and each repeated student_id element
    // adds one entry.
    @XmlElement(name = "student_id")
    protected List<String> studentId;
    // As a primitive, a missing default_included element reads as false rather than null.
    @XmlElement(name = "default_included")
    protected boolean defaultIncluded;
    // The feedback text is marked required, but that is only checked when a schema is applied
    // during unmarshalling.
    @XmlElement(required = true)
    protected String feedback;

    /**
     * Gets the value of the studentId property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the studentId property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStudentId().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     * @return List of student ID
     */
    public List<String> getStudentId() {
        // The list is created on first use, so it is never null and an item with no ids returns an
        // empty list.
        if (studentId == null) {
            studentId = new ArrayList<String>();
        }
        return this.studentId;
    }

    /**
     * Gets the value of the defaultIncluded property.
     * 
     * @return the default included
     */
    public boolean isDefaultIncluded() {
        return defaultIncluded;
    }

    /**
     * Sets the value of the defaultIncluded property.
     * 
     * @param value - whether this feedback is included by default
     */
    public void setDefaultIncluded(final boolean value) {
        this.defaultIncluded = value;
    }

    /**
     * Gets the value of the feedback property.
     * 
     * @return the possible object is
     *     {@link String }
     *     
     */
    public String getFeedback() {
        return feedback;
    }

    /**
     * Sets the value of the feedback property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFeedback(final String value) {
        this.feedback = value;
    }

}
