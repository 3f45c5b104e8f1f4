package si.quasara.blagajna.common.util.csvimport.parsers.person;

/**
 * Splits a full name written as last name first, "Novak Janez", into its parts.
 */
public class PersonRowParserHelper {

    /**
     * The first space-separated word, e.g. "A B C" gives "A". A single word is returned whole.
     */
    public static String parseLastName(String fullName) {
        String[] parts = fullName.split(" ");
        return parts.length > 1 ? parts[0] : fullName;
    }

    /**
     * Everything after the first space-separated word, e.g. "A B C" gives "B C". A single word is
     * returned whole.
     */
    public static String parseFirstName(String fullName) {
        String[] parts = fullName.split(" ");
        if (parts.length > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < parts.length; i++) {
                sb.append(parts[i]).append(" ");
            }
            return sb.toString().trim();
        }
        return fullName;
    }
}
