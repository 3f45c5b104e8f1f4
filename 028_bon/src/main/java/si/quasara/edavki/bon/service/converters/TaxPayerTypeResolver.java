/*
 * Infers the taxpayer type from a name: SP when it contains "s.p." after removing whitespace and
 * lowercasing, otherwise PO.
 */
package si.quasara.edavki.bon.service.converters;

import si.quasara.edavki.bon.service.dto.common.TaxPayerType;

public class TaxPayerTypeResolver {

    TaxPayerType guessTypeFromName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name should not be null");
        }

        if (removeSpaces(name).toLowerCase().contains("s.p.")) {
            return TaxPayerType.SP;
        }

        return TaxPayerType.PO;
    }

    public static String removeSpaces(String str) {
        // The pattern \s matches any whitespace character, so "S. P." becomes "S.P.".
        return str.replaceAll("\\s", "");
    }
}
