package si.quasara.opal.dto;

/**
 * The partner of a document, given by its code in Opal.
 */
public class DocumentPartner {

    private String code;

    public DocumentPartner() {
    }

    public DocumentPartner(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
