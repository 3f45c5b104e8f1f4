/*
 * Reads customer records from KUPCI.DBF in the given folder, decoded as cp852, and turns each one
 * into a spreadsheet Party. It then writes all of them through the inherited exportToExcelFile
 * into kupci_in_dobavitelji.xls in the same folder. export drives the loop, and
 * addGeographicAddress and setPost fill the address from the IME3, IME4 and SIFDRZ columns. A
 * DBFException is rethrown as a RuntimeException, while IOException reaches the caller.
 */
package si.quasara.blagajna.common.util.aspiro.dataimport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.util.dbfimport.DBFImportUtils;
import si.quasara.common.dbfreader.DBFException;
import si.quasara.common.dbfreader.DBFRecord;
import si.quasara.common.util.StringUtils;
import si.quasara.importexport.excel.data.GeographicAddress;

public class AspiroPartyConverter extends si.quasara.importexport.excel.PartiesExporter implements AspiroConverter
{

  private static final String DBF_FILE = "KUPCI.DBF";
  public static final String CHARSET = "cp852";

  public AspiroPartyConverter()
  {
    // The superclass takes the mediator's default locale, so MyMediator must be initialised before
    // this converter is constructed.
    super(MyMediator.getInstance().getDefaultLocale());
  }

  public void export(File dataFolder) throws IOException
  {
    List<si.quasara.importexport.excel.data.Party> parties = new ArrayList<si.quasara.importexport.excel.data.Party>();
    try
    {
      List<DBFRecord> dbfRecords = DBFImportUtils.getRecords(new File(dataFolder, DBF_FILE), false, CHARSET);
      for (DBFRecord record : dbfRecords)
      {
        si.quasara.importexport.excel.data.Party party = new si.quasara.importexport.excel.data.Party();
        // Joins the two name columns with a space, and the trim below removes it when one part is
        // empty, e.g. "Foo" + " " + "" gives "Foo".
        String name = (String) record.getAttribute("IME1") + " " + (String) record.getAttribute("IME2");
        party.setName(name.trim());
        party.setCode((String) record.getAttribute("SIFRA"));
        // A missing value becomes "" so the trim and the digit check below can run.
        String taxNumber = StringUtils.emptyIfNull((String) record.getAttribute("DEJAVNOST")).trim();
        // The party counts as taxable when the value holds any non-digit. "SI12345678" has 8
        // digits in 10 characters, so it is taxable and stored as the VAT id. "12345678" or "" is
        // not taxable and is stored as the tax number.
        party.setTaxablePerson(StringUtils.extractDigits(taxNumber).length() != taxNumber.length());
        if (party.isTaxablePerson())
        {
          party.setVatId(taxNumber);
        }
        else
        {
          party.setTaxNumber(taxNumber);
        }
        party.setCustomer(true);
        // Every imported customer gets a fixed 8 payment days.
        party.setPaymentDueDays(8);
        party.setPhoneNumber((String) record.getAttribute("TELEFON"));
        party.setPhoneNumber2((String) record.getAttribute("TELEFON1"));
        party.setEmail((String) record.getAttribute("EMAIL"));
        party.setRepresentativePersonName((String) record.getAttribute("VODJA"));
        party.setBankAccountNumber((String) record.getAttribute("ZIRO"));
        addGeographicAddress(record, party);
        parties.add(party);
      }
    }
    catch (DBFException e)
    {
      throw new RuntimeException(e);
    }
    // The file is written only after every record has converted, so a DBF read error leaves no
    // spreadsheet behind.
    exportToExcelFile(new File(dataFolder, "kupci_in_dobavitelji.xls"), parties);
  }

  private void addGeographicAddress(DBFRecord record, si.quasara.importexport.excel.data.Party party)
  {
    GeographicAddress geographicAddress = new GeographicAddress();
    geographicAddress.setAddressLine1((String) record.getAttribute("IME3"));
    String zipCodeAndCity = (String) record.getAttribute("IME4");
    setPost(geographicAddress, zipCodeAndCity);
    String countryNumericCode = (String) record.getAttribute("SIFDRZ");
    si.quasara.blagajna.party.data.common.address.Country country = si.quasara.blagajna.party.data.common.address.Country
        .getCountryByIso3166NumericCode(countryNumericCode);
    // A numeric code with no matching country leaves the address country unset.
    if (country != null)
      geographicAddress.setCountry(si.quasara.importexport.excel.data.Country.getCountryByCode(country.getCode()));
    party.setGeographicAddress(geographicAddress);
  }

  private void setPost(GeographicAddress geographicAddress, String zipCodeAndCity)
  {
    // The first space-separated token is the zip code and the rest is rejoined with single spaces
    // as the city, e.g. "1000 Ljubljana" gives zip "1000" and city "Ljubljana".
    String[] postParts = zipCodeAndCity.split(" ");
    if (postParts.length > 1)
    {
      geographicAddress.setZipCode(postParts[0]);
      StringBuilder sb = new StringBuilder();
      for (int i = 1; i < postParts.length; i++)
      {
        if (i > 1)
        {
          sb.append(' ');
        }
        sb.append(postParts[i]);
      }
      geographicAddress.setCity(sb.toString());
    }
    else
    {
      // A value without a space becomes the city alone, and the zip code stays unset.
      geographicAddress.setCity(zipCodeAndCity);
    }
  }
  
}
