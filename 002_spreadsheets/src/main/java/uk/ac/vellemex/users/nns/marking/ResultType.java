package uk.ac.vellemex.users.nns.marking;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for resultType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resultType", propOrder = {
    "studentId",
    "flag",
    "marks"
})
public class ResultType {

    @XmlElement(name = "student_id", required = true)
    protected String studentId;
    protected String flag;
    protected ResultType.Marks marks;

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
     * Gets the value of the flag property.
     * 
     * @return the flag of this result
     */
    public String getFlag() {
        return flag;
    }

    /**
     * Sets the value of the flag property.
     * 
     * @param value - the flag of this result
     */
    public void setFlag(final String value) {
        this.flag = value;
    }

    /**
     * Gets the value of the marks property.
     * 
     * @return the possible object is
     *     {@link ResultType.Marks }
     *     
     */
    public ResultType.Marks getMarks() {
        return marks;
    }

    /**
     * Sets the value of the marks property.
     * 
     * @param value
     *     allowed object is
     *     {@link ResultType.Marks }
     *     
     */
    public void setMarks(final ResultType.Marks value) {
        this.marks = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "grade",
        "mark"
    })
    public static class Marks {

        protected String grade;
        protected BigDecimal mark;

        /**
         * Gets the value of the grade property.
         * 
         * @return the grade awarded
         */
        public String getGrade() {
            return grade;
        }

        /**
         * Sets the value of the grade property.
         * 
         * @param value - the grade awarded
         */
        public void setGrade(final String value) {
            this.grade = value;
        }

        /**
         * Gets the value of the mark property.
         * 
         * @return the mark awarded
         */
        public BigDecimal getMark() {
            return mark;
        }

        /**
         * Sets the value of the mark property.
         * 
         * @param value - the mark awarded
         */
        public void setMark(final BigDecimal value) {
            this.mark = value;
        }

    }

}
