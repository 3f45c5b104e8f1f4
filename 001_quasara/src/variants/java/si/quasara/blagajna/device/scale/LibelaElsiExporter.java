/*
 * Exports the product types of one department to a text file of PLU records, then runs an external
 * gateway program through a configured launcher to transfer the file, checking each output line
 * for an error code. On the first getInstance call, configuration supplies ten two-digit fields
 * giving each department's first and last index. It also supplies the barcode prefixes, taken in
 * order for each department whose last index is non-zero. export calls prepareExportForDepartment,
 * which writes one fixed-width line per matching product and returns the file name and highest PLU
 * for the command line.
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

  private static LibelaElsiExporter instance;

  /**
   * Multiplier that turns a two-decimal price into whole hundredths in formatPrice.
   */
  private static final BigDecimal C = new BigDecimal("100");

  private static final Logger LOG = Logger.getLogger(LibelaElsiExporter.class);

  /**
   * All three arrays are indexed by department number 0 to 9. A null prefix marks a department
   * that export skips.
   */
  private int[] minScaleIndex = new int[10];
  private int[] maxScaleIndex = new int[10];
  private String[] deptPrefix = new String[10];
  /**
   * The process environment as KEY=VALUE strings with TERM set to vt100, passed to every launched
   * process.
   */
  private String[] envp;
  /**
   * Every non-empty gateway output line must match this pattern; group 1 is the numeric error
   * code.
   */
  private Pattern pattern = Pattern.compile(".*Koda napake: (\\d+),.*");


  private LibelaElsiExporter() {
    String[] cfgFields = getGatewayConfigFields();
    String[] prefixes = getPrefixes();

    // Only the first ten of the twelve fields are read. p advances only for departments with a
    // non-zero last index, so fields "00 12 00 34 ..." give department 1 the first prefix and
    // department 3 the second. Fewer prefixes than such departments ends in
    // ArrayIndexOutOfBoundsException.
    for (int i = 0, p = 0; i < 10; i++) {
      String field = cfgFields[i];
      if (!field.matches("^\\d{2}$")) {
        throw new IllegalArgumentException("conf: Libela.GatewayConfig: department config should contain 2 digits");
      }
      // Rejects fields such as "05" or "30"; a zero digit is accepted only as "00", which disables
      // the department.
      if (field.indexOf('0') != -1 && !field.equals("00")) {
        throw new IllegalArgumentException("conf: Libela.GatewayConfig: either both or no digits should be 0");
      }
      int first = Integer.parseInt(field.substring(0, 1));
      int last = Integer.parseInt(field.substring(1));
      if (first > last) {
        throw new IllegalArgumentException("conf: Libela.GatewayConig: last index less than first");
      }
      minScaleIndex[i] = first;
      maxScaleIndex[i] = last;
      if (last != 0) {
        deptPrefix[i] = prefixes[p++];
      } else {
        deptPrefix[i] = null;
      }
    }

    // System.getenv returns an unmodifiable map, so it is copied before TERM is overridden.
    Map<String, String> env = new HashMap<>(System.getenv());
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
    // An unset property splits into one empty field and fails here.
    if (cfgFields.length != 12) {
      throw new IllegalArgumentException("conf: Libela.GatewayConfig should contain exactly 12 space separated fields");
    }
    return cfgFields;
  }


  /**
   * Configuration errors are thrown on each call until a construction succeeds, because the field
   * is assigned only afterwards.
   */
  public static LibelaElsiExporter getInstance() {
    if (instance == null) {
      instance = new LibelaElsiExporter();
    }
    return instance;
  }


  /**
   * Does nothing for a department without a prefix. A number outside 0 to 9 fails on the array
   * lookup before the range check in prepareExportForDepartment.
   */
  public void export(int department) {
    if (deptPrefix[department] != null) {
      try {
        Pair<String, Integer> pair = prepareExportForDepartment(department);
        String fileName = pair.getFirst();
        int maxPlu = pair.getSecond();
        // The gateway path, department, highest PLU and file name form a single string. That
        // string is appended as the last argument after the launcher arguments split from
        // Libela.Dosemu.
        String gwCommand = String.format("%s p 1 %d 1 %d %s", Configuration.getProperty("Libela.Exe"), department, maxPlu, fileName);
        String[] dosemu = Configuration.getProperty("Libela.Dosemu", "").trim().split("\\s+");
        String[] command = Arrays.copyOf(dosemu, dosemu.length + 1);
        command[dosemu.length] = gwCommand;
        Process process = Runtime.getRuntime().exec(command, envp);
        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        try {
        // Any non-matching line or non-zero code aborts with a BusinessException before the exit
        // status is read. The exit status is checked only after all output has been consumed.
        while ((line = br.readLine()) != null) {
          if (line.isEmpty()) {
            continue;
          }
          Matcher matcher = pattern.matcher(line);
          if (!matcher.matches()) {
            throw new BusinessException(I18n.i18n("LibelaElsiExporter.UnexpectedResponse", "Unexpected response from gw.exe, operation status unknown!"));
          }
          String group = matcher.group(1);
          int errorCode = Integer.parseInt(group);
          if (errorCode != 0) {
            throw new BusinessException(I18n.i18n("LibelaElsiExporter.GwError", "gw.exe returned with error {0}, transfer failed", errorCode));
          }
        }
        int returnValue = process.waitFor();
        if (returnValue != 0) {
          throw new BusinessException(I18n.i18n("LibelaElsiExporter.DosemuFailed", "Dosemu execution failed with error code {0}", returnValue));
        }
        } finally {
          // Runs on success as well as on failure, so the process is always destroyed and the
          // reader closed.
          process.destroy();
          br.close();
        }
      } catch (IOException ex) {
        throw new BusinessException(I18n.i18n("LibelaElsiExporter.ErrorWritingToFile", "Error writing to export file"));
      } catch (InterruptedException ex) {
        throw new RuntimeException("Interrupted", ex);
      }
    }
  }


  public Pair<String, Integer> prepareExportForDepartment(int department) throws IOException {
    if (department < 0 || department > 9) {
      throw new IllegalArgumentException("Wrong department number: " + department);
    }
    // Department 3 gives the file plu.t03 and the record prefix "S 03 00". The file is overwritten
    // on every export.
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
        // Selects non-deleted product types that have at least one non-deleted catalog product.
        // Their barcode, stripped of the letters g, k, q, x and #, must equal the department
        // prefix followed by exactly four characters.
        Query query = session.createQuery("FROM ProductType pt "
                                          + "WHERE EXISTS (SELECT 1 FROM CatalogProduct cp "
                                          + "WHERE cp.productType = pt "
                                          + "AND cp.deleted = false) "
                                          + "AND regexp_replace(pt.barcode, '[gGkKqQxX#]', '', 'gi') LIKE :barcodePattern "
                                          + "AND pt.deleted = false");
        query.setParameter("barcodePattern", deptPrefix[department] + "____");

        List<ProductType> list = query.list();
        for (ProductType productType : list) {
          Money grossPrice = getGrossPrice(productType);
          if (grossPrice == null) {
            productsWithoutPricesWereFound = true;
            grossPrice = new Money(BigDecimal.ZERO);
          }

          // The PLU is read from positions 3 to 6 of the raw, unstripped barcode; a non-numeric
          // value throws NumberFormatException. Each record is prefix, PLU, " 0 0 ", a
          // 24-character name, a space, a six-digit price and " 01" with CRLF.
          String pluString = productType.getBarcode().substring(3, 7);
          int plu = Integer.parseInt(pluString);
          if (plu > maxPlu) {
            maxPlu = plu;
          }

          out.write(prefix + pluString + midfix + formatName(StringUtils.removeCarons(productType.getName())) + " "
                    + formatPrice(grossPrice) + suffix);
        }
      } finally {
        session.close();
      }
    } finally {
      out.close();
    }
    // The warning is shown only after the file is complete, and it does not stop the export.
    if (productsWithoutPricesWereFound) {
      MgOptionPane.showConfirmDialog(null, "Nekateri artikli nimajo določene cene in bodo na tehtnico shranjeni s ceno 0 €.", "Artikli brez cen", MgOptionPane.OptionType.OK_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE);
    }

    return new Pair<>(fileName, maxPlu);
  }


  /**
   * Uses the first price of the first catalog product, returning null when that product has no
   * prices.
   */
  private Money getGrossPrice(ProductType productType) {
    CatalogProduct catalogProduct = productType.getFirstCatalogProduct();
    CatalogProductPrice catalogProductPrice = catalogProduct.getPrices().isEmpty() ? null : catalogProduct.getPrices().get(0);
    return catalogProductPrice == null ? null : catalogProductPrice.getGrossPrice();
  }


  public List<Integer> getAvailableDepartments() {
    List<Integer> list = new ArrayList<>();
    for (int i = 0; i < deptPrefix.length; i++) {
      if (deptPrefix[i] != null) {
        list.add(i);
      }
    }
    return list;
  }


  private String formatName(String name) {
    return StringUtils.truncAndAddSpaces(name, 24);
  }


  private String formatPrice(Money price) {
    // The price is rounded to two decimals, multiplied by 100 and left-padded with zeros to six
    // characters, so 7.50 becomes 000750.
    return StringUtils.leftPad(price.round(2).getAmount().multiply(C).setScale(0, BigDecimal.ROUND_HALF_DOWN).toPlainString(), 6, '0');
  }
}
