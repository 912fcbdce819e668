package de.sollazo.weekliwebwidgets.services;

/**
 * Brochure document data class: a publication document with its validity. Stored by {@link WISProductServices}
 * in the offline index.json.
 */
public class WISBrochureDocument extends WISPublicationDocument {

    /**
     * Validity bounds are kept as the strings they arrive in; nothing here parses or compares
     * them.
     */
    private String validFrom;
    private String validTo;

    public String getValidFrom() {
        return validFrom;
    }
    public String getValidTo() {
        return validTo;
    }
    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }
    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }
}
