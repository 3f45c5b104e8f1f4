/*
 * Exports the products of one scale department to a PLU text file and loads that file into a
 * Libela scale. It does this by running the configured Libela.Exe command inside the command line
 * given by Libela.Dosemu. The singleton constructor reads Libela.GatewayConfig and Libela.Prefixes
 * once and gives each usable department a barcode prefix. export then calls
 * prepareExportForDepartment, which queries products carrying that prefix and writes the file, and
 * finally runs the gateway and checks its output and exit code.
 */
package si.quasara.blagajna.device.scale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.BusinessException;
import si.quasara.common.Pair;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

public class LibelaElsiExporter {

	private static final BigDecimal HUNDRED = new BigDecimal("100");
	private static final Logger LOG = Logger.getLogger(LibelaElsiExporter.class);

	private int[] minScaleIndex = new int[10];
	private int[] maxScaleIndex = new int[10];
	/**
	 * Holds the barcode prefix for each of departments 0 to 9; null marks a department configured
	 * as "00", which export skips and getAvailableDepartments omits.
	 */
	private String[] deptPrefix = new String[10];
	/**
	 * Holds the environment for the gateway process, built once in the constructor.
	 */
	private String[] envp;
	/**
	 * Every non-empty gateway output line must contain "Koda napake: " followed by digits and a
	 * comma; the digits are read as the error code.
	 */
	private Pattern pattern = Pattern.compile(".*Koda napake: (\\d+),.*");

	private static LibelaElsiExporter instance;

	/**
	 * Fields 0 to 9 configure departments 0 to 9. Each field must be two digits, the first not
	 * above the last, and either "00" or free of zeros: "13" gives range 1 to 3 and takes the next
	 * prefix, "00" gives no prefix, and "05" is rejected.
	 */
	private LibelaElsiExporter() {

		String [] cfgFields = getGatewayConfigFields();
		String [] prefixes = getPrefixes();

		int p = 0; // Index to prefixes
		for (int i = 0; i < 10; i++) {

			String field = cfgFields[i];

			if (!field.matches("^\\d{2}$")) {
				throw new IllegalArgumentException(
					"conf: Libela.GatewayConfig: department config should contain 2 digits"
				);
			}

			if (field.indexOf('0') != -1 &&
					!field.equals("00")) {
				throw new IllegalArgumentException(
					"conf: Libela.GatewayConfig: either both or no digits should be 0"
				);
			}

			int first = Integer.parseInt(field.substring(0,1));
			int last = Integer.parseInt(field.substring(1));
			if (first > last) {
				throw new IllegalArgumentException(
						"conf: Libela.GatewayConig: last index less than first"
				);
			}
			minScaleIndex[i] = first;
			maxScaleIndex[i] = last;
			if (last != 0) {
				// Prefixes are consumed in order by enabled departments only, so with "00 12 ..."
				// the first prefix goes to department 1; fewer prefixes than enabled departments
				// ends construction with ArrayIndexOutOfBoundsException.
				deptPrefix[i] = prefixes[p++];
			} else {
				deptPrefix[i] = null;
			}

		}
		// Copies the current environment, forces TERM=vt100, and flattens it into KEY=VALUE
		// strings for Runtime.exec.
		Map<String, String> env = new HashMap<>(System.getenv());
		env.put("TERM", "vt100");
		envp = new String[env.size()];
		int i = 0;
		for (Map.Entry<String, String> entry : env.entrySet()) {
			envp[i++] = entry.getKey() + "=" + entry.getValue();
		}
	}

	private String [] getPrefixes() {
		String prefixesStr = Configuration.getProperty("Libela.Prefixes", "");
		return prefixesStr.split("\\s+");
	}

	private String[] getGatewayConfigFields() {
		String gwcfg = Configuration.getProperty("Libela.GatewayConfig", "");
		String [] cfgFields = gwcfg.split("\\s+");

		// An unset property splits into one empty field and fails here.
		if (cfgFields.length != 12) {
			throw new IllegalArgumentException(
					"conf: Libela.GatewayConfig should contain exactly 12 space separated fields"
					);
		}
		return cfgFields;
	}

	/**
	 * Configuration errors surface as IllegalArgumentException on the first call; instance stays
	 * null, so the next call parses again.
	 */
	public static LibelaElsiExporter getInstance() {
		if (instance == null) {
			instance = new LibelaElsiExporter();
		}
		return instance;
	}

