/*
 * Typed getters and setters over the string property store kept by AutoSavedProperties, covering
 * stored selections, print options, export settings and general scalars. Every value is saved as
 * text: booleans through String.valueOf, dates as epoch milliseconds, enums by constant name, id
 * lists comma-separated, files as absolute paths and entities by id. Entities are loaded again
 * through a session supplied by the caller. The file name combines the database name, the
 * workstation code and a user part, so settings stay separate for each database and workstation.
 * Several getters return null or a supplied default when a key is missing or cannot be parsed.
 */
package si.quasara.blagajna.user.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.hibernate.Session;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.AutoSavedProperties;
import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.util.export.vasco.InternalVascoExportSettings;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.gui.CodeAndPriceListProductPrintingOptions;
import si.quasara.blagajna.order.invoice.GroupInvoicePrintStyle;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.sale.dao.ServiceAreaDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.StringUtils;

public class InternalUserProperties extends AutoSavedProperties {

    /**
     * Returned by getVersion to the base class.
     */
    private static final String VERSION = "3";

    /**
     * Suffixes added to a base name so that an interval is stored as two separate date keys.
     */
    private static final String TO_DATE_SUFFIX = ".ToDate";
    private static final String FROM_DATE_SUFFIX = ".FromDate";
    /**
     * Decides which properties file is used, through getUsername.
     */
    private User user;


    public InternalUserProperties() {
    }

    public InternalUserProperties(User user) {
        this.user = user;
    }

    @Override
    protected String getPropertiesFileName() {
        // Example: database shop, workstation K1 and user cashier1 give
        // shop__K1__cashier1.properties.
        Mediator mediator = Mediator.getInstance();
        return mediator.getDatabaseName() + "__" + mediator.getWorkstationCode() + "__" + getUsername() + ".properties";
    }

    /**
     * The null user maps to a shared common_ file. Otherwise, when the mediator reports that
     * properties are shared, every user maps to all_users, and if not, the real username is used.
     */
    protected String getUsername() {
        if (user.isNull())
            return "common_";
        if (Mediator.getInstance().areInternalUserPropertiesSharedBetweenAllUsers())
            return "all_users";
        return user.getUsername();
    }


    /**
     * Returns null when no id is stored or the stored id does not parse. Otherwise the area is
     * loaded through the caller's session, so that session must be open.
     */
    public ServiceArea getServiceArea(Session session) {
        Long serviceAreaId = getLongProperty("ServiceArea.Id");
        return serviceAreaId == null ? null
                : ServiceAreaDAO.getInstance(session).findById(serviceAreaId, false, true);
    }

    public void setServiceArea(ServiceArea serviceArea) {
        // Stores only the id, so getServiceArea needs a session to rebuild the entity.
        setProperty("ServiceArea.Id", serviceArea == null ? null : serviceArea.getId());
    }

    public Long getPurchaseInventoryId() {
        return getLongProperty("PurchaseInventory.Id");
    }

    /**
     * Same pattern as getServiceArea: null for a missing or unparseable id, otherwise loaded
     * through the given session.
     */
    public Inventory getPurchaseInventory(Session session) {
        Long inventoryId = getPurchaseInventoryId();
        return inventoryId == null ? null
                : InventoryDAO.getInstance(session).findById(inventoryId, false, true);
    }

    public void setPurchaseInventory(Inventory inventory) {
        setProperty("PurchaseInventory.Id", inventory == null ? null : inventory.getId());
    }


    /**
     * A missing key gives defaultValue.
     */
    public boolean getBooleanProperty(String name, boolean defaultValue) {
        Boolean value = getBooleanProperty(name);
        return value == null ? defaultValue : value;
    }

    public Boolean getBooleanProperty(String name) {
        String propertyValue = getProperty(name);
        // Following Boolean.valueOf, any text other than "true" (ignoring case) reads as false.
        return propertyValue == null ? null : Boolean.valueOf(propertyValue);
    }

    public void setProperty(String name, boolean value) {
        setProperty(name, String.valueOf(value));
    }

    public Integer getIntegerProperty(String name) {
        String strValue = getProperty(name);
        // Non-numeric text raises NumberFormatException to the caller, unlike getLongProperty.
        return strValue == null ? null : new Integer(strValue);
    }

    public int getIntProperty(String name, int defaultValue) {
        // Looks up the property twice. A missing key gives defaultValue.
        return getIntegerProperty(name) == null ? defaultValue : getIntegerProperty(name);
    }

