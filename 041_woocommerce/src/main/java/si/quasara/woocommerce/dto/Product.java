package si.quasara.woocommerce.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

/**
 * JSON fields this class does not declare are skipped. Unset values are not sent, so an update
 * leaves them as they are in the store.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Product {

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("name")
    private String name;

    /**
     * The store keeps prices as strings, e.g. "12.50".
     */
    @JsonProperty("regular_price")
    private String regularPrice;

    @JsonProperty("tax_status")
    private TaxStatus taxStatus;

    @JsonProperty("tax_class")
    private TaxClass taxClass;

    @JsonProperty("manage_stock")
    private Boolean manageStock;

    @JsonProperty("stock_quantity")
    private Integer stockQuantity;

    @JsonProperty("stock_status")
    private StockStatus stockStatus;



    public Product() {
    }

    public Integer getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriceAmount(BigDecimal amount) {
        this.regularPrice = amount.toPlainString();
    }

    public void setTaxClass(TaxClass taxClass) {
        this.taxClass = taxClass;
    }

    public void setManageStock(boolean manageStock) {
        this.manageStock = manageStock;
    }

    public void setStockQuantity(int stockQuantity) {
        this.stockQuantity = stockQuantity;
    }
}
