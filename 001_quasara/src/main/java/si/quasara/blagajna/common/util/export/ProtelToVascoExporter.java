/*
 * Converts two semicolon-separated files into an XML bookkeeping document. readParties first loads
 * the party file into partyMap keyed by party reference, then buildXmlDocument reads the records
 * file and turns each row into a debit and a credit record on a VascoPrenosXmlBuilder, whose
 * result export writes to the output file. The party map must be filled before the records are
 * read, because each record looks up its purchaser there. A tax type mapper built once in the
 * constructor turns each row's tax percentage into a tax type.
 */
package si.quasara.blagajna.common.util.export;

import com.csvreader.CsvReader;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.hibernate.Session;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.util.XmlUtils;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class ProtelToVascoExporter {
	
	private static final Logger LOG = Logger.getLogger(ProtelToVascoExporter.class);

	/**
	 * Parses both the invoice date and due date columns with this compact year-month-day pattern;
	 * a value that doesn't match throws ParseException.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * Passed unchanged into every builder record.
	 */
	private static final String SYMBOL = "1";

	private final TaxTypeMapper taxTypeMapper;

	/**
	 * Filled by readParties, keyed by the party reference in column 2; a later row with the same
	 * reference replaces the earlier one.
	 */
	private Map<String, BasicPartySummary> partyMap = new HashMap<>();

	private File partiesInputFile;

	private File recordsInputFile;

	private File outputFile;

	/**
	 * Opens a session only to build the tax type mapper and closes it in finally, so the mapper is
	 * used afterwards with the session closed.
	 */
	public ProtelToVascoExporter(File partiesInputFile, File recordsInputFile, File outputFile) {
		this.partiesInputFile = partiesInputFile;
		this.recordsInputFile = recordsInputFile;
		this.outputFile = outputFile;
		Session sesssion = HibernateUtils.createSession();
		try {
			taxTypeMapper = new TaxTypeMapper(sesssion);
		} finally {
			sesssion.close();
		}
	}

	/**
	 * I/O failures reach the user as a UserException carrying the original message; parse failures
	 * are rethrown unchecked.
	 */
	public void export() {
		try {
			readParties();
			Document document = buildXmlDocument();
			XmlUtils.writeXml(document, outputFile);
		} catch (IOException e) {
			throw new UserException(e.getLocalizedMessage());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	private void readParties() throws IOException {
		// No header is read, so every row, including the first, is treated as a party.
		CsvReader reader = new CsvReader(partiesInputFile.getAbsolutePath(), ';');
		try {
			while (reader.readRecord()) {
				String protelPartyReference = reader.get(2);
				// First and last name columns joined with a space and trimmed, so a row with only
				// one of them has no stray space.
				String name = (reader.get(3) + " " + reader.get(4)).trim();
				String addressLine = StringUtils.emptyIfNull(reader.get(5));
				GeographicAddressFields addressFields = new GeographicAddressFields(addressLine, reader.get(7), reader.get(8), Country.getCountryByName(reader.get(9)));
				BasicPartySummary partySummary = new BasicPartySummary(null, reader.get(13), protelPartyReference, name, "", addressFields);
				partyMap.put(protelPartyReference, partySummary);
			}
		} finally {
			reader.close();
		}
	}

	private Document buildXmlDocument() throws IOException, ParseException {
		String csvFile = recordsInputFile.getAbsolutePath();
		CsvReader reader = new CsvReader(csvFile, ';');
		try {
			// rowNumber advances only after a record succeeds, so on failure it holds the 1-based
			// number of the failing record; the cause is logged and the user sees only the line
			// and file.
			int rowNumber = 1;
			VascoPrenosXmlBuilder builder = new VascoPrenosXmlBuilder(ExportDataType.INVOICES);
			while (reader.readRecord()) {
				try {
					processRecord(reader, builder);
					rowNumber++;
				} catch (Exception e) {
					LOG.error("Error parsing line " + rowNumber + " in file " + csvFile, e);
					throw new UserException("Error parsing line " + rowNumber + " in file " + csvFile);
				}
			}
			return builder.build();
		} finally {
			reader.close();
		}
	}

	/**
	 * Reads one posting row by column index and adds two records to the builder, a debit on column
	 * 3's account and a credit on column 4's, both for the same gross amount, so every row
	 * balances.
	 */
	private void processRecord(CsvReader reader, VascoPrenosXmlBuilder builder) throws ParseException, IOException {
		Date invoiceDate = DATE_FORMAT.parse(reader.get(1));
		String invoiceNumber = reader.get(2);
		String debetKonto = reader.get(3);
		String kreditKonto = reader.get(4);
		String description = reader.get(5);
		new Currency(reader.get(17));
		BigDecimal grossAmount = parseNumber(reader.get(6));
		BigDecimal taxPercentage = parseNumber(reader.get(18));
		// An empty tax percentage column counts as zero, so the mapper is looked up with zero.
		if (taxPercentage == null) {
			taxPercentage = BigDecimal.ZERO;
		}
		// An empty due date column gives null; anything else must match DATE_FORMAT.
		Date paymentDueDate = reader.get(15).equals("") ? null : DATE_FORMAT.parse(reader.get(15));
		String costCenter = reader.get(7);
		String reference = reader.get(23);
		String protelPartyReference = reader.get(27);
		// Yields null when the reference was not in the parties file; the records are still added,
		// with a null purchaser.
		BasicPartySummary purchaserSummary = partyMap.get(protelPartyReference);
		BasicTaxSummary taxSummary = new BasicTaxSummary(taxTypeMapper.get(taxPercentage), grossAmount);
		
		builder.addRecord(invoiceDate, invoiceNumber, description, debetKonto, BookKeepingAccountSide.DEBIT, 
				grossAmount, costCenter, reference, paymentDueDate, taxSummary, 
				purchaserSummary, true, true, PartyCodingType.PARTY_CODE, "", SYMBOL, MarketRegion.DOMESTIC, invoiceNumber);
		
		builder.addRecord(invoiceDate, invoiceNumber, description, kreditKonto, BookKeepingAccountSide.CREDIT, 
				grossAmount, costCenter, reference, paymentDueDate, taxSummary, 
				purchaserSummary, true, true, PartyCodingType.PARTY_CODE, "", SYMBOL, MarketRegion.DOMESTIC, invoiceNumber);
	
	}

	/**
	 * Empty text gives null rather than zero; text BigDecimal can't read is rethrown with the
	 * offending text in the message, which buildXmlDocument turns into a line error.
	 */
	private BigDecimal parseNumber(String str) {
		try {
			return str.isEmpty() ? null : new BigDecimal(str);
		} catch (NumberFormatException e) {
			throw new RuntimeException("Could not parse number " + str, e);
		}
	}

	/**
	 * Loads properties and initialises the application before constructing the exporter, whose
	 * constructor opens a Hibernate session, then converts the fixed input files.
	 */
	public static void main(String[] args) throws IOException {

		Application.loadProperties();
		Application.setRunning(true);
		Application.initApplication(null);
		ProtelToVascoExporter exporter = new ProtelToVascoExporter(new File("C:/debter.csv"), new File("c:/postings.csv"), new File("C:/export.xml"));
		exporter.export();
	}

}
