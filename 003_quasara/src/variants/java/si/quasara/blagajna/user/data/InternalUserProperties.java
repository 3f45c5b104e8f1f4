/*
 * Keeps per-user, per-workstation settings in a properties file through AutoSavedProperties, with
 * typed accessors that store every value as text. Booleans, numbers and enum names are stored
 * directly, dates as epoch milliseconds, and intervals as two date keys. Id lists are stored as
 * comma-joined text, files as absolute paths, and entities as ids that the getters resolve again
 * through a Hibernate session. Each print option set is written under its own prefix and read back
 * only when its marker key exists. Many readers return null or a given default when a key is
 * missing or unparsable.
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
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.gui.CodeAndPriceListProductPrintingOptions;
import si.quasara.blagajna.inventory.gui.reservation.search.CodeOption;
import si.quasara.blagajna.order.invoice.GroupInvoicePrintStyle;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.sale.dao.ServiceAreaDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.StringUtils;

public class InternalUserProperties extends AutoSavedProperties {

    private static final String VERSION = "3";
    private static final String TO_DATE_SUFFIX = ".ToDate";
    private static final String FROM_DATE_SUFFIX = ".FromDate";
    private User user;

    public InternalUserProperties() {
    }

    public InternalUserProperties(User user) {
        this.user = user;
    }

    /**
     * Builds the file name from the database name, the workstation code and the user segment. For
     * example, database shop, workstation W1 and user cashier1 give shop__W1__cashier1.properties.
     */
    @Override
    protected String getPropertiesFileName() {
        Mediator mediator = Mediator.getInstance();
        return mediator.getDatabaseName() + "__" + mediator.getWorkstationCode() + "__" + getUsername() + ".properties";
    }

    /**
     * Picks the user segment: a null-object user gives common_. Otherwise it gives all_users when
     * the mediator shares properties among all users, and the real username if not. The user must
     * be set, because the no-argument constructor leaves it null and this method would then throw.
     */
    protected String getUsername() {
        if (user.isNull()) {
            return "common_";
        } else {
            if (Mediator.getInstance().areInternalUserPropertiesSharedBetweenAllUsers()) {
                return "all_users";
            }
            return user.getUsername();
        }
    }

    /**
     * Only the id is stored; a missing or unparsable id yields null without calling the DAO.
     */
    public ServiceArea getServiceArea(Session session) {
        Long serviceAreaId = getLongProperty("ServiceArea.Id");
        return serviceAreaId == null ? null : ServiceAreaDAO.getInstance(session).findById(serviceAreaId, false, true);
    }

    public void setServiceArea(ServiceArea serviceArea) {
        setProperty("ServiceArea.Id", serviceArea == null ? null : serviceArea.getId());
    }

    public Long getPurchaseInventoryId() {
        return getLongProperty("PurchaseInventory.Id");
    }

    public Inventory getPurchaseInventory(Session session) {
        Long inventoryId = getPurchaseInventoryId();
        return inventoryId == null ? null : InventoryDAO.getInstance(session).findById(inventoryId, false, true);
    }

    public void setPurchaseInventory(Inventory inventory) {
        setProperty("PurchaseInventory.Id", inventory == null ? null : inventory.getId());
    }

    /**
     * A missing key gives the default. Any text other than true, ignoring case, reads as false,
     * following Boolean.valueOf.
     */
    public boolean getBooleanProperty(String name, boolean defaultValue) {
        Boolean value = getBooleanProperty(name);
        return value == null ? defaultValue : value;
    }

    public Boolean getBooleanProperty(String name) {
        String propertyValue = getProperty(name);
        return propertyValue == null ? null : Boolean.valueOf(propertyValue);
    }

    public void setProperty(String name, boolean value) {
        setProperty(name, value + "");
    }

    /**
     * Unlike getLongProperty, text that is not a number throws NumberFormatException here.
     */
    public Integer getIntegerProperty(String name) {
        String strValue = getProperty(name);
        return strValue == null ? null : new Integer(strValue);
    }

    /**
     * Reads the key twice; a missing key gives defaultValue.
     */
    public int getIntProperty(String name, int defaultValue) {
        return getIntegerProperty(name) == null ? defaultValue : getIntegerProperty(name);
    }

    public Long getLongProperty(String name) {
        try {
            String strValue = getProperty(name);
            return strValue == null ? null : new Long(strValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A missing key makes Enum.valueOf throw on null, and an unknown name throws too. Both are
     * caught and give defaultValue, which may itself be null.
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
        setProperty(propertyName, value == null ? null : value.name());
    }

    /**
     * Joins the ids with commas; getListOfLongsProperty splits them back.
     */
    public void setProperty(String name, List<Long> values) {
        String value = StringUtils.build(values, ",");
        setProperty(name, value);
    }

    /**
     * A missing key gives an empty list. StringTokenizer skips empty tokens, so 1,,2 reads as [1,
     * 2]. A non-numeric token throws NumberFormatException.
     */
    public List<Long> getListOfLongsProperty(String name) {
        List<Long> list = new ArrayList<Long>();
        String value = getProperty(name);
        if (value == null) {
            return list;
        }
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        while (tokenizer.hasMoreTokens()) {
            list.add(Long.valueOf(tokenizer.nextToken()));
        }
        return list;
    }

    /**
     * Reads the keys name.FromDate and name.ToDate as written by the DateTimeInterval setter.
     * Either end is null when its key is missing or unparsable.
     */
    public DateTimeInterval getDateTimeIntervalProperty(String name) {
        Date fromDate = getDateProperty(name + FROM_DATE_SUFFIX);
        Date toDate = getDateProperty(name + TO_DATE_SUFFIX);
        return new DateTimeInterval(fromDate, toDate);
    }

    public Date getDateProperty(String name) {
        return getDateProperty(name, null);
    }

    /**
     * The stored text is epoch milliseconds; missing or unparsable text gives defaultValue.
     */
    public Date getDateProperty(String name, Date defaultValue) {
        try {
            String str = getProperty(name);
            return str == null ? defaultValue : new Date(Long.parseLong(str));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A null interval writes null under both keys.
     */
    public void setProperty(String name, DateTimeInterval dateTimeInterval) {
        setProperty(name + FROM_DATE_SUFFIX, dateTimeInterval == null ? null : dateTimeInterval.getFromDate());
        setProperty(name + TO_DATE_SUFFIX, dateTimeInterval == null ? null : dateTimeInterval.getToDate());
    }

    public void setProperty(String name, Date date) {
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
     * An empty prefix gives PrintOptions., and any other gives PrintOptions.<prefix>. So the
     * preview set lives under keys such as PrintOptions.Preview.HeaderFooter, apart from the plain
     * set's PrintOptions.Preview flag.
     */
    private String getPrintOptinsInternalPropertiesPrefix(String typedPrefix) {
        return typedPrefix.isEmpty() ? "PrintOptions." : "PrintOptions." + typedPrefix + ".";
    }

    /**
     * Always writes HeaderFooter, which getPrintOptions treats as the marker that a set was saved.
     * A null printOptions throws.
     */
    private void setPrintOptions(String prefix, PrintOptions printOptions) {
        setProperty(prefix + "HeaderFooter", printOptions.isHeaderAndFooter());
        setProperty(prefix + "Preview", printOptions.isPreview());
        setProperty(prefix + "Logo", printOptions.isLogo());
        setProperty(prefix + "Signature", printOptions.isSignature());
        setProperty(prefix + "Printer", printOptions.getPrinter());
        setProperty(prefix + "Pos", printOptions.isPos());
        setProperty(prefix + "DeliveredReceivedBy", printOptions.isDeliveredReceivedByLabelVisible());
    }

    /**
     * Returns null until a set has been saved under this prefix. Missing single keys fall back to
     * defaults: Signature and Pos default to true, the other flags to false, and the printer to
     * null.
     */
    private PrintOptions getPrintOptions(String prefix) {
        if (!propertyExists(prefix + "HeaderFooter")) {
            return null;
        }
        return new PrintOptions(getBooleanProperty(prefix + "HeaderFooter", false),
                getBooleanProperty(prefix + "Preview", false),
                getBooleanProperty(prefix + "Logo", false),
                getBooleanProperty(prefix + "Signature", true),
                getProperty(prefix + "Printer"),
                getBooleanProperty(prefix + "Pos", true),
                getBooleanProperty(prefix + "DeliveredReceivedBy", false));
    }

    /**
     * The code option is stored by enum name. The price list id is written only when savePricelist
     * is true, so otherwise any id saved earlier stays in place.
     */
    public void setCodeAndPriceListProductPrintingOptions(CodeAndPriceListProductPrintingOptions options, boolean savePricelist) {
        setProperty("CodeAndPriceListProductPrintingOptions.CodeOption", options.getCodeOption());
        if (savePricelist) {
            setProperty("CodeAndPriceListProductPrintingOptions.PricelistId",
                    options.getPriceList() == null ? null : options.getPriceList().getId());
        }
    }

    /**
     * Returns null when no code option is stored. An unknown option name is cleared from the file
     * and also yields null. A stored price list id is loaded through session.get and may resolve
     * to null.
     */
    public CodeAndPriceListProductPrintingOptions getCodeAndPriceListProductPrintingOptions(Session session) {
        String codeOptionString = getProperty("CodeAndPriceListProductPrintingOptions.CodeOption");
        if (codeOptionString == null) {
            return null;
        }
        try {
            Long pricelistId = getLongProperty("CodeAndPriceListProductPrintingOptions.PricelistId");
            CodeOption codeOption = CodeOption.valueOf(codeOptionString);
            return new CodeAndPriceListProductPrintingOptions(codeOption, pricelistId == null ? null : (PriceList) session.get(PriceList.class, pricelistId));
        } catch (IllegalArgumentException e) {
            setProperty("CodeAndPriceListProductPrintingOptions.CodeOption", (Object) null);
            return null;
        }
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
     * A missing key, or a name that matches no constant, falls back to DISPATCHES_AND_LINES.
     */
    public GroupInvoicePrintStyle getGroupInvoicePrintStyle() {
        try {
            return GroupInvoicePrintStyle.valueOf(getProperty("GroupInvoicePrintStyle"));
        } catch (Exception e) {
            return GroupInvoicePrintStyle.DISPATCHES_AND_LINES;
        }
    }

    /**
     * Written with toString and read back with valueOf, so the stored text must match a constant
     * name. A null style throws.
     */
    public void setGroupInvoicePrintStyle(GroupInvoicePrintStyle groupInvoicePrintStyle) {
        setProperty("GroupInvoicePrintStyle", groupInvoicePrintStyle.toString());
    }

    @Override
    protected String getVersion() {
        return VERSION;
    }

    /**
     * Turns the stored path text back into a File; a missing key gives null.
     */
    public File getFileProperty(String name) {
        String path = getProperty(name);
        return path == null ? null : new File(path);
    }

    public void setProperty(String name, File file) {
        setProperty(name, file == null ? null : file.getAbsolutePath());
    }
}
