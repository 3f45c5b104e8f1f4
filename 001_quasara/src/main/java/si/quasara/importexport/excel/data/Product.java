/*
 * Holds one product's data as mutable fields set through setters; ProductExporter reads them back
 * into one sheet row per product. The selling price and its VAT live in the Price object, while
 * the input VAT rate for purchases is a separate field. The stock calculation can refer to other
 * products as components.
 */
package si.quasara.importexport.excel.data;

/**
 * A product in a sheet of products. A sold product becomes a catalog product with its price.
 */
public class Product {

    private String name;
    private String description;
    private String buttonText;
    private Color color;
    /**
     * Null means no group; the exporter then leaves both the group name cell and the group color
     * cell empty.
     */
    private ProductGroup group;
    private Unit unit;
    private boolean sold;
    private boolean purchased;
    /**
     * Null when there is no price; the exporter then writes empty price, VAT and discount cells.
     */
    private Price price;
    private TaxRate inputTaxRate;
    /**
     * The component products inside it are whole Product objects, but the exporter writes only
     * their names.
     */
    private StockCalculation stockCalculation;
    /**
     * Boxed, so null leaves the order cell empty instead of writing 0.
     */
    private Integer sortIndex;
    private String procurementGroup;
    private String barcode;

    /**
     * Leaves every field unset; sold and purchased start false.
     */
    public Product() {
    }

    public Product(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public ProductGroup getGroup() {
        return group;
    }

    public void setGroup(ProductGroup group) {
        this.group = group;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public boolean isSold() {
        return sold;
    }

    public void setSold(boolean sold) {
        this.sold = sold;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public TaxRate getInputTaxRate() {
        return inputTaxRate;
    }

    public void setInputTaxRate(TaxRate inputTaxRate) {
        this.inputTaxRate = inputTaxRate;
    }

    public StockCalculation getStockCalculation() {
        return stockCalculation;
    }

    public void setStockCalculation(StockCalculation stockCalculation) {
        this.stockCalculation = stockCalculation;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getProcurementGroup() {
        return procurementGroup;
    }

    public void setProcurementGroup(String procurementGroup) {
        this.procurementGroup = procurementGroup;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }
}
