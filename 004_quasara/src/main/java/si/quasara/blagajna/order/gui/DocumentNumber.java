/*
 * Value object for a document number, holding its parts, a stored full text, a cancelled flag and
 * an optional formatter. Parsing and the default text both go through the application-wide
 * DocumentNumberFormat from DocumentNumberFormatFactory. An attached DocumentNumberFormatter can
 * replace the displayed text. Ordering uses only the prefix and numeric parts, whereas equality
 * also compares the stored text, suffix and cancelled flag.
 */
package si.quasara.blagajna.order.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * Številka dokumenta, od leve proti desni:
 * <ul>
 * <li>string prefix;</li>
 * <li>year;
 * <li>number prefix;
 * <li>število;
 * <li>string suffix;
 * </ul>
 */
public class DocumentNumber implements Comparable<DocumentNumber> {
    public static final char SEPARATOR = '-';

    private String fullNumber;
    private String prefix;
    private final int year;
    private final int numberPrefix;
    private final long number;
    private String suffix;
    private boolean cancelled;
    private DocumentNumberFormatter formatter;

    public DocumentNumber(String prefix, int year, Integer numberPrefix, long number, String suffix) {
        this(prefix, year, numberPrefix, number, suffix, null);
    }

    /**
     * Prefix and suffix are passed through ObjectUtils.coalesce with an empty-string fallback, and
     * a null number prefix falls back to HibernateUtils.getIdSuffix(). The full text is derived
     * last because the format reads the other fields through the getters.
     */
    public DocumentNumber(String prefix, int year, Integer numberPrefix, long number, String suffix, String fullNumber) {
        this.prefix = ObjectUtils.coalesce(prefix, ""); //$NON-NLS-1$
        this.year = year;
        this.numberPrefix = numberPrefix == null ? HibernateUtils.getIdSuffix() : numberPrefix.intValue();
        this.number = number;
        this.suffix = ObjectUtils.coalesce(suffix, ""); //$NON-NLS-1$
        this.fullNumber = fullNumber == null ? getFormat().format(this) : fullNumber;
    }

    /**
     * Compares prefix, then year, number prefix and number. Suffix and cancellation are ignored,
     * so two numbers can compare as 0 without being equal.
     */
    public int compareTo(DocumentNumber o) {
        if (prefix.compareTo(o.prefix) != 0) {
            return prefix.compareTo(o.prefix);
        }
        if (year != o.year) {
            return year - o.year;
        }
        if (numberPrefix != o.numberPrefix) {
            return numberPrefix - o.numberPrefix;
        }
        if (number != o.number) {
            return (int) (number - o.number);
        }
        return 0;
    }

    /**
     * Cancelled numbers get a localized short marker, "(C)" by default, after the displayed text.
     */
    public String toString() {
        return getFullNumber() + (cancelled ? I18n.i18n("DocumentNumber.ShortCancelledDescription", "(C)") : ""); //$NON-NLS-1$
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getYear() {
        return year;
    }

    public String getSuffix() {
        return suffix;
    }

    public long getNumber() {
        return number;
    }

    public int getNumberPrefix() {
        return numberPrefix;
    }

    /**
     * Returns the stored text and bypasses any formatter.
     */
    public String getFullNumberUserType() {
        return fullNumber;
    }

    public void setFormatter(DocumentNumberFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * An attached formatter wins only when it accepts this number; otherwise the text stored at
     * construction is returned.
     */
    public String getFullNumber() {
        if (formatter != null && formatter.isFormatPossible(this)) {
            return formatter.format(this);
        }
        return fullNumber;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * The formatter is not compared, so numbers that differ only in their attached formatter are
     * equal. A cancelled and an uncancelled copy are not equal.
     */
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof DocumentNumber)) return false;

        DocumentNumber that = (DocumentNumber)o;

        if(cancelled != that.cancelled) return false;
        if(number != that.number) return false;
        if(numberPrefix != that.numberPrefix) return false;
        if(year != that.year) return false;
        if(fullNumber != null ? !fullNumber.equals(that.fullNumber) : that.fullNumber != null) return false;
        if(prefix != null ? !prefix.equals(that.prefix) : that.prefix != null) return false;
        if(suffix != null ? !suffix.equals(that.suffix) : that.suffix != null) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = (fullNumber != null ? fullNumber.hashCode() : 0);
        result = 31 * result + (prefix != null ? prefix.hashCode() : 0);
        result = 31 * result + year;
        result = 31 * result + numberPrefix;
        result = 31 * result + (int)(number ^ (number >>> 32));
        result = 31 * result + (suffix != null ? suffix.hashCode() : 0);
        result = 31 * result + (cancelled ? 1 : 0);
        return result;
    }

    /**
     * Any exception thrown by the configured parser makes the string invalid.
     */
    public static boolean isValidDocumentNumber(String str) {
        try{
            parse(str);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * A valid document number that carries no suffix.
     */
    public static boolean isValidDocumentNumberWithoutSuffix(String str) {
        try {
            // A parse failure gives false, just like a non-empty suffix; for example, "07-1234A"
            // is rejected under the default format.
            return StringUtils.isEmptyOrNull(parse(str).getSuffix());
        } catch (Exception e) {
            return false;
        }
    }

    public static DocumentNumber parse(String str) {
        return getFormat().parse(str);
    }

    private static DocumentNumberFormat getFormat() {
        return DocumentNumberFormatFactory.getFormat();
    }
}
