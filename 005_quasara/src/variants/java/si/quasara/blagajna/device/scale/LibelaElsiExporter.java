/*
 * Exports the products of one scale department to a PLU text file and transfers it with an
 * external gw.exe run through a command prefix from Libela.Dosemu. The constructor parses
 * Libela.GatewayConfig and Libela.Prefixes into a barcode prefix for each of departments 0 to 9. A
 * null prefix marks a department as disabled, which both export and getAvailableDepartments check.
 * export first calls prepareExportForDepartment to write the file and find the highest PLU, then
 * runs the transfer and checks each output line and the exit code.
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

/**
 * Izvoz artiklov in cen na tehtnice Libela Elsi.
 *
 */
public class LibelaElsiExporter {

    private static LibelaElsiExporter instance;

    /**
     * Multiplier that turns a two-decimal price into whole cents for the file.
     */
    private static final BigDecimal C = new BigDecimal("100");

    private static final Logger LOG = Logger.getLogger(LibelaElsiExporter.class);

    /**
     * First and second digit of each department's GatewayConfig field, e.g. "13" gives 1 and 3.
     */
    private int[] minScaleIndex = new int[10];
    private int[] maxScaleIndex = new int[10];

    /**
     * Barcode prefix per department, null where the field is "00".
     */
    private String[] deptPrefix = new String[10];

    /**
     * Environment for the child process: the current environment with TERM set to vt100.
     */
    private String[] envp;

    /**
     * Matches a gw.exe output line containing "Koda napake: " and a number followed by a comma;
     * group 1 is that number.
     */
    private Pattern pattern = Pattern.compile(".*Koda napake: (\\d+),.*");

    /** Private konstruktor. */
    private LibelaElsiExporter() {
        // Twelve fields are required, but only the first ten are read, one per department.
        String[] cfgFields = getGatewayConfigFields();
        String[] prefixes = getPrefixes();
        int p = 0;
        for (int i = 0; i < 10; i++) {
            String field = cfgFields[i];
            if (!field.matches("^\\d{2}$")) {
                throw new IllegalArgumentException("conf: Libela."
                        + "GatewayConfig: department config should contain 2 digits");
            }
            // Rejects fields such as "05" or "30"; only "00" may contain a zero.
            if (field.indexOf('0') != -1 && !field.equals("00")) {
                throw new IllegalArgumentException("conf: "
                        + "Libela.GatewayConfig: either both or no digits should be 0");
            }
            int first = Integer.parseInt(field.substring(0, 1));
            int last = Integer.parseInt(field.substring(1));
            if (first > last) {
                throw new IllegalArgumentException("conf: "
                        + "Libela.GatewayConig: last index less than first");
            }
            minScaleIndex[i] = first;
            maxScaleIndex[i] = last;
            if (last != 0) {
                // Prefixes are taken in order, one per enabled department. With fields "12 00 34
                // ..." and prefixes "211 212", department 0 gets "211", department 1 none and
                // department 2 "212". Fewer prefixes than enabled departments throws
                // ArrayIndexOutOfBoundsException.
                deptPrefix[i] = prefixes[p++];
            } else {
                deptPrefix[i] = null;
            }
        }

        Map<String, String> env = new HashMap<String, String>(System.getenv());
        env.put("TERM", "vt100");
        envp = new String[env.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : env.entrySet()) {
            envp[i++] = entry.getKey() + "=" + entry.getValue();
        }
    }

    private String[] getPrefixes() {
        String[] prefixes = Configuration.getProperty("Libela.Prefixes", "").split("\\s+");
        return prefixes;
    }

    private String[] getGatewayConfigFields() {
        String gwcfg = Configuration.getProperty("Libela.GatewayConfig", "");
        String[] cfgFields = gwcfg.split("\\s+");
        if (cfgFields.length != 12) {
            throw new IllegalArgumentException("conf: "
                    + "Libela.GatewayConfig should contain exactly 12 space separated fields");
        }
        return cfgFields;
    }

