/*
 * Under Slovenian fiscalisation, checks that the vendor's tax number matches the number in the
 * signing certificate's subject and the numbers found in the receipt headers, and throws a
 * UserException when they differ. The VAT number and headers come from a DataProvider when one is
 * given, otherwise from the database through a Hibernate session. Each source is reduced to sets
 * of 8-digit numbers with any "SI" prefix removed. getStatus compares these sets and check turns a
 * non-OK status into the exception.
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
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.SigningException;
import si.quasara.fiscalisation.slo.SigningHelper;

public class TaxNumberChecker
{

  /**
   * Every non-OK value leads to the same exception in check.
   */
  enum Status {
    OK, RECEIPT_HEADERS_ERROR, CERTIFICATE_ERROR, RECEIPT_HEADERS_AND_CERTIFICATE_ERROR
  };

  /**
   * Returns silently when fiscalisation is not Slovenian or the VAT number is null or empty. A
   * session is opened and closed even when a DataProvider supplies all data.
   */
  public static void checkInAllPlaces(DataProvider dataProvider)
  {
    if (!GlobalSettings.getInstance().isSlovenianFiscalisation())
    {
      return;
    }
    Session session = HibernateUtils.createSession();
    try
    {
      String vatNumber = dataProvider != null ? dataProvider.getVatNumber()
          : Party.getDefaultPartyVatNumberThroughSql(session);
      if (vatNumber == null)
      {
        return;
      }
      if (vatNumber.isEmpty())
      {
        return;
      }
      // Keeps only digits, e.g. "SI12345678" becomes "12345678".
      String taxNumber = StringUtils.extractDigits(vatNumber);
      String signingCertificateTaxNumber = getSigningCertificateTaxNumber(vatNumber);
      List<ReceiptHeaderMatches> receiptHeadersTaxNumbers = dataProvider != null
          ? getReceiptHeaderTaxNumbers(dataProvider)
          : getReceiptHeadersTaxNumbers(session);
      Status status = getStatus(taxNumber, signingCertificateTaxNumber, receiptHeadersTaxNumbers);
      // Passes the first header number lacking the tax number, or null when none differs, for the
      // message.
      check(status, taxNumber, signingCertificateTaxNumber, getFirstDifferent(receiptHeadersTaxNumbers, taxNumber));
    }
    finally
    {
      session.close();
    }
  }

  /**
   * When no header differs, or there are no headers, the message shows the vendor's own tax number
   * in the header slot.
   */
  private static void check(Status status, String taxNumber, String signingCertificateTaxNumber, String receiptHeadersTaxNumber)
  {
    switch (status)
    {
    case RECEIPT_HEADERS_ERROR:
    case CERTIFICATE_ERROR:
    case RECEIPT_HEADERS_AND_CERTIFICATE_ERROR:
      throw new UserException(I18n.i18n(
          "TaxNumberChecker.VendorCertificateReceiptHeaderVatNumbersMissmatch",
          "Receipt header or certificate tax numbers do not match your tax number.\\n"
              + "Your tax number: {0}\\nReceipt header: {1}\\nCertificate: {2}",
          new Object[] { taxNumber, receiptHeadersTaxNumber != null ? receiptHeadersTaxNumber : taxNumber,
              signingCertificateTaxNumber }));
    default:
    }
  }

  /**
   * Having no headers counts as a header error. A certificate number of "" never equals the tax
   * number, so it is a certificate error.
   */
  private static Status getStatus(String taxNumber, String signingCertificateTaxNumber, List<ReceiptHeaderMatches> receiptHeadersTaxNumbers)
  {
    Status status = Status.OK;
    boolean isReceiptHeaderError = receiptHeadersTaxNumbers.isEmpty()
        || getFirstDifferent(receiptHeadersTaxNumbers, taxNumber) != null;
    boolean isCertificateError = !taxNumber.equals(signingCertificateTaxNumber);
    if (isCertificateError && isReceiptHeaderError)
    {
      status = Status.RECEIPT_HEADERS_AND_CERTIFICATE_ERROR;
    }
    else if (isReceiptHeaderError)
    {
      status = Status.RECEIPT_HEADERS_ERROR;
    }
    else if (isCertificateError)
    {
      status = Status.CERTIFICATE_ERROR;
    }
    return status;
  }

  /**
   * Returns one 8-digit number found in the certificate subject, or "" when none is found or
   * vatNumber cannot be parsed. Throws UserException when the certificate cannot be read.
   */
  private static String getSigningCertificateTaxNumber(String vatNumber)
  {
    CertData certData = GlobalSettings.getInstance().getFiscalistionCertData();
    // Starts empty so an unparsable VAT number ends with "" from getFirst.
    ReceiptHeaderMatches taxNumberMatches = new ReceiptHeaderMatches(new HashSet<String>());
    try
    {
      // SigningHelper needs the tax number as a long; a VAT number without digits throws
      // NumberFormatException here.
      long taxNumber = Long.parseLong(StringUtils.extractDigits(vatNumber));
      SigningHelper signingHelper = new SigningHelper(certData.getCert(), certData.getPassword(), taxNumber);
      taxNumberMatches = findAllTaxNumberMatches(signingHelper.getX509Certificate().getSubjectDN().getName());
    }
    catch (SigningException e)
    {
      // TODO this is a hack - how else to retrieve certs DN?
      Set<String> matches = findAllMatches(e.getMessage(), "OU=[0-9]{8}");
      // Reads "OU=" plus 8 digits from the exception text; substring(3) drops the "OU=", e.g.
      // "OU=12345678" gives "12345678".
      for (String match : matches)
      {
        taxNumberMatches.add(match.substring(3));
      }
    }
    catch (IOException e)
    {
      // The read error is shown to the user instead of a tax number mismatch.
      e.printStackTrace();
      throw new UserException(I18n.i18n(
          "TaxNumberChecker.CertificateReadError",
          "The fiscalisation certificate could not be read.\\n{0}",
          new Object[] { e.getMessage() }));
    }
    catch (NumberFormatException e)
    {
      // TODO uncache exception and show user message in checkInAllPlaces
      e.printStackTrace();
    }
    // When several numbers match, which one is returned depends on HashSet iteration.
    return taxNumberMatches.getFirst();
  }

  /**
   * Returns a list with a single entry for the provider's one receipt header.
   */
  private static List<ReceiptHeaderMatches> getReceiptHeaderTaxNumbers(DataProvider dataProvider)
  {
    ArrayList<ReceiptHeaderMatches> matches = new ArrayList<ReceiptHeaderMatches>();
    if (dataProvider != null)
    {
      matches.add(findAllTaxNumberMatches(dataProvider.getReceiptHeader()));
    }
    return matches;
  }

  /**
   * One entry per stored header; with no headers the list is empty, which getStatus treats as an
   * error.
   */
  private static List<ReceiptHeaderMatches> getReceiptHeadersTaxNumbers(Session session)
  {
    List<String> receiptHeaders = OrganizationUnitSettingsDAO.getInstance(session).getReceiptHeadersThroughSql();
    List<ReceiptHeaderMatches> allMatches = new ArrayList<ReceiptHeaderMatches>();
    for (String receiptHeader : receiptHeaders)
    {
      allMatches.add(findAllTaxNumberMatches(receiptHeader));
    }
    return allMatches;
  }

  /**
   * Returns some number from the first entry lacking value, "" if that entry found no numbers, or
   * null when all entries contain it.
   */
  private static String getFirstDifferent(List<ReceiptHeaderMatches> items, String value)
  {
    for (ReceiptHeaderMatches item : items)
    {
      if (!item.contains(value))
      {
        return item.getFirst();
      }
    }
    return null;
  }

  private static ReceiptHeaderMatches findAllTaxNumberMatches(String text)
  {
    // Matches 8 digits with an optional, case-insensitive "SI" prefix at word boundaries, so
    // "si12345678" and "12345678" match but a 9-digit run does not.
    Set<String> vatAndTaxNumberMatches = findAllMatches(text, "\\b([sS][iI]|)[0-9]{8}\\b");
    Set<String> taxNumberMatches = new HashSet<String>();
    for (String match : vatAndTaxNumberMatches)
    {
      // Upper-casing first lets the prefix be stripped in any case, e.g. "si12345678" becomes
      // "12345678".
      taxNumberMatches.add(match.toUpperCase().replace("SI", ""));
    }
    return new ReceiptHeaderMatches(taxNumberMatches);
  }

  /**
   * Null text is searched as empty, and repeated matches collapse into one set entry.
   */
  private static Set<String> findAllMatches(String text, String regex)
  {
    Pattern pattern = Pattern.compile(regex);
    Set<String> allMatches = new HashSet<String>();
    Matcher m = pattern.matcher(StringUtils.emptyIfNull(text));
    while (m.find())
    {
      allMatches.add(m.group());
    }
    return allMatches;
  }

  /**
   * Lets a caller check a VAT number and one receipt header it supplies, instead of values read
   * from the database.
   */
  public interface DataProvider
  {

    public String getVatNumber();

    public String getReceiptHeader();

  }

  /**
   * Holds the set of 8-digit numbers found in one text, used for receipt headers and for the
   * certificate.
   */
  private static class ReceiptHeaderMatches
  {

    /**
     * Kept by reference, so add changes the set passed to the constructor.
     */
    private final Set<String> matches;

    private ReceiptHeaderMatches(Set<String> matches)
    {
      this.matches = matches;
    }

    private String getFirst()
    {
      // Returns "" when nothing matched.
      return matches.isEmpty() ? "" : matches.iterator().next();
    }

    private void add(String match)
    {
      matches.add(match);
    }

    private boolean contains(String match)
    {
      return matches.contains(match);
    }

  }

}
