package uk.ac.vellemex.users.nns.marking;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "overview",
    "assessment",
    "configurations",
    "cohort"
})
@XmlRootElement(name = "markingscheme")
public class Markingscheme {

    // This is the root element markingscheme, and its children must appear in the propOrder
    // sequence. Overview and configurations are required only in the schema sense, so without
    // validation they may still come back null.
    @XmlElement(required = true)
    protected OverviewType overview;
    // Each repeated assessment element becomes one AssignmentType entry, and their order in the
    // file is kept.
    protected List<AssignmentType> assessment;
    @XmlElement(required = true)
    protected ConfigurationType configurations;
    // The cohort is optional, so getCohort returns null when the file has none.
    protected CohortType cohort;

    /**
     * Gets the value of the overview property.
     * 
     * @return the possible object is
     *     {@link OverviewType }
     *     
     */
    public OverviewType getOverview() {
        return overview;
    }

    /**
     * Sets the value of the overview property.
     * 
     * @param value
     *     allowed object is
     *     {@link OverviewType }
     *     
     */
    public void setOverview(final OverviewType value) {
        this.overview = value;
    }

    /**
     * Gets the value of the assessment property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the assessment property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAssessment().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AssignmentType }
     * 
     * 
     * @return list of assessments
     */
    public List<AssignmentType> getAssessment() {
        // Creating the list on first access means callers never get null, and what they add is
        // marshalled with the scheme.
        if (assessment == null) {
            assessment = new ArrayList<AssignmentType>();
        }
        return this.assessment;
    }

    /**
     * Gets the value of the configurations property.
     * 
     * @return the possible object is
     *     {@link ConfigurationType }
     *     
     */
    public ConfigurationType getConfigurations() {
        return configurations;
    }

    /**
     * Sets the value of the configurations property.
     * 
     * @param value
     *     allowed object is
     *     {@link ConfigurationType }
     *     
     */
    public void setConfigurations(final ConfigurationType value) {
        this.configurations = value;
    }

    /**
     * Gets the value of the cohort property.
     * 
     * @return the possible object is
     *     {@link CohortType }
     *     
     */
    public CohortType getCohort() {
        return cohort;
    }

    /**
     * Sets the value of the cohort property.
     * 
     * @param value
     *     allowed object is
     *     {@link CohortType }
     *     
     */
    public void setCohort(final CohortType value) {
        this.cohort = value;
    }

}
