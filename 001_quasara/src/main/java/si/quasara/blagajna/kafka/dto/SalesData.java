/*
 * Flat record describing one sold order line. Jackson reads and writes it through its fields
 * directly. It is filled either by the full constructor, as SalesDataConverter does, or by the
 * no-argument constructor followed by Jackson's field writes. The getters and setters are for Java
 * callers only and play no part in the JSON form.
 */
package si.quasara.blagajna.kafka.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

/**
 * With field visibility ANY and getter/setter visibility NONE, the JSON property names are exactly
 * the field names. Renaming a field changes the JSON key, while adding or renaming accessors does
 * not. Because of ignoreUnknown, extra keys in incoming JSON are skipped instead of failing
 * deserialization.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesData {

	/**
	 * Filled from the taxNumber argument of SalesDataConverter.serialize.
	 */
	private Long vendorTaxNumber;
	/**
	 * Filled from the workstationQuasaraUuid argument, not from a workstation database id.
	 */
	private String workstationId;
	/**
	 * Filled from the organization unit name passed to the converter.
	 */
	private String businessPremisesName;
	/**
	 * This field and the next two come from the parsed real-estate identifier. They are Integer,
	 * so they may be null, for example when RealEstateIdentifier.EMPTY was used.
	 */
	private Integer cadastralNumber;
	private Integer buildingNumber;
	private Integer buildingSectionNumber;
	/**
	 * The sales order id, converted to text with String.valueOf by the converter.
	 */
	private String salesOrderId;
	private String salesOrderNumber;
	/**
	 * The product name of the order line. The following comment field holds the line's own
	 * comment.
	 */
	private String productName;
	private String comment;
	/**
	 * Holds the quantity of the order line, not a money amount. The price is in
	 * grossUnitPriceAmount.
	 */
	private BigDecimal amount;
	/**
	 * Price of one unit including tax. Its currency is in currencyCode. The converter sends zero
	 * when the line has no price.
	 */
	private BigDecimal grossUnitPriceAmount;
	/**
	 * Null when the line has no tax, whereas discountPercentage below is zero when the line has no
	 * discount.
	 */
	private BigDecimal taxPercentage;
	private BigDecimal discountPercentage;
	private String currencyCode;
	/**
	 * The creation time of the order line, not the time the record was built.
	 */
	private Date timestamp;
	/**
	 * Filled from the sales order's agent public name.
	 */
	private String createdByUsername;
	/**
	 * Filled from the sales order's service points joined into one string.
	 */
	private String servicePoint;

	/**
	 * Needed by Jackson to create an empty instance before it sets the fields during
	 * deserialization.
	 */
	public SalesData() {
		super();
	}

	/**
	 * The parameter order differs from the field order: businessPremisesName comes before
	 * workstationId, and currencyCode comes before taxPercentage. Callers pass arguments
	 * positionally, so swapping two String or BigDecimal arguments still compiles but stores
	 * values in the wrong fields.
	 */
	public SalesData(Long vendorTaxNumber,
			String businessPremisesName,
			String workstationId,
			Integer cadastralNumber,
			Integer buildingNumber,
			Integer buildingSectionNumber,
			String salesOrderId,
			String salesOrderNumber,
			String productName,
			String comment,
			BigDecimal amount,
			BigDecimal grossUnitPriceAmount,
			String currencyCode,
			BigDecimal taxPercentage,
			BigDecimal discountPercentage,
			Date timestamp,
			String createdByUsername,
			String servicePoint) {
		super();
		this.vendorTaxNumber = vendorTaxNumber;
		this.businessPremisesName = businessPremisesName;
		this.workstationId = workstationId;
		this.cadastralNumber = cadastralNumber;
		this.buildingNumber = buildingNumber;
		this.buildingSectionNumber = buildingSectionNumber;
		this.salesOrderId = salesOrderId;
		this.salesOrderNumber = salesOrderNumber;
		this.productName = productName;
		this.comment = comment;
		this.amount = amount;
		this.grossUnitPriceAmount = grossUnitPriceAmount;
		this.currencyCode = currencyCode;
		this.taxPercentage = taxPercentage;
		this.discountPercentage = discountPercentage;
		this.timestamp = timestamp;
		this.createdByUsername = createdByUsername;
		this.servicePoint = servicePoint;
	}

	/**
	 * The accessors below only read or write their field. Jackson ignores them because of the
	 * visibility settings on the class.
	 */
	public String getSalesOrderId() {
		return salesOrderId;
	}

	public void setSalesOrderId(String salesOrderId) {
		this.salesOrderId = salesOrderId;
	}

	public String getSalesOrderNumber() {
		return salesOrderNumber;
	}

	public void setSalesOrderNumber(String salesOrderNumber) {
		this.salesOrderNumber = salesOrderNumber;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getGrossUnitPriceAmount() {
		return grossUnitPriceAmount;
	}

	public void setGrossUnitPriceAmount(BigDecimal grossUnitPriceAmount) {
		this.grossUnitPriceAmount = grossUnitPriceAmount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public BigDecimal getTaxPercentage() {
		return taxPercentage;
	}

	public void setTaxPercentage(BigDecimal taxPercentage) {
		this.taxPercentage = taxPercentage;
	}

	public BigDecimal getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(BigDecimal discountPercentage) {
		this.discountPercentage = discountPercentage;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Long getVendorTaxNumber() {
		return vendorTaxNumber;
	}

	public void setVendorTaxNumber(Long vendorTaxNumber) {
		this.vendorTaxNumber = vendorTaxNumber;
	}

	public String getWorkstationId() {
		return workstationId;
	}

	public void setWorkstationId(String workstationId) {
		this.workstationId = workstationId;
	}

	public Integer getCadastralNumber() {
		return cadastralNumber;
	}

	public void setCadastralNumber(Integer cadastralNumber) {
		this.cadastralNumber = cadastralNumber;
	}

	public Integer getBuildingNumber() {
		return buildingNumber;
	}

	public void setBuildingNumber(Integer buildingNumber) {
		this.buildingNumber = buildingNumber;
	}

	public Integer getBuildingSectionNumber() {
		return buildingSectionNumber;
	}

	public void setBuildingSectionNumber(Integer buildingSectionNumber) {
		this.buildingSectionNumber = buildingSectionNumber;
	}

	public String getBusinessPremisesName() {
		return businessPremisesName;
	}

	public void setBusinessPremisesName(String businessPremisesName) {
		this.businessPremisesName = businessPremisesName;
	}

	public String getCreatedByUsername() {
		return createdByUsername;
	}

	public void setCreatedByUsername(String createdByUsername) {
		this.createdByUsername = createdByUsername;
	}

	public String getServicePoint() {
		return servicePoint;
	}

	public void setServicePoint(String servicePoint) {
		this.servicePoint = servicePoint;
	}
}