	/**
	 * Does nothing for a department without a prefix. An IOException from writing the file or
	 * starting the process becomes a BusinessException, and an interruption while waiting becomes
	 * a RuntimeException.
	 */
	public void export(int department) {

		if (deptPrefix[department] != null) {
			try {
				Pair<String,Integer> pair = this.prepareExportForDepartment(department);
				String fileName = pair.getFirst();
				int maxPlu = pair.getSecond();

				// Department 3 with highest PLU 57 gives "<exe> p 1 3 1 57 plu.t03", and this
				// whole string is appended as one final argument after the Libela.Dosemu tokens.
				String gwCommand = String.format(
					"%s p 1 %d 1 %d %s",
					Configuration.getProperty("Libela.Exe"),
					department,
					maxPlu,
					fileName
				);

				String[] dosemu = Configuration.getProperty("Libela.Dosemu", "").trim().split("\\s+");
				String[] command = Arrays.copyOf(dosemu, dosemu.length + 1);
				command[dosemu.length] = gwCommand;

				Process process = Runtime.getRuntime().exec(
						command,
						envp
				);

				String line;
				BufferedReader br = new BufferedReader(
						new InputStreamReader(
								process.getInputStream()
						)
				);

				try {
				// Output is read to the end before waitFor, so the child is not stalled by a full
				// pipe; the first unmatched line or nonzero code aborts, and the finally block
				// then destroys the process.
				while ((line = br.readLine()) != null) {
					if (line.isEmpty()) continue;

					Matcher matcher = pattern.matcher(line);
					if (!matcher.matches()) {
						throw new BusinessException(
							I18n.i18n(
								"LibelaElsiExporter.UnexpectedResponse",
								"Unexpected response from gw.exe, operation status unknown!"
							)
						);
					}
					String group = matcher.group(1);
					int errorCode = Integer.parseInt(group);
					if (errorCode != 0) {
						throw new BusinessException(
							I18n.i18n(
								"LibelaElsiExporter.GwError",
								"gw.exe returned with error {0}, transfer failed",
								new Object [] {
									errorCode
								}
							)
						);
					}
				}

				int returnValue = process.waitFor();

				if (returnValue != 0) {
					throw new BusinessException(
						I18n.i18n(
							"LibelaElsiExporter.DosemuFailed",
							"Dosemu execution failed with error code {0}",
							new Object []{
								returnValue
							}
						)
					);
				}
				} finally {
					process.destroy();
					br.close();
				}
			} catch (IOException e) {
				throw new BusinessException(
					I18n.i18n(
						"LibelaElsiExporter.ErrorWritingToFile",
						"Error writing to export file"
					)
				);
			} catch (InterruptedException e) {
				throw new RuntimeException("Interrupted", e);
			}
		}
	}

	/**
	 * Writes the file under Libela.Path, replacing any earlier content. Returns the bare file name
	 * together with the highest PLU written, or 0 when no product matched.
	 */
	public Pair<String,Integer> prepareExportForDepartment(int department) throws IOException {

		if (department < 0 || department > 9)
			throw new IllegalArgumentException("Wrong department number: " + department);

		String fileName = String.format("plu.t%02d", department);

		String pathName = Configuration.getProperty("Libela.Path")
				+ File.separator
				+ fileName;

		// Each record is "S <dd> 00", then the 4-character PLU, then " 0 0 ", the 24-character
		// name, a space, the 6-digit price in cents, and " 01" with CRLF.
		String prefix = String.format("S %02d 00",department);
		String midfix = " 0 0 ";
		String suffix = " 01\r\n";

		int maxPlu = 0;

		boolean productsWithoutPricesWereFound = false;

		FileWriter out = new FileWriter(pathName);

		try {
			Session session = HibernateUtils.createSession();

			try {
				// Selects undeleted product types that have an undeleted catalog product and whose
				// barcode, with q, Q, x, X and # removed, is the prefix followed by exactly four
				// characters.
				Query query = session.createQuery(
						"FROM ProductType pt " +
								"WHERE EXISTS (" +
								"SELECT 1 FROM CatalogProduct cp " +
								"WHERE cp.productType = pt " +
								"AND cp.deleted = false" +
								") " +
								"AND regexp_replace(pt.barcode, '[qQxX#]', '', 'gi') LIKE :barcodePattern " +
								"AND pt.deleted = false"
				);
				query.setParameter("barcodePattern", deptPrefix[department] + "____");

				List<ProductType> list = query.list();

				for (ProductType productType: list) {

					Money grossPrice = getGrossPrice(productType);
					if (grossPrice == null) {
						productsWithoutPricesWereFound = true;
						// Products without a price are exported with price 0
						grossPrice = new Money(BigDecimal.ZERO);
					}

					// The PLU is taken from characters 3 to 6 of the barcode: "2400123" gives
					// "0123" and 123, while a non-numeric substring throws NumberFormatException.
					String pluString = productType.getBarcode().substring(3, 7);
					int plu = Integer.parseInt(pluString);

					// Track the highest PLU number
					if (plu > maxPlu) maxPlu = plu;

					out.write(prefix + pluString + midfix
						+ formatName(StringUtils.removeCarons(productType.getName())) + " "
						+ formatPrice(grossPrice)
						+ suffix);
				}

			} finally {
				session.close();
			}

		} finally {
			out.close();
		}

		if (productsWithoutPricesWereFound) {
			MgOptionPane.showConfirmDialog(
					null,
					"Nekateri artikli nimajo določene cene in bodo " +
					"na tehtnico shranjeni s ceno 0 €.",
					"Artikli brez cen",
					MgOptionPane.OptionType.OK_OPTION,
					MgOptionPane.MessageType.WARNING_MESSAGE
			);
		}

		return new Pair<String,Integer>(fileName, maxPlu);
	}

	/**
	 * Vzame ceno s prvega artikla na katalogu.
	 *
	 * @return null če artikel še nima cene na katalogu.
	 */
	private Money getGrossPrice(ProductType productType) {
		CatalogProduct catalogProduct =
			productType.getFirstCatalogProduct();

		CatalogProductPrice catalogProductPrice = catalogProduct.getPrices().isEmpty()
				? null : catalogProduct.getPrices().get(0);

		return catalogProductPrice == null ? null
				: catalogProductPrice.getGrossPrice();
	}

	public List<Integer> getAvailableDepartments() {

		List<Integer> list = new ArrayList<>();

		for (int i = 0; i < deptPrefix.length; i++) {
			if (deptPrefix[i] != null) list.add(i);
		}

		return list;
	}

	private String formatName(String name) {
		return StringUtils.truncAndAddSpaces(name,24);
	}

	/**
	 * Rounds to two decimals, scales to whole cents and left-pads with '0' to 6 characters, so 3.5
	 * becomes 350 and then "000350".
	 */
	private String formatPrice(Money price) {
		return StringUtils.leftPad(
				price.round(2).getAmount().multiply(HUNDRED).setScale(0,BigDecimal.ROUND_HALF_DOWN).toPlainString(),
				6,
				'0'
		);
	}

}
