/*
 * Base class for code that builds an XML document in memory. The constructor creates one empty DOM
 * Document. Subclasses fill it through the protected helpers, which append text elements, spread
 * text over several elements, and format decimals and account identifiers. getDocument returns
 * that same instance.
 */
package si.quasara.blagajna.eslog;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import si.quasara.common.util.StringUtils;

public abstract class MgXmlDocument
{
	protected static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	protected final Document document;
	
	public MgXmlDocument()
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		this.document = getDocumentBuilder(dbf).newDocument();
	}

	private DocumentBuilder getDocumentBuilder(DocumentBuilderFactory dbf)
	{
		try
		{
			return dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			// The checked parser exception is rethrown unchecked so the constructor can call this
			// without declaring it.
			throw new RuntimeException(e);
		}
	}
	
	protected void addTextNode(Node parentNode, String name, String value)
	{
		parentNode.appendChild(document.createElement(name)).setTextContent(value);
	}
	
	protected void addSplitNodes(Node parent, String text, int maxLength, String... nodes)
	{
		if (text == null || text.isEmpty()) return;
		
		//Če text vsebuje ločilo znakov "\n", ga upoštevaj
		if (text.contains("\n"))
		{
			String[] lines = text.split("\n");
			for (int i = 0; i < nodes.length; i++)
			{
				// Every node name still gets an element, with empty text when lines run out; lines
				// past the node count are dropped.
				String line = i < lines.length ? lines[i] : "";
				addTextNode(parent, nodes[i], StringUtils.trunc(line, maxLength));
			}
		}
		//Drugače text glede na velikost razdeli na dele dolžine maxLength, po enega na vozlišče
		else
		{
			int currentLength = 0;
			for (int i = 0; i < nodes.length; i++)
			{
				// Example: 25 characters, maxLength 10, three nodes give chunks starting at 0, 10
				// and 20; a fourth node would get no element.
				if (text.length() > currentLength)
				{
					addTextNode(parent, nodes[i], StringUtils.trunc(text.substring(currentLength), maxLength));
					currentLength += maxLength;
				}
			}
		}
	}

	
	protected String toXmlValue(BigDecimal amount)
	{
		// US symbols force a dot separator, and the pattern has no grouping, drops trailing zeros
		// and keeps at most eight decimals, so 12.50 becomes 12.5.
		DecimalFormat decimalFormat = new DecimalFormat("0.########",new DecimalFormatSymbols(Locale.US));
		return decimalFormat.format(amount);
	}

	public Document getDocument()
	{
		return document;
	}

	protected String formatIban(String identifier)
	{
		return StringUtils.removeSpaces(identifier).replace("-","").toUpperCase();
	}
}