    public Long getLongProperty(String name) {
        try {
            String strValue = getProperty(name);
            // Non-numeric text yields null, the same result as a missing key.
            return strValue == null ? null : new Long(strValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A missing key (Enum.valueOf throws on a null name) and an unknown constant name are both
     * caught and give defaultValue.
     */
    public <E extends Enum<E>> E getEnumProperty(String propertyName, Class<E> enumClass, @Nullable E defaultValue) {
        try {
            String value = getProperty(propertyName);
            return Enum.valueOf(enumClass, value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void setProperty(String propertyName, Enum value) {
        // Stored by constant name, which is the form getEnumProperty reads back.
        setProperty(propertyName, value == null ? null : value.name());
    }


    public void setProperty(String name, List<Long> values) {
        // Joined with commas, the separator that getListOfLongsProperty splits on.
        String value = StringUtils.build(values, ",");
        setProperty(name, value);
    }

    /**
     * A missing key gives an empty list. StringTokenizer skips empty tokens, so "3,,7" gives [3,
     * 7]. A non-numeric token throws NumberFormatException.
     */
    public List<Long> getListOfLongsProperty(String name) {
        List<Long> list = new ArrayList<>();
        String value = getProperty(name);
        if (value == null)
            return list;
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        while (tokenizer.hasMoreTokens()) {
            list.add(Long.valueOf(tokenizer.nextToken()));
        }
        return list;
    }


    /**
     * Reads the keys name.FromDate and name.ToDate. Either end is null when its key is missing or
     * unparseable.
     */
    public DateTimeInterval getDateTimeIntervalProperty(String name) {
        Date fromDate = getDateProperty(name + FROM_DATE_SUFFIX);
        Date toDate = getDateProperty(name + TO_DATE_SUFFIX);
        return new DateTimeInterval(fromDate, toDate);
    }

    public Date getDateProperty(String name) {
        return getDateProperty(name, null);
    }

    public Date getDateProperty(String name, Date defaultValue) {
        try {
            String strValue = getProperty(name);
            // The text is parsed as epoch milliseconds; for example, "86400000" is one day after
            // the epoch. Non-numeric text falls back to defaultValue.
            return strValue == null ? defaultValue : new Date(Long.parseLong(strValue));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setProperty(String name, DateTimeInterval dateTimeInterval) {
        // A null interval clears both keys by storing null.
        setProperty(name + FROM_DATE_SUFFIX, dateTimeInterval == null ? null : dateTimeInterval.getFromDate());
        setProperty(name + TO_DATE_SUFFIX, dateTimeInterval == null ? null : dateTimeInterval.getToDate());
    }

    public void setProperty(String name, Date date) {
        // Stored as epoch milliseconds from getTime, which is the form getDateProperty parses.
        setProperty(name, date == null ? null : date.getTime());
    }


    public void setPrintOptions(PrintOptions printOptions) {
        setPrintOptions(getPrintOptinsInternalPropertiesPrefix(""), printOptions);
    }

    public void setPrintPreviewOptions(PrintOptions printOptions) {
        setPrintOptions(getPrintOptinsInternalPropertiesPrefix("Preview"), printOptions);
    }

    public void setSendDocumentOptions(PrintOptions printOptions) {
        setPrintOptions(getPrintOptinsInternalPropertiesPrefix("Send"), printOptions);
    }

    public PrintOptions getPrintPreviewOptions() {
        return getPrintOptions(getPrintOptinsInternalPropertiesPrefix("Preview"));
    }

    public PrintOptions getSendDocumentOptions() {
        return getPrintOptions(getPrintOptinsInternalPropertiesPrefix("Send"));
    }

    public PrintOptions getPrintOptions() {
        return getPrintOptions(getPrintOptinsInternalPropertiesPrefix(""));
    }


    /**
     * An empty prefix gives "PrintOptions.", and "Preview" gives "PrintOptions.Preview.", so the
     * plain, preview and send options sit in separate key groups.
     */
    private String getPrintOptinsInternalPropertiesPrefix(String typedPrefix) {
        return typedPrefix.isEmpty() ? "PrintOptions." : "PrintOptions." + typedPrefix + ".";
    }

    private void setPrintOptions(String prefix, PrintOptions printOptions) {
        // Writes all seven keys together. getPrintOptions treats the HeaderFooter key as the sign
        // that a set was saved under this prefix.
        setProperty(prefix + "HeaderFooter", printOptions.isHeaderAndFooter());
        setProperty(prefix + "Preview", printOptions.isPreview());
        setProperty(prefix + "Logo", printOptions.isLogo());
        setProperty(prefix + "Signature", printOptions.isSignature());
        setProperty(prefix + "Printer", printOptions.getPrinter());
        setProperty(prefix + "Pos", printOptions.isPos());
        setProperty(prefix + "DeliveredReceivedBy", printOptions.isDeliveredReceivedByLabelVisible());
    }

    /**
     * Returns null when nothing was saved under the prefix. Otherwise each missing key falls back
     * to its own default: Signature and Pos default to true, the other flags to false.
     */
    private PrintOptions getPrintOptions(String prefix) {
        if (!propertyExists(prefix + "HeaderFooter"))
            return null;
        return new PrintOptions(getBooleanProperty(prefix + "HeaderFooter", false),
                getBooleanProperty(prefix + "Preview", false),
                getBooleanProperty(prefix + "Logo", false),
                getBooleanProperty(prefix + "Signature", true),
                getProperty(prefix + "Printer"),
                getBooleanProperty(prefix + "Pos", true),
                getBooleanProperty(prefix + "DeliveredReceivedBy", false));
    }


    /**
     * When savePricelist is false, the stored price list id is left as it was.
     */
    public void setCodeAndPriceListProductPrintingOptions(CodeAndPriceListProductPrintingOptions options, boolean savePricelist) {
        setProperty("CodeAndPriceListProductPrintingOptions.CodeOption", options.getCodeOption());
        if (savePricelist)
            setProperty("CodeAndPriceListProductPrintingOptions.PricelistId", options.getPriceList() == null ? null : options.getPriceList().getId());
    }

    /**
     * Returns null if no code option is stored. An unknown option name clears the stored option
     * and returns null. The price list is loaded by id through the given session, and a missing or
     * unparseable id means no price list.
     */
    public CodeAndPriceListProductPrintingOptions getCodeAndPriceListProductPrintingOptions(Session session) {
        String codeOptionString = getProperty("CodeAndPriceListProductPrintingOptions.CodeOption");
        if (codeOptionString == null)
            return null;
        try {
            Long pricelistId = getLongProperty("CodeAndPriceListProductPrintingOptions.PricelistId");
            CodeAndPriceListProductPrintingOptions.CodeOption codeOption = CodeAndPriceListProductPrintingOptions.CodeOption.valueOf(codeOptionString);
            return new CodeAndPriceListProductPrintingOptions(codeOption, pricelistId == null ? null : (PriceList) session.get(PriceList.class, pricelistId));
        } catch (IllegalArgumentException e) {
            setProperty("CodeAndPriceListProductPrintingOptions.CodeOption", (Object) null);
            return null;
        }
    }


    /**
     * Filenames are null when unset, and each export flag defaults to true.
     */
    public InternalVascoExportSettings getExportToVascoSettings() {
        return new InternalVascoExportSettings(getProperty("ExportToVasco.PartiesFilename"),
                getProperty("ExportToVasco.InvoicesFilename"), getProperty("ExportToVasco.PurchasesFilename"),
                getBooleanProperty("ExportToVasco.ExportPartiesFilename", true),
                getBooleanProperty("ExportToVasco.ExportInvoicesFilename", true),
                getBooleanProperty("ExportToVasco.ExportPurchasesFilename", true));
    }

    public void setExportToVascoSettings(InternalVascoExportSettings internalVascoExportSettings) {
        setProperty("ExportToVasco.PartiesFilename", internalVascoExportSettings.getPartiesFilename());
        setProperty("ExportToVasco.InvoicesFilename", internalVascoExportSettings.getInvoicesFilename());
        setProperty("ExportToVasco.PurchasesFilename", internalVascoExportSettings.getPurchasesFilename());
        setProperty("ExportToVasco.ExportPartiesFilename", internalVascoExportSettings.isExportParties());
        setProperty("ExportToVasco.ExportInvoicesFilename", internalVascoExportSettings.isExportInvoices());
        setProperty("ExportToVasco.ExportPurchasesFilename", internalVascoExportSettings.isExportPurchases());
    }


    public String getPantheonExportFilename() {
        return getProperty("PantheonExportFilename");
    }

    public void setPantheonExportFilename(String fileName) {
        setProperty("PantheonExportFilename", fileName);
    }


    public String getMferacExportFilename() {
        return getProperty("MferacExportFilename");
    }

    public void setMferacExportFilename(String fileName) {
        setProperty("MferacExportFilename", fileName);
    }


    public String getStormStoreCode() {
        return getProperty("StormStoreCode");
    }

    public void setStormStoreCode(String storeCode) {
        setProperty("StormStoreCode", storeCode);
    }


    /**
     * A missing value (valueOf throws on null) or an unknown one falls back to
     * DISPATCHES_AND_LINES.
     */
    public GroupInvoicePrintStyle getGroupInvoicePrintStyle() {
        try {
            return GroupInvoicePrintStyle.valueOf(getProperty("GroupInvoicePrintStyle"));
        } catch (Exception e) {
            return GroupInvoicePrintStyle.DISPATCHES_AND_LINES;
        }
    }

    public void setGroupInvoicePrintStyle(GroupInvoicePrintStyle groupInvoicePrintStyle) {
        // Read back with valueOf, so this relies on toString returning the constant name.
        setProperty("GroupInvoicePrintStyle", groupInvoicePrintStyle.toString());
    }


    @Override
    protected String getVersion() {
        return VERSION;
    }

    public File getFileProperty(String name) {
        String path = getProperty(name);
        // Returns null when unset. Whether the path exists is not checked.
        return path == null ? null : new File(path);
    }

    public void setProperty(String name, File file) {
        // Stored as an absolute path so that a later read does not depend on the working
        // directory.
        setProperty(name, file == null ? null : file.getAbsolutePath());
    }
}
