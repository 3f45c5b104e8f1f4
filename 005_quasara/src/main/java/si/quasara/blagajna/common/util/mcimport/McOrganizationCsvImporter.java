package si.quasara.blagajna.common.util.mcimport;

import java.nio.charset.Charset;

import org.hibernate.Session;

import si.quasara.blagajna.common.util.csvimport.CsvImporter;
import si.quasara.blagajna.party.data.common.PartyRole;
import si.quasara.blagajna.party.data.common.Supplier;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;

/**
 * Turns each CSV row into an Organization and gives it a Supplier role.
 */
public class McOrganizationCsvImporter extends CsvImporter
{
	private PartyRole supplier;

	public McOrganizationCsvImporter(String csvFile, Charset filesCharset)
	{
		super(csvFile, filesCharset);
	}

	/**
	 * Every row needs at least 9 columns, or indexing throws. A non-numeric first column makes
	 * Long.parseLong throw NumberFormatException.
	 */
	@Override
	protected void importRow(Session session, String[] row) 
	{
//	0	p_oznaka;		Id dobavitelja			Long;
//	1	p_naziv;		Ime dobavitelja			String;
//	2	p_naslov 		Sedež dobavitelja 		String;
//	3	p_mesto 		Pošta/mesto dobavitelja	String;
//	4	p_telefon 		Telefon dobavitelja		String;
//	5	p_davcna 		Davčna						String;
//	6	p_stevilka 		Matična							String;
//	7 p_drzava 			Država							String (SLO);
//	8	p_davzavez 		Davčni zavezanec (1/0)			String;
		
		// oznaka
		Long id = Long.parseLong(row[0]);
		
		// naziv
		String naziv = row[1];
		
		// naslov
		String naslov = row[2];
		// pošta
		String postaString = row[3];
		// telefon
		String telefon = row[4];
		// davčna
		String davcna = row[5];
		// matična
		boolean flag = row[6].equals("1");
		// država
		String drzava = row[7];
		// davčni zavezanec
		boolean zavezanec = row[8].equals("1");
		
		// Country.SLOVENIA is passed as the default for names that getCountryByName does not
		// match.
		Country country = Country.getCountryByName(drzava, Country.SLOVENIA);
		GeographicAddress address = GeographicAddress.getGeographicAddress(GeographicAddressType.MAIN, naslov, country, postaString);
		
		// create organization
		Organization organization = createOrganization(id, naziv, address, telefon, davcna, flag, zavezanec);
		organization.save(session);
		
		// add supplier role
		Supplier supplier = new Supplier(organization);
		organization.addRole(supplier);
	}
	
	/*
	 * TODO: check phone numbers, fax numbers, address lines, ...
	 */
	public static Organization createOrganization(Long id, String naziv, GeographicAddress address, String telefon, String davcna, boolean flag, boolean zavezanec)
	{
		// A null or empty name, phone or VAT number leaves that property unset. A null or empty
		// address is not added. VAT liable type is always set, YES for true and NO for false.
		Organization organization = new Organization();
		
		// set address
		if ((address != null) && !address.isEmpty())
		{
			// The type is forced to MAIN, whatever type the caller's address had.
			address.setType(GeographicAddressType.MAIN);
			organization.getGeographicAddresses().add(address);
		}
		
		// set name
		if ((naziv != null) && !naziv.isEmpty()) organization.setName(naziv);
		
		// set phone number
		if ((telefon != null)&&(telefon.length() != 0))
		{
			organization.getPhoneNumbers().add(new PhoneNumber(PhoneNumberType.PHONE, telefon));
		}
		// set vat number
		if ((davcna != null)&&(!davcna.isEmpty())) organization.setVatNumber(davcna);
		// set vat liable type
		if (zavezanec) organization.setVatLiableType(VatLiableType.YES);
		else organization.setVatLiableType(VatLiableType.NO);
		
		// TODO: set registration number
		
		return organization;
	}
	
	

}
