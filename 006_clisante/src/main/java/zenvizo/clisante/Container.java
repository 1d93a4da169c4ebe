/*
 * Mutable holder with three slots that request handlers share; ExecVitaleHandler puts the last
 * successfully parsed card record into the vitale slot, and each getter returns whatever its
 * setter last stored.
 */
package zenvizo.clisante;

public class Container {

    /**
     * These two slots are typed Object, so any record type can be stored, such as the
     * DomMappedRecord set by ExecVitaleHandler.
     */
    Object cpsContainer;
    Object vitaleContainer;
    LicenseContainer licenseContainer;


    public Object getCpsContainer() {
        return cpsContainer;
    }

    public void setCpsContainer(Object cpsContainer) {
        this.cpsContainer = cpsContainer;
    }

    public Object getVitaleContainer() {
        return vitaleContainer;
    }

    public void setVitaleContainer(Object vitaleContainer) {
        this.vitaleContainer = vitaleContainer;
    }

    public LicenseContainer getLicenseContainer() {
        return licenseContainer;
    }

    public void setLicenseContainer(LicenseContainer licenseContainer) {
        this.licenseContainer = licenseContainer;
    }
}
