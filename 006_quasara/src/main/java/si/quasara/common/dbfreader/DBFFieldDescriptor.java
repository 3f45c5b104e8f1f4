package si.quasara.common.dbfreader;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * One field of a table as its descriptor gives it: name, type code, length in bytes and number
 * of decimals. parse turns the field's text in a record into its value.
 */
public class DBFFieldDescriptor {

    private String name;
    private char dataType;
    private int length;
    private int decimalCount;

    public DBFFieldDescriptor(String name, char dataType, int length, int decimalCount) {
        this.name = name;
        this.dataType = dataType;
        this.length = length;
        this.decimalCount = decimalCount;
    }

    public String getName() {
        return name;
    }

    public char getDataType() {
        return dataType;
    }

    public int getLength() {
        return length;
    }

    public int getDecimalCount() {
        return decimalCount;
    }

    /**
     * Character fields ('C') and unknown types keep their text as it stands, padding included.
     * Numbers ('N', 'F') give a Double, dates ('D', yyyyMMdd) a Date and logicals ('L') a
     * Boolean; a blank or undecided ('?') value gives null.
     */
    public Object parse(String value) throws DBFException {
        String trimmed = value.trim();
        switch (dataType) {
            case 'N':
            case 'F':
                try {
                    return trimmed.length() == 0 ? null : Double.valueOf(trimmed);
                } catch (NumberFormatException e) {
                    throw new DBFException("Invalid number in field " + name + ": " + value, e);
                }
            case 'D':
                try {
                    return trimmed.length() == 0 ? null : new SimpleDateFormat("yyyyMMdd").parse(trimmed);
                } catch (ParseException e) {
                    throw new DBFException("Invalid date in field " + name + ": " + value, e);
                }
            case 'L':
                if (trimmed.length() == 1 && "TtYy".contains(trimmed)) {
                    return Boolean.TRUE;
                }
                return trimmed.length() == 1 && "FfNn".contains(trimmed) ? Boolean.FALSE : null;
            default:
                return value;
        }
    }
}
