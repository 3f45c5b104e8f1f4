package si.quasara.talvavio.cloudservice.dto;

/**
 * One field of a CSV document record: its name, type name and value as text.
 */
public class DocumentDataItem {

    private final String key;
    private final String type;
    private final String value;

    public DocumentDataItem(final String key, final String type, final String value) {
        this.key = key;
        this.type = type;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
