/*
 * Persistent settings for an Opal export: account codes keyed by kind of amount, by tax type and
 * by payment method, each in its own join table, plus how parties are coded. getKonto picks one of
 * the four net-amount codes from two flags, and getTaxKonto looks up a tax type. The maps are
 * exposed by reference with no setters, so callers fill them in place before saving.
 */
package si.quasara.blagajna.common.util.export.opal.data;

import java.util.HashMap;
import java.util.Map;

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
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.PaymentMethod;

@Entity
public class OpalExportSettings extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;

	/**
	 * The enum key goes through Hibernate's EnumType with type 12 (java.sql.Types.VARCHAR), so it
	 * is stored by constant name and renaming an OpalKontoType constant orphans existing rows;
	 * codes are non-null and at most 8 characters.
	 */
	@CollectionOfElements
	@JoinTable(name = "opal_export_settings_types_to_account_codes", joinColumns = { @JoinColumn(name = "opal_export_settings_id") })
	@MapKey(columns = @Column(name = "opal_konto_type", nullable = false), type = @Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "si.quasara.blagajna.common.util.export.opal.data.OpalKontoType"),
			@Parameter(name = "type", value = "12") }))
	@Column(name = "account_code", length = 8, nullable = false)
	private Map<OpalKontoType, String> kontos = new HashMap<OpalKontoType, String>();

	/**
	 * Stored by constant name in a 31-character non-null column, so it must be set before saving.
	 */
	@Enumerated(EnumType.STRING)
	@Column(length = 31, nullable = false)
	private PartyCodingType partyCodingType;

	/**
	 * Keys are TaxType entities joined by tax_type_id; HashMap lookups rely on TaxType's equals
	 * and hashCode.
	 */
	@CollectionOfElements
	@JoinTable(name = "opal_export_settings_tax_types_to_account_codes", joinColumns = { @JoinColumn(name = "opal_export_settings_id") })
	@MapKeyManyToMany(joinColumns = { @JoinColumn(name = "tax_type_id") })
	@Column(name = "account_code", length = 8, nullable = false)
	private Map<TaxType, String> taxKontos = new HashMap<TaxType, String>();
	
	@CollectionOfElements
	@JoinTable(name = "opal_export_settings_payment_methods_to_account_codes", joinColumns = { @JoinColumn(name = "opal_export_settings_id") })
	@MapKeyManyToMany(joinColumns = { @JoinColumn(name = "payment_method_id") })
	@Column(name = "account_code", length = 8, nullable = false)
	private Map<PaymentMethod, String> paymentMethodKontos = new HashMap<PaymentMethod, String>();

	/**
	 * Returns the live map, so changes made through it change the entity itself.
	 */
	public Map<OpalKontoType, String> getKontos() {
		return kontos;
	}

	/**
	 * Only the four net-amount types are read here, never the invoice totals; for example
	 * foreign=true, service=false reads FOREIGN_PRODUCTS_NET_AMOUNT, and a type with no entry
	 * yields null.
	 */
	public String getKonto(boolean foreign, boolean service) {
		if (foreign) {
			return service ? kontos.get(OpalKontoType.FOREIGN_SERVICES_NET_AMOUNT)
					: kontos.get(OpalKontoType.FOREIGN_PRODUCTS_NET_AMOUNT);
		}
		return service ? kontos.get(OpalKontoType.DOMESTIC_SERVICES_NET_AMOUNT)
				: kontos.get(OpalKontoType.DOMESTIC_PRODUCTS_NET_AMOUNT);
	}

	public Map<TaxType, String> getTaxKontos() {
		return taxKontos;
	}

	/**
	 * Returns null when the tax type has no mapped code, including a null argument, since no null
	 * key is ever put.
	 */
	public String getTaxKonto(TaxType taxType) {
		return taxKontos.get(taxType);
	}

	public PartyCodingType getPartyCodingType() {
		return partyCodingType;
	}

	public void setPartyCodingType(PartyCodingType partyCodingType) {
		this.partyCodingType = partyCodingType;
	}

	public Map<PaymentMethod, String> getPaymentMethodKontos() {
		return paymentMethodKontos;
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
