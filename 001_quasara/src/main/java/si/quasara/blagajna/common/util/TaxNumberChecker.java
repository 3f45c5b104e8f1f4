/*
 * Checks, when Slovenian fiscalisation is enabled, that a VAT number agrees with the numbers in
 * receipt headers and in the fiscalisation signing certificate's subject, and throws a
 * UserException if any of them differ. checkInAllPlaces reads the VAT number and header text from
 * a supplied DataProvider. When no provider is given, it reads the default party's number and all
 * stored receipt headers through one Hibernate session. Every eight-digit number, with or without
 * an SI prefix, is collected into a ReceiptHeaderMatches set. getStatus then classifies the
 * comparison, and check turns any non-OK result into one error message.
 */
package si.quasara.blagajna.common.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.dao.OrganizationUnitSettingsDAO;
import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.CertificateValidityTimeBoundaryException;
import si.quasara.fiscalisation.slo.SigningException;
import si.quasara.fiscalisation.slo.SigningHelper;

public class TaxNumberChecker {
    /**
     * Supplies one VAT number and one receipt header to check in place of the default party's
     * number and all stored headers.
     */
    public interface DataProvider {
        String getReceiptHeader();

        String getVatNumber();
    }

    /**
     * Only OK lets check return; the three error values are told apart but all produce the same
     * message.
     */
    enum Status {
        OK,
        RECEIPT_HEADERS_ERROR,
        CERTIFICATE_ERROR,
        RECEIPT_HEADERS_AND_CERTIFICATE_ERROR
    }

    public static void checkInAllPlaces(DataProvider dataProvider) {
        if (!GlobalSettings.getInstance().isSlovenianFiscalisation()) {
            return;
        }
        Session session = HibernateUtils.createSession();
        try {
            // Any provider, even one returning null, takes precedence; the SQL lookup runs only
            // when no provider is given.
            final String vatNumber = dataProvider != null ? dataProvider.getVatNumber() : Party.getDefaultPartyVatNumberThroughSql(session);
            // A missing or empty VAT number skips every check, so nothing is thrown.
            if (vatNumber != null && !vatNumber.isEmpty()) {
                // Keeps digits only, e.g. "SI12345678" becomes "12345678", the same form all
                // extracted matches use.
                final String taxNumber = StringUtils.extractDigits(vatNumber);
                final String signingCertificateTaxNumber = getSigningCertificateTaxNumber(vatNumber);
                final List<ReceiptHeaderMatches> receiptHeadersTaxNumbers = dataProvider != null ? getReceiptHeaderTaxNumbers(dataProvider) : getReceiptHeadersTaxNumbers(session);

                Status status = getStatus(taxNumber, signingCertificateTaxNumber, receiptHeadersTaxNumbers);

                // The first mismatching header number is used only in the message; it is null when
                // every header matches or there are no headers.
                check(status, taxNumber, signingCertificateTaxNumber, getFirstDifferent(receiptHeadersTaxNumbers, taxNumber));
            }
        } catch (CertificateValidityTimeBoundaryException e) {
            // Certificate validity errors surface as a ValidationException instead of the mismatch
            // message.
            throw new ValidationException(e.getMessage());
        } finally {
            // Closed on every path, including when check throws.
            session.close();
        }
    }

    private static void check(Status status, String taxNumber, String signingCertificateTaxNumber, String receiptHeadersTaxNumber) {
        switch (status) {
            case CERTIFICATE_ERROR:
            case RECEIPT_HEADERS_ERROR:
            case RECEIPT_HEADERS_AND_CERTIFICATE_ERROR:
                // When no header differs, the header slot repeats the own tax number, e.g. a
                // certificate-only mismatch shows header 12345678 and certificate 87654321.
                throw new UserException(I18n.i18n("TaxNumberChecker.VendorCertificateReceiptHeaderVatNumbersMissmatch",
                        "Receipt header or certificate tax numbers do not match your tax number.\nYour tax number: {0}\nReceipt header: {1}\nCertificate: {2}",
                        new Object[]{taxNumber, receiptHeadersTaxNumber != null ? receiptHeadersTaxNumber : taxNumber, signingCertificateTaxNumber}));
        }
    }

    private static Status getStatus(String taxNumber, String signingCertificateTaxNumber, List<ReceiptHeaderMatches> receiptHeadersTaxNumbers) {
        Status status = Status.OK;
        // An empty header list counts as an error, so having no stored headers fails whenever this
        // check runs.
        boolean isReceiptHeaderError = receiptHeadersTaxNumbers.isEmpty()
                || getFirstDifferent(receiptHeadersTaxNumbers, taxNumber) != null;
        // A non-fiscal default party skips the certificate comparison entirely.
        boolean isCertificateError = !Party.defaultParty().isNonFiscalParty() && !taxNumber.equals(signingCertificateTaxNumber);
        if (isCertificateError && isReceiptHeaderError) {
            status = Status.RECEIPT_HEADERS_AND_CERTIFICATE_ERROR;
        } else if (isReceiptHeaderError) {
            status = Status.RECEIPT_HEADERS_ERROR;
        } else if (isCertificateError) {
            status = Status.CERTIFICATE_ERROR;
        }
        return status;
    }

