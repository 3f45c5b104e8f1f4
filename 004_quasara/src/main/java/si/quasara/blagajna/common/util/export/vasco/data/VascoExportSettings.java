/*
 * Deprecated persistent entity holding Vasco export settings: account codes keyed by kind of
 * amount, domestic and foreign code pairs per product type group, separate tax-type maps for
 * selling and purchasing, codes per payment method, plus scalar codes, two symbols and a
 * formatting flag. Each map lives in its own join table and is returned by reference with no
 * setter, so callers edit it in place. The scalar settings have ordinary setters.
 */
package si.quasara.blagajna.common.util.export.vasco.data;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.MapKey;
import org.hibernate.annotations.MapKeyManyToMany;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.common.util.export.PartyCodingType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.PaymentMethod;

@Entity
@Deprecated
public class VascoExportSettings extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;

	/**
	 * The enum key is stored through Hibernate's EnumType with type 12 (java.sql.Types.VARCHAR),
	 * so by constant name, and renaming a VascoKontoType constant orphans existing rows.
	 */
	@CollectionOfElements
	@JoinTable(name = "vasco_export_settings_type_to_account_codes", joinColumns = { @JoinColumn(name = "vasco_export_settings_id") })
	@MapKey(columns = @Column(name = "vasco_konto_type", nullable = false), type = @Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "si.quasara.blagajna.common.util.export.vasco.data.VascoKontoType"),
			@Parameter(name = "type", value = "12") }))
	@Column(name = "account_code", length = 8, nullable = false)
	private Map<VascoKontoType, String> kontos = new HashMap<>();

	/**
	 * Values are AccountPair embeddables, so each row of this table carries a domestic and a
	 * foreign code next to product_type_group_id; no account_code column is declared here and
	 * neither code is required to be non-null.
	 */
	@CollectionOfElements
	@JoinTable(name = "vasco_export_settings_product_group_account_codes", joinColumns = { @JoinColumn(name = "vasco_export_settings_id") })
	@MapKeyManyToMany(joinColumns = { @JoinColumn(name = "product_type_group_id") })
	private Map<ProductTypeGroup, AccountPair> productGroupKontos = new HashMap<>();

	/**
	 * Non-optional and stored by constant name, so the entity needs a coding type before it is
	 * persisted.
	 */
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private PartyCodingType partyCodingType;

	/**
	 * Selling and purchasing tax codes sit in separate tables keyed by the same TaxType, so one
	 * tax type can map to a different code on each side.
	 */
	@CollectionOfElements
	@JoinTable(name = "vasco_export_settings_tax_type_to_selling_account_codes", joinColumns = { @JoinColumn(name = "vasco_export_settings_id") })
	@MapKeyManyToMany(joinColumns = { @JoinColumn(name = "tax_type_id") })
	@Column(name = "account_code", length = 8, nullable = false)
	private Map<TaxType, String> sellingTaxKontos = new HashMap<>();

	@CollectionOfElements
	@JoinTable(name = "vasco_export_settings_payment_method_to_selling_account_codes", joinColumns = { @JoinColumn(name = "vasco_export_settings_id") })
	@MapKeyManyToMany(joinColumns = { @JoinColumn(name = "payment_method_id") })
	@Column(name = "account_code", length = 8, nullable = false)
	private Map<PaymentMethod, String> sellingPaymentMethodKontos = new HashMap<>();

	@CollectionOfElements
	@JoinTable(name = "vasco_export_settings_tax_type_to_purchasing_account_codes", joinColumns = { @JoinColumn(name = "vasco_export_settings_id") })
	@MapKeyManyToMany(joinColumns = { @JoinColumn(name = "tax_type_id") })
	@Column(name = "account_code", length = 8, nullable = false)
	private Map<TaxType, String> purchasingTaxKontos = new HashMap<>();

	/**
	 * Plain 8-character columns with no non-null constraint, unlike the codes inside the maps.
	 */
	@Column(length = 8)
	private String costCenterCode;

	@Column(length = 8)
	private String unknownPartyCode;

	/**
	 * No length is given, so the column falls back to the provider's default size.
	 */
	@Basic
	private String invoicesSimbol;
	@Basic
	private String purchasesSimbol;

	/**
	 * A primitive, so it reads false on a new instance until set.
	 */
	@Basic
	private boolean formatSalesIntervalsAsDate;

	/**
	 * Returns the live map; putting into it changes the entity's persisted state.
	 */
	public Map<VascoKontoType, String> getKontos() {
		return kontos;
	}

	public PartyCodingType getPartyCodingType() {
		return partyCodingType;
	}

	public void setPartyCodingType(PartyCodingType partyCodingType) {
		this.partyCodingType = partyCodingType;
	}

	public Map<ProductTypeGroup, AccountPair> getProductGroupKontos() {
		return productGroupKontos;
	}

	public Map<TaxType, String> getSellingTaxKontos() {
		return sellingTaxKontos;
	}

	public Map<TaxType, String> getPurchasingTaxKontos() {
		return purchasingTaxKontos;
	}

	public Map<PaymentMethod, String> getSellingPaymentMethodKontos() {
		return sellingPaymentMethodKontos;
	}

	public String getCostCenterCode() {
		return costCenterCode;
	}

	public void setCostCenterCode(String costCenterCode) {
		this.costCenterCode = costCenterCode;
	}

	public String getUnknownPartyCode() {
		return unknownPartyCode;
	}

	public void setUnknownPartyCode(String unknownPartyCode) {
		this.unknownPartyCode = unknownPartyCode;
	}

	public String getInvoicesSimbol() {
		return invoicesSimbol;
	}

	public void setInvoicesSimbol(String invoicesSimbol) {
		this.invoicesSimbol = invoicesSimbol;
	}

	public String getPurchasesSimbol() {
		return purchasesSimbol;
	}

	public void setPurchasesSimbol(String purchasesSimbol) {
		this.purchasesSimbol = purchasesSimbol;
	}

	public boolean isFormatSalesIntervalsAsDate() {
		return formatSalesIntervalsAsDate;
	}

	public void setFormatSalesIntervalsAsDate(boolean formatSalesIntervalsAsDate) {
		this.formatSalesIntervalsAsDate = formatSalesIntervalsAsDate;
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
