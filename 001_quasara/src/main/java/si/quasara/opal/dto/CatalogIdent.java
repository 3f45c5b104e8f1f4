/*
 * One product entry read from the Opal ident catalog; OpalClient.getIdentCatalog parses the answer
 * into an array of these. Properties the class lacks are ignored, and absent ones stay null.
 * Prices and volume are BigDecimal, so their decimals come through exactly.
 */
package si.quasara.opal.dto;

import java.math.BigDecimal;

/**
 * A product (ident) from the Opal catalog, with its serving size for bar sales.
 */
public class CatalogIdent {

    /**
     * The code that DocumentItem.identCode refers to when a document is sent.
     */
    private String code;
    private String description;
    private String description2;
    private String barCode;
    private String unit;
    private VATCode vatCode;
    private BigDecimal price;
    /**
     * Held separately from price; either one may be null when the catalog omits it.
     */
    private BigDecimal cenaBar;
    private BigDecimal volume;
    /**
     * Read from its code text through ServingSize.fromCode, so a code that fromCode doesn't know
     * becomes OSNOVNA_MERSKA_ENOTA rather than an error.
     */
    private ServingSize servingSize;

    /**
     * Jackson needs a no-argument constructor to create entries while reading.
     */
    public CatalogIdent() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription2() {
        return description2;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public VATCode getVatCode() {
        return vatCode;
    }

    public void setVatCode(VATCode vatCode) {
        this.vatCode = vatCode;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getCenaBar() {
        return cenaBar;
    }

    public void setCenaBar(BigDecimal cenaBar) {
        this.cenaBar = cenaBar;
    }

    public BigDecimal getVolume() {
        return volume;
    }

    public void setVolume(BigDecimal volume) {
        this.volume = volume;
    }

    public ServingSize getServingSize() {
        return servingSize;
    }

    public void setServingSize(ServingSize servingSize) {
        this.servingSize = servingSize;
    }
}
