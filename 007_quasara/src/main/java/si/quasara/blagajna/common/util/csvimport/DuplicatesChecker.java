/*
 * Groups parsed person rows by a key and reports the keys that repeat. registerItem keeps the
 * first row seen for each key in uniques and appends every later row with the same key to a list
 * in duplicates. getDuplicatesString then pairs each later row with that first row.
 */
package si.quasara.blagajna.common.util.csvimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.util.csvimport.parsers.person.CsvParsedPersonData;
import si.quasara.common.util.StringUtils;

class DuplicatesChecker {

    private Map<String, CsvParsedPersonData> uniques = new HashMap<>();
    private Map<String, List<CsvParsedPersonData>> duplicates = new HashMap<>();

    public void registerItem(String key, CsvParsedPersonData data) {
        // The first row for a key is never stored in duplicates, so containsDuplicates is true
        // only once some key has been registered at least twice.
        if (uniques.containsKey(key)) {
            addDuplicate(key, data);
        } else {
            uniques.put(key, data);
        }
    }

    private void addDuplicate(String key, CsvParsedPersonData data) {
        List<CsvParsedPersonData> items = duplicates.get(key);
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(data);
        duplicates.put(key, items);
    }


    public boolean containsDuplicates() {
        return !duplicates.isEmpty();
    }

    public String getDuplicatesString() {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (String key : duplicates.keySet()) {
            for (CsvParsedPersonData duplicate : duplicates.get(key)) {

                CsvParsedPersonData duplicateWith = uniques.get(key);
                if (!first) {
                    builder.append("\n");
                }
                // Each output line holds the first-registered row followed by one later row. For
                // example, three rows with key K produce two lines, and both lines start with the
                // first K row.
                builder.append(StringUtils.build(", ", duplicateWith, duplicate));
                first = false;
            }

        }
        return builder.toString();
    }
}
