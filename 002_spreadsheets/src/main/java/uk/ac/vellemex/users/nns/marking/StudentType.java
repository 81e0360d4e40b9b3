package uk.ac.vellemex.users.nns.marking;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for StudentType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StudentType", propOrder = {
    "id",
    "name",
    "email"
})
public class StudentType {

    @XmlElement(required = true)
    protected String id;
    protected String name;
    protected String email;

    /**
     * Gets the value of the id property.
     * 
     * @return the student ID
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value - a student ID
     */
    public void setId(final String value) {
        this.id = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return the student's name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value - the student's name
     */
    public void setName(final String value) {
        this.name = value;
    }

    /**
     * Gets the value of the email property.
     * 
     * @return the student's e-mail address
     */
    public String getEmail() {
        return email;
    }

    /**
     * Sets the value of the email property.
     * 
     * @param value - the student's e-mail address
     */
    public void setEmail(final String value) {
        this.email = value;
    }

}
