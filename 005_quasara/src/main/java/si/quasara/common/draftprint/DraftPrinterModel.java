/*
 * Loads one printer model's layout settings and command byte sequences from a classpath properties
 * file named after the model, and maps a configured printer string to such a model. Every
 * constructor call reads the file again, and getPrinterModel builds a new instance on each call.
 * Command values are comma-separated numbers decoded into bytes, one array for each
 * DraftPrinterCommand constant.
 */
package si.quasara.common.draftprint;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import si.quasara.common.i18n.I18n;
import si.quasara.common.util.PrintingException;

/**
 * Represents properties of different draft printer models.
 */
public class DraftPrinterModel {

	public static final Logger LOG = Logger.getLogger(DraftPrinterModel.class);

	private int pageWidth;
	private int leftMargin;
	/**
	 * Stays true unless the file sets SUPPORT_CARONS.
	 */
	private boolean supportCarons = true;

	// Printer commands
	private Map<DraftPrinterCommand, byte[]> commands = new HashMap<DraftPrinterCommand, byte[]>();

	private String name;

	/**
	 * getPrinterModel takes the longest entry that the configured name starts with, so a longer
	 * name wins over a shorter one sharing its prefix.
	 */
	public static final String[] SUPPORTED_MODELS = { "tsp700",
			"epson_tmu220", "epson_tm", "epson_tm_t20", "samsung", "tsp200",
			"posiflex", "bixolon_srp500", "ascii", "micropos", "ocom",
			"rongta", "partner", "sewoo", "escpos_tsp700", "escpos_tsp700_2",
			"tsp700_2" };

	/**
	 * The first entry, tsp700, is used when the printer string names no model or no matching one.
	 */
	public static final String DEFAULT_MODEL = SUPPORTED_MODELS[0];

	/**
	 * @param name
	 *            draft printer model name
	 */
	public DraftPrinterModel(String name)
			throws UnknownDraftPrinterModelException {
		this.name = name;

		try {
			Properties props = new Properties();

			// Example: "Epson_TM" loads
			// /si/quasara/common/draftprint/epson_tm_draft_printer.properties.
			InputStream in = getClass()
					.getResourceAsStream(
							"/si/quasara/common/draftprint/"
									+ name.toLowerCase()
									+ "_draft_printer.properties");

			if (in == null) {
				throw new UnknownDraftPrinterModelException(
						"Unknown printer model " + name);
			}

			try {
				props.load(in);
			} finally {
				in.close();
			}

			// PAGE_WIDTH and LEFT_MARGIN must be present, since parsing a missing value throws
			// NumberFormatException.
			pageWidth = Integer.parseInt(props.getProperty("PAGE_WIDTH"));
			leftMargin = Integer.parseInt(props.getProperty("LEFT_MARGIN"));

			if (props.containsKey("SUPPORT_CARONS")) {
				supportCarons = Boolean.parseBoolean(props
						.getProperty("SUPPORT_CARONS"));
			}

			// Every enum constant is read, so a command key missing from the file hands
			// parseCommandBytes a null value.
			for (DraftPrinterCommand command : DraftPrinterCommand.values()) {
				byte[] bytes = parseCommandBytes(props
						.getProperty(command.name()));

				commands.put(command, bytes);

				StringBuilder sbuf = new StringBuilder();

				for (byte aByte : bytes) {
					// toHexString sign-extends negative bytes, so for example -1 is logged as
					// ffffffff.
					sbuf.append(Integer.toHexString(aByte)).append(" ");
				}

				LOG.debug("Read printer command " + command + ": "
						+ sbuf.toString());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String getName() {
		return name;
	}

	private byte[] parseCommandBytes(String propertyValue) {
		StringTokenizer tokenizer = new StringTokenizer(propertyValue, ",");

		List<Byte> bytes = new LinkedList<Byte>();
		while (tokenizer.hasMoreTokens()) {
			String bite = tokenizer.nextToken().trim();
			// Skips blank tokens, such as those from a trailing comma.
			if (!bite.isEmpty()) {
				// Byte.decode accepts decimal, 0x or # hex and leading-zero octal within
				// -128..127; "0x1B, 0x40" gives {27, 64}, while 0x80 is rejected.
				bytes.add(Byte.decode(bite));
			}
		}

		byte[] bytez = new byte[bytes.size()];
		int i = 0;

		for (Byte bite : bytes) {
			bytez[i++] = bite;
		}

		return bytez;
	}

	public boolean isStarlinePrinter() {
		// Exact name match, unlike the prefix test in canPrintRedColor.
		return name.equals("tsp700") || name.equals("tsp700_2");
	}

	public boolean canPrintRedColor() {
		return name.startsWith("epson_tmu220");
	}

	public byte[] getCommand(DraftPrinterCommand command) {
		return commands.get(command);
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	/**
	 * Manual check that loads several model files and logs their commands.
	 */
	public static void main(String[] args) {
		new DraftPrinterModel("epson_tm");
		System.out.println("-------------------------");
		new DraftPrinterModel("samsung");
		System.out.println("-------------------------");
		new DraftPrinterModel("startsp200");
		System.out.println("-------------------------");
		new DraftPrinterModel("startsp700");
		System.out.println("-------------------------");
	}

	public static DraftPrinterModel getPrinterModel(String printerName) {
		if (printerName == null) {
			throw new PrintingException(I18n.i18n(
					"DraftPrintUtils.PosPrinterNotSet",
					"Printer is not correctly set up, printing will not be possible!"));
		}

		// Example: "CUPS:Epson_TM_T20_lan" gives model "epson_tm_t20_lan"; both epson_tm and
		// epson_tm_t20 are prefixes, and the longer epson_tm_t20 is chosen.
		String[] parts = printerName.split(":");

		if (parts.length > 1) {
			final String model = parts[1].toLowerCase();

			String bestModel = null;
			for (String supportedModel : SUPPORTED_MODELS) {
				if (model.startsWith(supportedModel)
						&& (bestModel == null || supportedModel.length() > bestModel.length())) {
					bestModel = supportedModel;
				}
			}
			if (bestModel != null) {
				return new DraftPrinterModel(bestModel);
			}
		}

		return new DraftPrinterModel(DEFAULT_MODEL);
	}

	/**
	 * Raw mode sends only the buzzer bytes, with no cut.
	 */
	public void soundBuzzer(String printer) {
		DraftPrintUtils.print(getCommand(DraftPrinterCommand.SOUND_BUZZER), printer,
				true /* raw */, false /* sendCutPaperCommand */);
	}

	public boolean supportCarons() {
		return supportCarons;
	}

}
