/*
 * Checks a terminal ID against a fixed list of full-match regular expressions, each a prefix, a
 * hyphen and a fixed number of digits. When the check fails, it builds the validation message from
 * that same list, shown in readable form.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.StringUtils;

public class AdyenTerminalIdValidator {

    /**
     * Each entry must match the whole ID. For example, "P630-123456789" passes, but
     * "P630-12345678" fails because it has only eight digits.
     */
    private static final List<String> VALID_PATTERNS = Arrays.asList("e280-\\d{9}",
                                                                     "e285p-\\d{9}",
                                                                     "S1F2-\\d{15}",
                                                                     "S1E2L-\\d{15}",
                                                                     "S1E-\\d{15}",
                                                                     "AMS1-\\d{15}",
                                                                     "P400Plus-\\d{9}",
                                                                     "V400cPlus-\\d{9}",
                                                                     "P630-\\d{9}");

    /**
     * The exception carries the field and a translated message whose default text lists the
     * allowed formats.
     */
    public void validateField(String terminalId, MgTextField field) throws FieldValidationException {
        if (!isValid(terminalId)) {
            throw new FieldValidationException(I18n.i18n("WorkstationServiceForm.PaymentTerminalIdNotValid.Message",
                                                                         "Please enter valid terminal ID. Possible values:\n{0}",
                                                                         getPossibleValuesLiteral()), field);
        }
    }

    /**
     * Each pattern is compiled again on every call. The result is true as soon as any pattern
     * matches the entire string.
     */
    public boolean isValid(String terminalId) {
        return VALID_PATTERNS.stream()
                .anyMatch(pattern -> Pattern.compile(pattern).matcher(terminalId).matches());
    }

    /**
     * For each pattern, the digit count n in its trailing digit quantifier is read, and that part
     * is replaced by n 'N' characters. For example, "e280-\\d{9}" becomes "e280-NNNNNNNNN". A
     * pattern without that suffix is kept as it is, and the results are joined with newlines.
     */
    private String getPossibleValuesLiteral() {
        return VALID_PATTERNS.stream()
                .map(pattern -> {
                    final Matcher matcher = Pattern.compile(".*-\\\\d\\{(\\d*)\\}$").matcher(pattern);
                    if (matcher.find()) {
                        int numberOfDigits = Integer.parseInt(matcher.group(1));
                        return pattern.replaceAll("\\\\d\\{\\d+\\}", StringUtils.repeatChar('N', numberOfDigits));
                    }
                    return pattern;
                })
                .collect(Collectors.joining("\n"));

    }

}