    /**
     * Dobi instanco izvoza za Libela Elsi.
     * @return instanca
     */
    public static LibelaElsiExporter getInstance() {
        if (instance == null) {
            instance = new LibelaElsiExporter();
        }
        return instance;
    }

    /**
     * Pripravi datoteko z artikli in cenami oddelka {@code department} in jo prenese z gw.exe.
     * @param department številka oddelka
     */
    public void export(final int department) {
        // A disabled department does nothing. A number outside 0..9 throws here, before
        // prepareExportForDepartment's own check.
        if (deptPrefix[department] != null) {
            try {
                Pair<String, Integer> pair = prepareExportForDepartment(department);
                String fileName = pair.getFirst();
                int maxPlu = pair.getSecond();

                // For department 3 with highest PLU 42, this gives "<Libela.Exe> p 1 3 1 42
                // plu.t03".
                String gwCommand = String.format("%s p 1 %d 1 %d %s",
                        Configuration.getProperty("Libela.Exe"), department, maxPlu, fileName);
                String[] dosemu = Configuration.getProperty("Libela.Dosemu", "").trim().split("\\s+");
                // The words of Libela.Dosemu become separate arguments, and the whole gw command
                // is appended as one final argument, e.g. "a b" gives [a, b, gwCommand].
                String[] command = Arrays.copyOf(dosemu, dosemu.length + 1);
                command[dosemu.length] = gwCommand;

                Process process = Runtime.getRuntime().exec(command, envp);
                BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                try {
                // Every non-empty line of standard output must match the pattern with code 0. The
                // first other line aborts with a BusinessException and skips waitFor.
                while ((line = br.readLine()) != null) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    Matcher matcher = pattern.matcher(line);
                    if (!matcher.matches()) {
                        throw new BusinessException(
                                I18n.i18n("LibelaElsiExporter.UnexpectedResponse",
                                        "Unexpected response from gw.exe, operation status unknown!"));
                    }
                    String group = matcher.group(1);
                    int errorCode = Integer.parseInt(group);
                    if (errorCode != 0) {
                        throw new BusinessException(I18n.i18n("LibelaElsiExporter.GwError",
                                "gw.exe returned with error {0}, transfer failed", errorCode));
                    }
                }

                // Waited for only after output ends, so an exit code is checked only when all
                // lines reported success.
                int returnValue = process.waitFor();
                if (returnValue != 0) {
                    throw new BusinessException(I18n.i18n("LibelaElsiExporter.DosemuFailed",
                            "Dosemu execution failed with error code {0}", returnValue));
                }
                } finally {
                    // Runs on both success and failure, so the process is ended and its output
                    // stream closed.
                    process.destroy();
                    br.close();
                }
            } catch (IOException e) {
                // Also reached when exec itself or reading the output fails, not only on file
                // writing.
                throw new BusinessException(I18n.i18n("LibelaElsiExporter.ErrorWritingToFile",
                        "Error writing to export file"));
            } catch (InterruptedException e) {
                throw new RuntimeException("Interrupted", e);
            }
        }
    }

    /**
     * Pripravi PLU datoteko za prenos v Elsi.
     * 
     * @param department
     *            index oddelka (0..9)
     * @return par (datoteka, maxPlu), kjer je prva vrednost relativna pot do datoteke,
     *         (relativna gledano na Libela.Path)
     * @throws IOException
     *             npr. če je nemogoče zapisati na pot
     */
    public Pair<String, Integer> prepareExportForDepartment(final int department)
            throws IOException {
        if (department < 0 || department > 9) {
            throw new IllegalArgumentException("Wrong department number: " + department);
        }

        // Department 3 gives "plu.t03". Only this bare name is returned, while the file is written
        // under Libela.Path.
        String fileName = String.format("plu.t%02d", department);
        String pathName = Configuration.getProperty("Libela.Path") + File.separator + fileName;
        String prefix = String.format("S %02d 00", department);
        String midfix = " 0 0 ";
        String suffix = " 01\r\n";

        int maxPlu = 0;
        boolean productsWithoutPricesWereFound = false;

        FileWriter out = new FileWriter(pathName);
        try {
            Session session = HibernateUtils.createSession();
            try {
                // Črtna koda brez znakov q, x in # mora biti predpona oddelka
                // in še štirje znaki (PLU).
                Query query = session.createQuery(
                // @formatter:off
                        "FROM ProductType pt " +
                        "WHERE EXISTS (" +
                            "SELECT 1 " +
                            "FROM CatalogProduct cp " +
                            "WHERE cp.productType = pt " +
                            "AND cp.deleted = false) " +
                        "AND regexp_replace(pt.barcode, '[qQxX#]', '', 'gi') LIKE :barcodePattern " +
                        "AND pt.deleted = false"
                        // @formatter:on
                        );
                query.setString("barcodePattern", deptPrefix[department] + "____");
                List<ProductType> list = query.list();
                for (ProductType productType : list) {
                    // Missing prices are written as 0, and the warning dialog is shown once after
                    // the file is closed.
                    Money grossPrice = getGrossPrice(productType);
                    if (grossPrice == null) {
                        productsWithoutPricesWereFound = true;
                        grossPrice = new Money(BigDecimal.ZERO);
                    }
                    // Characters 3 to 6 of the stored barcode are the PLU, e.g. "2110042" gives
                    // "0042" and PLU 42.
                    String pluString = productType.getBarcode().substring(3, 7);
                    int plu = Integer.parseInt(pluString);
                    if (plu > maxPlu) {
                        maxPlu = plu;
                    }
                    // Each record line is "S dd 00", the four-character PLU, " 0 0 ", the name
                    // fitted to 24 characters, a space, the six-digit price, and " 01" with CRLF.
                    out.write(prefix + pluString + midfix
                            + formatName(StringUtils.removeCarons(productType.getName()))
                            + " " + formatPrice(grossPrice) + suffix);
                }

            } finally {
                // The session is closed inside the writer's finally block, so both are released
                // even if the query or a write fails.
                session.close();
            }
        } finally {
            out.close();
        }

        if (productsWithoutPricesWereFound) {
            MgOptionPane.showConfirmDialog(null,
                    "Nekateri artikli nimajo določene cene in bodo na "
                            + "tehtnico shranjeni s ceno 0 €.",
                    "Artikli brez cen",
                    MgOptionPane.OptionType.OK_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE);
        }
        return new Pair<String, Integer>(fileName, maxPlu);
    }

    private Money getGrossPrice(final ProductType productType) {
        // Only the first price of the first catalog product is used; an empty price list gives
        // null.
        CatalogProduct catalogProduct = productType.getFirstCatalogProduct();
        CatalogProductPrice catalogProductPrice =
                catalogProduct.getPrices().isEmpty() ? null : catalogProduct.getPrices().get(0);
        return catalogProductPrice == null ? null : catalogProductPrice.getGrossPrice();
    }

    /**
     * Vrne dostopne oddelke npr. [1, 2, ..., 9].
     * @return Seznam dostopnih oddelkov.
     */
    public List<Integer> getAvailableDepartments() {
        // Ascending indices of departments with a prefix, e.g. [0, 2] for the configuration in the
        // constructor example.
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < deptPrefix.length; i++) {
            if (deptPrefix[i] != null) {
                list.add(i);
            }
        }
        return list;
    }

    private String formatName(final String name) {
        return StringUtils.truncAndAddSpaces(name, 24);
    }

    private String formatPrice(final Money price) {
        // 12.5 is rounded to 12.50, multiplied by 100 to 1250, and padded with zeros to "001250".
        return StringUtils.leftPad(price.round(2).getAmount().multiply(C)
                .setScale(0, BigDecimal.ROUND_HALF_DOWN).toPlainString(), 6, '0');
    }
}
