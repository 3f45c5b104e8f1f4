/*
 * Reads the register XML file with a SAX parser and collects one RtrData per open account. The
 * inner handler works as a small state machine: each Tr element starts a new record, an Imetnik
 * element adds the VAT number to the current record, and the text of KratkoIme becomes its short
 * name. When Tr closes, the record is kept unless that Tr carried a dZaprt attribute.
 */
package si.quasara.blagajna.party.registry;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RtrParser {

	private File file;

	public RtrParser(File file) {
		this.file = file;
	}

	/**
	 * SAX and parser configuration errors are rethrown unchecked, so only read failures surface as
	 * IOException.
	 */
	public Set<RtrData> parse() throws IOException {

		try {

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();

			MyDefaultHandler handler = new MyDefaultHandler();

			saxParser.parse(file, handler);
			return handler.getData();

		} catch (SAXException e) {
			throw new RuntimeException(e);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}

	}

	private class MyDefaultHandler extends DefaultHandler {
		
		/**
		 * Gathers KratkoIme text, which SAX may deliver over several characters calls.
		 */
		private StringBuilder sb = new StringBuilder();

		/**
		 * RtrData does not override equals, so every open account row is kept, even when two rows
		 * carry the same values.
		 */
		private Set<RtrData> data = new HashSet<RtrData>();

		private RtrData currentRtrData;
		
		private boolean isKratkoIme;
		
		private boolean isClosed = false;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			if (qName.equalsIgnoreCase("Tr")) {
				// A dZaprt attribute with any value marks the account closed.
				isClosed = attributes.getValue("dZaprt") != null;
				// The vr attribute must be present and non-empty, because its first character is
				// taken as the account type.
				currentRtrData = new RtrData(attributes.getValue("rn"), attributes.getValue("iban"), attributes.getValue("maticnaPps"), attributes.getValue("vr").charAt(0));
			}
			if (qName.equalsIgnoreCase("Imetnik")) {
		    	  currentRtrData.setVatNumber(attributes.getValue("davcna"));
		    }
		    if (qName.equalsIgnoreCase("KratkoIme")) {
		    	isKratkoIme = true;
		    }
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// The flag is still set when KratkoIme ends, so this branch stores the gathered text
			// and resets the buffer for the next row.
			if (isKratkoIme) {
		    	  currentRtrData.setShortName(sb.toString());
		    	  sb = new StringBuilder();
		    	  isKratkoIme = false;
		      } else if (qName.equalsIgnoreCase("Tr") && !isClosed) {
					data.add(currentRtrData);
		    	  currentRtrData = null;
		    	  
		      }
		}

		@Override
		public void characters(char ch[], int start, int length)
				throws SAXException {

			if (isKratkoIme) {
				sb.append(ch, start, length);
			}

		}

		public Set<RtrData> getData() {
			return data;
		}
		
	}
	
	/**
	 * Parses a fixed local file and prints each row, numbered from 1, with its account number,
	 * short name and VAT number.
	 */
	public static void main(String[] args) {
		RtrParser parser = new RtrParser(new File("C:/RTR_AJPES_20160731_POS_P_M.xml"));
		try {
			int counter = 1;
			for (RtrData row : parser.parse()) {
				System.out.println(counter+" row = " +row.getBankAccountNumber() + ", "+row.getShortName()+", "+row.getVatNumber());
				counter++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
