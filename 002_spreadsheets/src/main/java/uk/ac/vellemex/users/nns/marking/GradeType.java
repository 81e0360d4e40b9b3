package uk.ac.vellemex.users.nns.marking;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for gradeType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "gradeType", propOrder = {
    "grade",
    "mark",
    "feedback",
    "optionalFeedback"
})
public class GradeType {

    @XmlElement(required = true)
    protected String grade;
    @XmlElement(required = true)
    protected BigDecimal mark;
    protected String feedback;
    @XmlElement(name = "optional_feedback")
    protected List<FeedbackType> optionalFeedback;

    /**
     * Gets the value of the grade property.
     * 
     * @return the name of the grade
     */
    public String getGrade() {
        return grade;
    }

    /**
     * Sets the value of the grade property.
     * 
     * @param value - the name of the grade
     */
    public void setGrade(final String value) {
        this.grade = value;
    }

    /**
     * Gets the value of the mark property.
     * 
     * @return the mark of the grade
     */
    public BigDecimal getMark() {
        return mark;
    }

    /**
     * Sets the value of the mark property.
     * 
     * @param value - the mark of the grade
     */
    public void setMark(final BigDecimal value) {
        this.mark = value;
    }

    /**
     * Gets the value of the feedback property.
     * 
     * @return the feedback of the grade
     */
    public String getFeedback() {
        return feedback;
    }

    /**
     * Sets the value of the feedback property.
     * 
     * @param value - the feedback of the grade
     */
    public void setFeedback(final String value) {
        this.feedback = value;
    }

    /**
     * Gets the value of the optionalFeedback property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the optionalFeedback property.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FeedbackType }
     * 
     * @return a list of optional feedback items
     */
    public List<FeedbackType> getOptionalFeedback() {
        if (optionalFeedback == null) {
            optionalFeedback = new ArrayList<FeedbackType>();
        }
        return this.optionalFeedback;
    }

}
