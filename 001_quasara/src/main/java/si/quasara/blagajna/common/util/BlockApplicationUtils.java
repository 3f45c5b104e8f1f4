/*
 * Builds and checks the codes used to block and unblock the application. A random request code is
 * shown to the user, a matching unblock code is derived from it, and parseUnblockCode validates
 * user input by recomputing the expected code. Unblocker then writes the resulting block date, or
 * the silent block date, into GlobalSettings and makes the whole JVM reload them. The QuasaraDos
 * methods derive a separate family of numeric codes from a request code with BigDecimal
 * arithmetic. main runs many generate-and-parse round trips and prints any that do not return the
 * requested extension.
 */
package si.quasara.blagajna.common.util;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class BlockApplicationUtils
{
    /**
     * Shared generator used by generateRequestCode.
     */
    public static Random random = new Random();
    /**
     * Suffix appended to every generated request code; an eight-character request code ending with
     * it enables the silent flag digits and the six-digit numeric part.
     */
    public static final String SILENT_UNBLOCK_SUPPORTED_EXTENSION = "99";

    /**
     * @param unblockCode  Code that the user wrote in
     */
    public static Unblocker parseUnblockCode(String requestCode, String unblockCode)
    {
        try
        {
            // Only twelve characters are accepted: six code digits, two extension digits, two
            // silent-flag digits and a two-digit checksum. That is the layout generateUnblockCode
            // produces for request codes that support silent mode.
            if (unblockCode.length() != 12)
            {
                //If unblock code is invalid disible parsing
                return new Unblocker(-1);
            }
            // Validation regenerates the code from the parsed extension and silent flag and
            // compares whole strings, so any altered digit, including a checksum digit, yields -1.
            int extensionInDays = Integer.parseInt(unblockCode.substring(6, 8));
            boolean isSilent = unblockCode.substring(8, 10).equals("01");

            String expectedUnblockCode = generateUnblockCode(extensionInDays, requestCode, isSilent);

            return new Unblocker(expectedUnblockCode.equals(unblockCode) ? extensionInDays : -1, isSilent);
        }
        catch (NumberFormatException e)
        {
            // A non-numeric extension field gives an invalid Unblocker rather than an exception.
            return new Unblocker(-1);
        }
    }

    public static String generateUnblockCode(int extensionInDays, String requestCode, boolean silentUnblock)
    {
        try
        {
            //Use only first 6 digits for silent unblock
            int requestInt = isSilentModeSupported(requestCode) ? Integer.parseInt(requestCode.substring(0, 6)) : Integer.parseInt(requestCode);
            String extensionStr = padNumber(extensionInDays, 2);
            // The request number is XORed with a fixed constant, reduced modulo 1000000 and
            // zero-padded, so the code part is always six digits.
            String unblockCode = padNumber((requestInt ^ 0x457d3) % 1000000, 6);

            // Request codes without the silent suffix get no flag digits, which gives a
            // ten-character code.
            String silentParam = isSilentModeSupported(requestCode) ? (silentUnblock ? "01" : "00") : "";

            // The checksum covers extension, code and flag in that order, while the returned
            // string orders them code, extension, flag, checksum.
            String checksum = calculateChecksum(extensionStr + unblockCode + silentParam);

            return unblockCode + extensionStr + silentParam + checksum;
        }
        catch (NumberFormatException e)
        {
            // A non-numeric request code reaches the caller as a UserException.
            throw new UserException("Napačna koda.");
        }
    }

    private static boolean isSilentModeSupported(String requestCode)
    {
        // Example: "12345699" qualifies, while "123456" and "12345698" do not.
        return requestCode.length() == 8 && requestCode.substring(6, 8).equals(SILENT_UNBLOCK_SUPPORTED_EXTENSION);
    }

    public static String calculateChecksum(String code)
    {
        int checksum = 0;
        for (int i = 0; i < code.length(); i++)
        {
            // Each character must be a digit, or parseInt throws NumberFormatException. Each step
            // multiplies by 7 and adds ten minus the digit: for "01" that gives 0*7+10 = 10, then
            // 10*7+9 = 79. For the ten digits built by generateUnblockCode, the total stays at
            // most 470792080, inside int range.
            int digit = Integer.parseInt(String.valueOf(code.charAt(i)));
            checksum = checksum * 7 + (10 - digit);
        }
        // Only the last two decimal digits are kept, zero-padded, so 7 becomes "07".
        return padNumber(checksum % 100, 2);
    }

    public static String generateRequestCode()
    {
        // Always eight characters, six zero-padded random digits plus the silent suffix, so every
        // generated request code supports silent unblock.
        return padNumber(random.nextInt(1000000), 6) + SILENT_UNBLOCK_SUPPORTED_EXTENSION;
    }

    public static String padNumber(int number, int numChars)
    {
        // Left-pads with zeros, e.g. padNumber(5, 2) gives "05".
        return StringUtils.leftPad(String.valueOf(number), numChars, '0');
    }

    public static void main(String[] args)
    {
        //Tests
        for (int i = 0; i < 1000; i++)
        {
            String requestCode = generateRequestCode();
            for (int j = 0; j < 10; j++)
            {
                // Even extensions are generated as silent and odd ones as non-silent, so the round
                // trip exercises both flag values.
                String unblockCode = generateUnblockCode(j, requestCode, j % 2 == 0);
                int j2 = parseUnblockCode(requestCode, unblockCode).getExtensionInDays();
                if (j != j2)
                {
                    System.out.println(requestCode + ": " + unblockCode + "  (" + j2 + ")");
                }
            }
        }
    }

    public static String generateUnblockCodeForQuasaraDos(String extensionInDays, String requestCode, Boolean unblock)
    {
        // A true unblock flag overrides any given extension; a null or empty extension then
        // becomes "00", and a single digit is zero-padded to two.
        if (unblock)
        {
            extensionInDays = "72";
        }
        if (extensionInDays == null || extensionInDays.isEmpty())
        {
            extensionInDays = "00";
        }
        if (extensionInDays.length() == 1)
        {
            extensionInDays = "0" + extensionInDays;
        }
        // The result is the head code followed by the two-digit extension.
        return generateCodeForQuasaraDos(requestCode, new BigDecimal(9), 23) + extensionInDays;
    }

    public static String generateMaskCodeForQuasaraDos(String requestCode)
    {
        return generateCodeForQuasaraDos(requestCode, new BigDecimal(7), 37);
    }

    public static String generateHeadCodeForQuasaraDos(String requestCode)
    {
        return generateCodeForQuasaraDos(requestCode, new BigDecimal(9), 23);
    }

    private static String generateCodeForQuasaraDos(String requestCode, BigDecimal offset, int modulus)
    {
        // Example: for "12345678" the day value is 67 / 2 - 12 = 21.5, giving (21.5 - 9) * 10000 =
        // 125000. Adding 12345678 % 23 = 14 and 12345678 / 100 = 123456.78 gives 248470.78, which
        // truncates to "248470".
        BigDecimal dayInRequestCode = dayInRequestCode(requestCode);
        BigDecimal maskCode = dayInRequestCode.subtract(offset).multiply(new BigDecimal(10000));
        // The whole request code must fit in an int, or parseInt throws NumberFormatException to
        // the caller.
        int stevilka = Integer.parseInt(requestCode);
        //Pretvori
        maskCode = maskCode.add(new BigDecimal(stevilka % modulus));
        maskCode = maskCode.add(new BigDecimal(stevilka).divide(new BigDecimal(100)));
        //Vrni rezultat
        return String.valueOf(maskCode.intValue());
    }

    public static BigDecimal dayInRequestCode(String requestCode)
    {
        // Uses the two characters just before the last one, so the request code needs at least
        // three characters. Dividing by 2 is exact in BigDecimal, so odd values keep a .5.
        BigDecimal dayInRequestCode = new BigDecimal(requestCode.substring(requestCode.length() - 3, requestCode.length() - 1));
        dayInRequestCode = dayInRequestCode.divide(new BigDecimal(2));
        dayInRequestCode = dayInRequestCode.subtract(new BigDecimal(12));
        return dayInRequestCode;
    }

    /**
     * Result of parsing an unblock code: the days to extend, where 0 means no end date and -1
     * means the code was rejected, plus whether the silent block date is the one to change.
     */
    public static class Unblocker
    {
        int extensionInDays;
        boolean silentUnblock;

        /**
         * -1 means invalid code
         */
        private Unblocker(int extensionInDays)
        {
            this(extensionInDays, true);
        }

        private Unblocker(int extensionInDays, boolean silentUnblock)
        {
            this.extensionInDays = extensionInDays;
            this.silentUnblock = silentUnblock;
        }

        public boolean canUnblock()
        {
            return extensionInDays != -1;
        }

        public boolean isPermanentUnblock()
        {
            return extensionInDays == 0;
        }

        public void unblock()
        {
            //Calculate unblock date
            Date unblockDate = calcutaleUnblockDate();

            Session session = HibernateUtils.createSession();
            try
            {
                // Loads GlobalSettings in its own session and transaction, sets the date and
                // commits before refreshing the shared globals, so the refresh reads the committed
                // value.
                Transaction tx = session.beginTransaction();
                GlobalSettings globalSettings = (GlobalSettings) HibernateUtils.loadInSession(session, GlobalSettings.getInstance());

                //Set the date
                if (silentUnblock && unblockDate != null)
                {
                    globalSettings.setBlockSilentToDate(unblockDate);
                }
                else
                {
                    globalSettings.setBlockDate(unblockDate);
                }

                globalSettings.save(session);
                tx.commit();
                //Force refresh of global setting accross all components in this JVM
                Globals.getInstance().refreshGlobalSettings();
            }
            finally
            {
                session.close();
            }

        }

        @Nullable
        private Date calcutaleUnblockDate()
        {
            // Zero days means no limit, represented by a null date.
            if (extensionInDays == 0)
            {
                return null;
            }
            Calendar cal = Calendar.getInstance();
            DateUtils.truncToDate(cal);
            cal.add(Calendar.DAY_OF_YEAR, extensionInDays);
            return cal.getTime();
        }

        private int getExtensionInDays()
        {
            return extensionInDays;
        }
    }

}
