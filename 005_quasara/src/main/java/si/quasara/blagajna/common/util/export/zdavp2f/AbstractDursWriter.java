package si.quasara.blagajna.common.util.export.zdavp2f;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.LocaleManager;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TextExporter;

public abstract class AbstractDursWriter
{
	private static final String OUTPUT_FILE_ENCODING = "windows-1250";

	static final DateFormat DATE_FORMAT = new SimpleDateFormat( "yyyyMMdd" );

	static final DateFormat TIME_FORMAT = new SimpleDateFormat( "HH:mm:ss" );

	private List<String> first10Rows = new ArrayList<String>();

	private Queue<String> last10Rows = new LinkedList<String>();

	private long lineCounter = 0;

	private final PrintWriter writer;

	TextExporter exporter;

	private final File outputFolder;

	private AbstractDursZdavp2fExporter.VendorVatNumberProvider vendorVatNumberProvider;

	/**
	 * @param outputFolder            folder where output files should be stored
	 * @param vendorVatNumberProvider provider of the vendor's vat number
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public AbstractDursWriter( File outputFolder, AbstractDursZdavp2fExporter.VendorVatNumberProvider vendorVatNumberProvider )
			throws FileNotFoundException, UnsupportedEncodingException
	{
		this.outputFolder = outputFolder;
		this.vendorVatNumberProvider = vendorVatNumberProvider;
		this.exporter = new TextExporter();
		// The output file is created or truncated as soon as the writer is constructed.
		// getFileName() runs inside this constructor, so a subclass implementation must not rely
		// on the subclass's own fields.
		writer = new PrintWriter( new File( this.outputFolder, getFileName() ), OUTPUT_FILE_ENCODING );
	}

	public void close()
	{
		if ( writer != null )
			writer.close();
	}

	/**
	 * The header row goes straight to the file. It is not counted in lineCounter and not kept
	 * among the first or last ten rows.
	 */
	public void printHeader( Date fromDate )
	{
		for ( String field : getFieldNames( fromDate ) )
			exporter.add( field );

		writer.println( exporter.getRowAsSemicolonDelimited() );
		exporter.clear();
	}

	abstract String getFileName();

	abstract String getMetaFileName();

	abstract String[] getFieldNames( Date fromDate );

	abstract void printLine( Zdavp2fInvoiceSnapshot snapshot, int amendOrderNumber );

	/**
	 * Prints decimal value in a format with 2 decimal places, e.g.
	 * <code>formatDecimal(new BigDecimal(12.95))</code>
	 */

	static String formatDecimal( BigDecimal decimalValue )
	{
		return formatDecimal( decimalValue, 2 );
	}

	/**
	 * Prints decimal value in a format with at least 2 decimal places, e.g.
	 * <code>formatDecimal(new BigDecimal(12.95), 2);</code>
	 *
	 * @param maxNumberOfPlaces places after decimal sign
	 */

	static String formatDecimal( BigDecimal decimalValue, int maxNumberOfPlaces )
	{
		// The sl_SI format uses a comma for decimals and a dot for grouping. Removing the dots
		// leaves an ungrouped number, e.g. 1234.5 gives "1.234,50" and then "1234,50".
		NumberFormat numberFormat = NumberFormat.getInstance( LocaleManager.getLocale( "sl_SI" ) );
		// print at least 2 decimal places

		numberFormat.setMinimumFractionDigits( 2 );
		// This must come after the minimum. A maximum below 2 also lowers the minimum, so
		// formatDecimal(x, 0) prints no decimals.
		numberFormat.setMaximumFractionDigits( maxNumberOfPlaces );

		// A null value is printed as "0,00" rather than failing.
		if ( decimalValue == null )
			decimalValue = BigDecimal.ZERO;

		// remove all dots from the formatted value

		return numberFormat.format( decimalValue ).replace( ".", "" );
	}

	/**
	 * Snapshots are printed from last to first. Each amend snapshot raises the number before it is
	 * printed, so the first amend printed gets 1. Snapshots printed before any amend get 0.
	 */
	public void printLines( Zdavp2fInvoiceSnapshots invoiceSnapshots )
	{
		int amendOrderNumber = 0;
		List<Zdavp2fInvoiceSnapshot> snapshots = invoiceSnapshots.getSnapshots();

		for ( int i = snapshots.size() - 1; i >= 0; i-- )
		{
			Zdavp2fInvoiceSnapshot snapshot = snapshots.get( i );

			if ( snapshot.isAmendSnapshot() )
				amendOrderNumber++;

			printLine( snapshot, amendOrderNumber );
		}
	}

	/**
	 * Takes the row built up in the exporter and clears it for the next line. first10Rows stops
	 * growing at ten rows, while last10Rows is a sliding window of the latest ten.
	 */
	void handlePrintLine()
	{
		String line = exporter.getRowAsSemicolonDelimited();
		exporter.clear();
		writer.println( line );
		lineCounter++;

		if ( first10Rows.size() < 10 )
			first10Rows.add( line );

		last10Rows.add( line );

		if ( last10Rows.size() > 10 )
			last10Rows.poll();
	}

	/**
	 * Writes meta data file with export parameters which were used to generate
	 * the export file.
	 *
	 * @param dateInterval      exported date interval
	 * @param vendorVatNumber   vendor vat number
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */

	public void writeMetaFile( DateTimeInterval dateInterval, String vendorVatNumber )
			throws FileNotFoundException, UnsupportedEncodingException
	{
		// Call this only after all lines are printed, because it reports lineCounter and the kept
		// rows as they stand now.
		PrintWriter writer = new PrintWriter( new File( outputFolder, getMetaFileName() ), OUTPUT_FILE_ENCODING );

		try
		{
			writer.println( "Meta podatki za datoteko: " + getFileName() );
			writer.println();
			writer.println( "Davčna številka zavezanca: " + vendorVatNumber );
			writer.println( "Podatki za obdobje: " + dateInterval.toLocalizedString( true, true ) );
			writer.println( "Število vrstic v datoteki: " + lineCounter );
			writer.println();
			writer.println();
			writer.println( "Prvih 10 vrstic datoteke:" );
			writer.println();

			for ( String line : first10Rows )
				writer.println( line );

			writer.println();
			writer.println();
			writer.println( "Zadnjih 10 vrstic datoteke:" );
			writer.println();

			for ( String line : last10Rows )
				writer.println( line );

			writer.println();
		}
		finally
		{
			writer.close();
		}
	}

	String getVendorVatNumber()
	{
		// remove possible country code from vat number.
		return StringUtils.extractDigits( vendorVatNumberProvider.getVatNumber() );
	}

	/**
	 * Removes all characters which are not suitable for use in export: line breaks
	 * and the export value separator.
	 */

	String removeForbiddenCharacters( String string )
	{
		// Semicolons are the field separator, so they are dropped. Newlines would split the row,
		// so they become spaces. A null string becomes "".
		return StringUtils.emptyIfNull( string ).replace( "\r\n", " " ).replace( "\r", " " ).replace( "\n", " " ).replace( ";", "" );
	}

}
