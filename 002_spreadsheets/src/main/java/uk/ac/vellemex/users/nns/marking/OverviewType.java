package uk.ac.vellemex.users.nns.marking;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OverviewType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OverviewType", propOrder = {
    "markingSchemeName",
    "version",
    "moduleCode",
    "moduleName"
})
public class OverviewType {

    // All four elements are required only in the schema sense, so they must appear in propOrder
    // order when a schema is applied.
    @XmlElement(name = "marking_scheme_name", required = true)
    protected String markingSchemeName;
    // Version is BigDecimal, so 1.10 and 1.1 compare equal with compareTo but are not equal under
    // equals, because their scales differ.
    @XmlElement(required = true)
    protected BigDecimal version;
    @XmlElement(name = "module_code", required = true)
    protected String moduleCode;
    @XmlElement(name = "module_name", required = true)
    protected String moduleName;
    // Highlighting is an XML attribute rather than an element, so it does not appear in propOrder.
    // It is still required by the schema.
    @XmlAttribute(name = "highlighting", required = true)
    protected String highlighting;

    /**
     * Gets the value of the markingSchemeName property.
     * 
     * @return the possible object is
     *     {@link String }
     *     
     */
    public String getMarkingSchemeName() {
        return markingSchemeName;
    }

    /**
     * Sets the value of the markingSchemeName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMarkingSchemeName(final String value) {
        this.markingSchemeName = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return the possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setVersion(final BigDecimal value) {
        this.version = value;
    }

    /**
     * Gets the value of the moduleCode property.
     * 
     * @return the possible object is
     *     {@link String }
     *     
     */
    public String getModuleCode() {
        return moduleCode;
    }

    /**
     * Sets the value of the moduleCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setModuleCode(final String value) {
        this.moduleCode = value;
    }

    /**
     * Gets the value of the moduleName property.
     * 
     * @return the possible object is
     *     {@link String }
     *     
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * Sets the value of the moduleName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setModuleName(final String value) {
        this.moduleName = value;
    }

    /**
     * Gets the value of the highlighting property.
     * 
     * @return the possible object is
     *     {@link String }
     *     
     */
    public String getHighlighting() {
        return highlighting;
    }

    /**
     * Sets the value of the highlighting property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHighlighting(final String value) {
        this.highlighting = value;
    }

}
