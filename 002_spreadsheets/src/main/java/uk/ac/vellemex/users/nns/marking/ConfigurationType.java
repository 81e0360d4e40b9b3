package uk.ac.vellemex.users.nns.marking;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ConfigurationType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationType", propOrder = {
    "studentListName",
    "studentListIdColumn",
    "studentListNameColumn",
    "studentListEmailColumn",
    "studentListFirstStudentRow",
    "feedbackDefaultWidth",
    "individualCommentsDefaultWidth",
    "marksColumnsDefaultWidth",
    "studentIdDefaultWidth",
    "gradeDescriptionRowHeightInPoints",
    "passmark",
    "sheetMagnification",
    "coveringNote"
})
public class ConfigurationType {

    // The XML uses snake_case names from the name attribute, while propOrder lists the Java field
    // names. Renaming a field therefore means changing propOrder as well, and changing a name
    // attribute stops existing files from binding.
    @XmlElement(name = "student_list_name")
    protected String studentListName;
    // Column and row numbers are BigInteger, so any size is accepted. Converting with intValue
    // keeps only the low 32 bits, so a value above 2147483647 comes back wrong.
    @XmlElement(name = "student_list_id_column")
    protected BigInteger studentListIdColumn;
    @XmlElement(name = "student_list_name_column")
    protected BigInteger studentListNameColumn;
    @XmlElement(name = "student_list_email_column")
    protected BigInteger studentListEmailColumn;
    // All settings except passmark are optional. Any that is missing stays null, so callers must
    // supply their own default before unboxing.
    @XmlElement(name = "student_list_first_student_row")
    protected BigInteger studentListFirstStudentRow;
    // The width values are kept exactly as written, with no unit conversion or range check in this
    // class.
    @XmlElement(name = "feedback_default_width")
    protected BigInteger feedbackDefaultWidth;
    @XmlElement(name = "individual_comments_default_width")
    protected BigInteger individualCommentsDefaultWidth;
    @XmlElement(name = "marks_columns_default_width")
    protected BigInteger marksColumnsDefaultWidth;
    @XmlElement(name = "student_id_default_width")
    protected BigInteger studentIdDefaultWidth;
    // A height given in points is still a whole number here. A decimal such as 12.5 is not a valid
    // integer and will not bind.
    @XmlElement(name = "grade_description_row_height_in_points")
    protected BigInteger gradeDescriptionRowHeightInPoints;
    // Passmark is BigDecimal, so a value such as 39.5 keeps its decimal digits exactly. The
    // required flag is only checked when a schema is applied, so without one this can still be
    // null.
    @XmlElement(required = true)
    protected BigDecimal passmark;
    // Magnification is taken as written, and this class applies no bounds to it.
    @XmlElement(name = "sheet_magnification")
    protected BigInteger sheetMagnification;
    // The covering note is free text. A missing element gives null, which is not the same as an
    // empty string.
    @XmlElement(name = "covering_note")
    protected String coveringNote;

    /**
     * Gets the value of the studentListName property.
     * 
     * @return the possible object is
     *     {@link String }
     *     
     */
    public String getStudentListName() {
        return studentListName;
    }

    /**
     * Sets the value of the studentListName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudentListName(String value) {
        this.studentListName = value;
    }

    /**
     * Gets the value of the studentListIdColumn property.
     * 
     * @return the possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getStudentListIdColumn() {
        return studentListIdColumn;
    }

    /**
     * Sets the value of the studentListIdColumn property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setStudentListIdColumn(BigInteger value) {
        this.studentListIdColumn = value;
    }

    /**
     * Gets the value of the studentListNameColumn property.
     * 
     * @return the possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getStudentListNameColumn() {
        return studentListNameColumn;
    }

    /**
     * Sets the value of the studentListNameColumn property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setStudentListNameColumn(BigInteger value) {
        this.studentListNameColumn = value;
    }

    /**
     * Gets the value of the studentListEmailColumn property.
     * 
     * @return the possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getStudentListEmailColumn() {
        return studentListEmailColumn;
    }

    /**
     * Sets the value of the studentListEmailColumn property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setStudentListEmailColumn(BigInteger value) {
        this.studentListEmailColumn = value;
    }

    /**
     * Gets the value of the studentListFirstStudentRow property.
     * 
     * @return the possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getStudentListFirstStudentRow() {
        return studentListFirstStudentRow;
    }

    /**
     * Sets the value of the studentListFirstStudentRow property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setStudentListFirstStudentRow(BigInteger value) {
        this.studentListFirstStudentRow = value;
    }

    /**
     * Gets the value of the feedbackDefaultWidth property.
     * 
     * @return the possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getFeedbackDefaultWidth() {
        return feedbackDefaultWidth;
    }

    /**
     * Sets the value of the feedbackDefaultWidth property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setFeedbackDefaultWidth(BigInteger value) {
        this.feedbackDefaultWidth = value;
    }

    /**
     * Gets the value of the individualCommentsDefaultWidth property.
     * 
     * @return the possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getIndividualCommentsDefaultWidth() {
        return individualCommentsDefaultWidth;
    }

    /**
     * Sets the value of the individualCommentsDefaultWidth property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setIndividualCommentsDefaultWidth(BigInteger value) {
        this.individualCommentsDefaultWidth = value;
    }

    /**
     * Gets the value of the marksColumnsDefaultWidth property.
     * 
     * @return the possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getMarksColumnsDefaultWidth() {
        return marksColumnsDefaultWidth;
    }

    /**
     * Sets the value of the marksColumnsDefaultWidth property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setMarksColumnsDefaultWidth(BigInteger value) {
        this.marksColumnsDefaultWidth = value;
    }

    /**
     * Gets the value of the studentIdDefaultWidth property.
     * 
     * @return the possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getStudentIdDefaultWidth() {
        return studentIdDefaultWidth;
    }

    /**
     * Sets the value of the studentIdDefaultWidth property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setStudentIdDefaultWidth(BigInteger value) {
        this.studentIdDefaultWidth = value;
    }

    /**
     * Gets the value of the gradeDescriptionRowHeightInPoints property.
     * 
     * @return the possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getGradeDescriptionRowHeightInPoints() {
        return gradeDescriptionRowHeightInPoints;
    }

    /**
     * Sets the value of the gradeDescriptionRowHeightInPoints property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setGradeDescriptionRowHeightInPoints(BigInteger value) {
        this.gradeDescriptionRowHeightInPoints = value;
    }

    /**
     * Gets the value of the passmark property.
     * 
     * @return the possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getPassmark() {
        return passmark;
    }

    /**
     * Sets the value of the passmark property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setPassmark(BigDecimal value) {
        this.passmark = value;
    }

    /**
     * Gets the value of the sheetMagnification property.
     * 
     * @return the possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getSheetMagnification() {
        return sheetMagnification;
    }

    /**
     * Sets the value of the sheetMagnification property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setSheetMagnification(BigInteger value) {
        this.sheetMagnification = value;
    }

    /**
     * Gets the value of the coveringNote property.
     * 
     * @return the possible object is
     *     {@link String }
     *     
     */
    public String getCoveringNote() {
        return coveringNote;
    }

    /**
     * Sets the value of the coveringNote property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCoveringNote(String value) {
        this.coveringNote = value;
    }

}
