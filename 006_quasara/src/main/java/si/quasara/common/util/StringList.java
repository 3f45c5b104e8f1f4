/*
 * Collects strings and joins them with the separator in toString, wrapping the result as " (" ...
 * ") " when parentheses are enabled and the list is not empty.
 */
package si.quasara.common.util;

import java.util.ArrayList;
import java.util.List;

public class StringList {
    private List<String> stringList = new ArrayList<String>();

    private String separator;
    private boolean includeParenthesis;

    public StringList(String separator) {
        this(separator, false);
    }

    public StringList(String separator, boolean includeParenthesis) {
        this.separator = separator;
        this.includeParenthesis = includeParenthesis;
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(includeParenthesis && !stringList.isEmpty() ? " (" : "");
        for (int i = 0; i < stringList.size(); i++) {
            // Every element except the last gets the separator; for example "a" and "b" with " AND
            // " and parentheses give " (a AND b) ".
            String s = stringList.get(i) + (separator);
            if (i == stringList.size() - 1) {
                s = stringList.get(i);
            }
            result.append(s);
            if (i == stringList.size() - 1) {
                result.append(includeParenthesis ? ") " : "");
            }
        }
        return result.toString();
    }

    public void add(String condition) {
        stringList.add(condition);
    }

    public boolean isEmpty() {
        return stringList.isEmpty();
    }
}
