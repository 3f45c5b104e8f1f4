package si.quasara.edavki.bon.data;

/**
 * Returned after successful deposition of a document, this is the identification of the document within E-davki system.
 *
 */
public class ExternalDocumentNumber {

    /**
     * Holds the number exactly as the service returned it, including null.
     */
    private String value;

    public ExternalDocumentNumber(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