    /**
     * Reads the tax number from the certificate subject DN. If SigningHelper rejects the
     * certificate, the number is taken from any "OU=" plus eight digits in the exception message.
     * A VAT number without digits leaves the set empty, so the result is "" and never equals a tax
     * number. An unreadable certificate throws a UserException unless the default party is non-fiscal.
     */
    private static String getSigningCertificateTaxNumber(String vatNumber) throws CertificateValidityTimeBoundaryException {
        CertData certData = GlobalSettings.getInstance().getFiscalistionCertData();
        // Starts empty so that each exception path can add to it or fall through to return "".
        ReceiptHeaderMatches taxNumberMatches = new ReceiptHeaderMatches(new HashSet<String>());
        try {
            // A digit string too long for a long also throws NumberFormatException and leaves the
            // result empty.
            long taxNumber = Long.parseLong(StringUtils.extractDigits(vatNumber));
            SigningHelper signingHelper = new SigningHelper(certData.getCert(), certData.getPassword(), taxNumber);
            taxNumberMatches = findAllTaxNumberMatches(signingHelper.getX509Certificate().getSubjectDN().getName());
        } catch (SigningException e) {
            Set<String> matches = findAllMatches(e.getMessage(), "OU=[0-9]{8}");
            for (String match : matches) {
                // substring(3) drops "OU=", e.g. "OU=12345678" gives "12345678".
                taxNumberMatches.add(match.substring(3));
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Where the certificate is compared, its read error is shown instead of a mismatch.
            if (!Party.defaultParty().isNonFiscalParty()) {
                throw new UserException(I18n.i18n("TaxNumberChecker.CertificateReadError",
                        "The fiscalisation certificate could not be read.\n{0}", new Object[]{e.getMessage()}));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return taxNumberMatches.getFirst();
    }

    private static List<ReceiptHeaderMatches> getReceiptHeaderTaxNumbers(DataProvider dataProvider) {
        ArrayList<ReceiptHeaderMatches> matches = new ArrayList<>();
        if (dataProvider != null) {
            // Wraps the provider's single header in a one-element list so it takes the same path
            // as stored headers.
            matches.add(findAllTaxNumberMatches(dataProvider.getReceiptHeader()));
        }
        return matches;
    }

    private static List<ReceiptHeaderMatches> getReceiptHeadersTaxNumbers(Session session) {
        List<String> receiptHeaders = OrganizationUnitSettingsDAO.getInstance(session).getReceiptHeadersThroughSql();
        List<ReceiptHeaderMatches> allMatches = new ArrayList<>();
        for (String receiptHeader : receiptHeaders) {
            // One entry per stored header, so getFirstDifferent can pick out the header that lacks
            // the number.
            allMatches.add(findAllTaxNumberMatches(receiptHeader));
        }
        return allMatches;
    }

    /**
     * The result can be "" for a header with no numbers; for a header with several numbers, which
     * one is returned follows HashSet order.
     */
    private static String getFirstDifferent(List<ReceiptHeaderMatches> items, String value) {
        //noinspection Java8ListForEach
        for (ReceiptHeaderMatches item : items) {
            if (!item.contains(value)) {
                return item.getFirst();
            }
        }
        return null;
    }

    private static ReceiptHeaderMatches findAllTaxNumberMatches(String text) {
        // Matches eight digits standing alone, optionally preceded by SI in any case, e.g.
        // "si12345678" in "ID: si12345678"; nine digits, or another letter touching the digits, do
        // not match.
        Set<String> vatAndTaxNumberMatches = findAllMatches(text, "\\b([sS][iI]|)[0-9]{8}\\b");
        Set<String> taxNumberMatches = new HashSet<>();
        for (String match : vatAndTaxNumberMatches) {
            // Upper-casing first lets replace strip a lower- or mixed-case prefix, leaving the
            // eight digits.
            taxNumberMatches.add(match.toUpperCase().replace("SI", ""));
        }
        return new ReceiptHeaderMatches(taxNumberMatches);
    }

    private static Set<String> findAllMatches(String text, String regex) {
        Pattern pattern = Pattern.compile(regex);
        // A set, so a number repeated in the text is kept once.
        Set<String> allMatches = new HashSet<>();
        Matcher m = pattern.matcher(StringUtils.emptyIfNull(text));
        while (m.find()) {
            allMatches.add(m.group());
        }
        return allMatches;
    }

    private static class ReceiptHeaderMatches {
        private final Set<String> matches;

        private ReceiptHeaderMatches(Set<String> matches) {
            this.matches = matches;
        }

        private String getFirst() {
            // An empty set yields "" rather than null, and callers compare and print this value
            // directly.
            return matches.isEmpty() ? "" : matches.iterator().next();
        }

        private void add(String match) {
            matches.add(match);
        }

        private boolean contains(String match) {
            return matches.contains(match);
        }
    }
}
