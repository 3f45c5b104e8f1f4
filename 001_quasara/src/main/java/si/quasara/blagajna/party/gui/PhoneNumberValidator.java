/*
 * Checks a phone number string by its allowed characters and its digit count, throwing a
 * ValidationException with a localized message at the first rule that fails.
 */
package si.quasara.blagajna.party.gui;

import si.quasara.common.ValidationException;
import si.quasara.common.gui.Validator;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

public class PhoneNumberValidator
        implements Validator<String>
{
    public static final int MAX_DIGITS = 17;
    public static final int MIN_DIGITS = 7;
    
    @Override
    public void validate(String text)
        throws ValidationException
    {
        // A null number passes, so an absent number is not rejected here.
        if (text == null) {
            return;
        }
        // The whole string must consist of characters from the class, and the plus quantifier
        // makes an empty string fail.
        if (! text.matches("^[\\d+\\s-()]+$")) {
            throw new ValidationException(
                    I18n.i18n("PhoneNumberValidator.InvalidCharacters",
                            "Phone number {0} can contains only digits, " +
                                    "whitespaces, +, - and round brackets.", text));
        }
        // Only digits count toward the limits, not separators. For example, "+386 41 234 567" has
        // 11 digits and passes, being within 7 to 17 inclusive.
        if (StringUtils.extractDigits(text).length() > MAX_DIGITS) {
            throw new ValidationException(
                    I18n.i18n("PhoneNumberValidator.ToLong",
                            "Phone number {0} to long. It can only contains {1} digits.",
                            text, MAX_DIGITS));
        }
        if (StringUtils.extractDigits(text).length() < MIN_DIGITS) {
            throw new ValidationException(
                    I18n.i18n("PhoneNumberValidator.ToShort",
                            "Phone number {0} should contain at least {1} digits.",
                            text, MIN_DIGITS));
        }
    }
    
    

}
