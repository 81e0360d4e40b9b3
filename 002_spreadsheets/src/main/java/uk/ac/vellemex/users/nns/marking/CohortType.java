package uk.ac.vellemex.users.nns.marking;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CohortType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CohortType", propOrder = {
    "year",
    "students"
})
public class CohortType {

    // The year is kept as text, so no numeric check or range applies to it here.
    @XmlElement(required = true)
    protected String year;
    // Each repeated students element becomes one entry. An absent element leaves the field null
    // until the getter is first called.
    protected List<StudentType> students;

    /**
     * Gets the value of the year property.
     * 
     * @return the possible object is
     *     {@link String }
     *     
     */
    public String getYear() {
        return year;
    }

    /**
     * Sets the value of the year property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setYear(String value) {
        this.year = value;
    }

    /**
     * Gets the value of the students property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the students property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStudents().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StudentType }
     * 
     * 
     * @return List of students
     */
    public List<StudentType> getStudents() {
        // Creating the list on demand means callers never get null and can add to the result
        // directly.
        if (students == null) {
            students = new ArrayList<StudentType>();
        }
        return this.students;
    }

}
