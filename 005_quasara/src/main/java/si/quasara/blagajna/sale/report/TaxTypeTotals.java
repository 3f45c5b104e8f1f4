/*
 * Accumulates gross amounts for one tax type, split into VAT-liable and non-VAT-liable parts of a
 * ZTotals. Net and tax amounts are not stored. Each getter builds a fresh TaxLine from the current
 * gross part, so results reflect every add made before the call. getTaxAmounts breaks the tax down
 * by component tax type, merging repeated types into TaxTypePartTotals through a map.
 */
package si.quasara.blagajna.sale.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.product.data.TaxType;

public class TaxTypeTotals {

	private TaxType type;
	private ZTotals grossTotals = new ZTotals();

	public TaxTypeTotals(TaxType type) {
		this.type = type;
	}

	/**
	 * The flag decides which part of the gross totals receives the amount.
	 */
	public void add(Money grossTotal, boolean vatLiable) {
		if (vatLiable) {
			grossTotals.addVatLiable(grossTotal);
		} else {
			grossTotals.addNonVatLiable(grossTotal);
		}
	}

	public TaxType getType() {
		return type;
	}

	public String getTaxName() {
		// A null type yields an empty name.
		if (getType() == null) {
			return "";
		} else {
			return getType().getName();
		}
	}

	/**
	 * Net amounts are derived separately for each part, by running that part's gross total through
	 * a TaxLine of this type.
	 */
	public ZTotals getNetTotals() {
		ZTotals netTotals = new ZTotals();
		netTotals.addNonVatLiable(new TaxLine(type, grossTotals.getNonVatLiableTotal()).getNetTotal());
		netTotals.addVatLiable(new TaxLine(type, grossTotals.getVatLiableTotal()).getNetTotal());
		return netTotals;
	}
	
	public ZTotals getGrossTotals() {
		return grossTotals;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public List<TaxTypePartTotals> getTaxAmounts() {
		Map<TaxType, TaxTypeTotals.TaxTypePartTotals> map = new HashMap<>();
		// The result of getTaxTotals is cast through the raw List type so it can be iterated as
		// TaxAmount elements.
		for (TaxLine.TaxAmount taxAmount : (List<TaxLine.TaxAmount>) (List) new TaxLine(type, grossTotals.getNonVatLiableTotal()).getTaxTotals()) {
			addToTotals(map, taxAmount, false);
		}
		for (TaxLine.TaxAmount taxAmount : (List<TaxLine.TaxAmount>) (List) new TaxLine(type, grossTotals.getVatLiableTotal()).getTaxTotals()) {
			addToTotals(map, taxAmount, true);
		}
		// The list follows HashMap order, so the order of tax types is not fixed.
		return new ArrayList<>(map.values());
	}

	/**
	 * Adds a tax total to TaxTypePartTotals. Because the same tax type can occur more than once,
	 * a map must be maintained
	 * 
	 * @param map Map to be updated
	 * @param taxAmount Tax amount to be added
	 * @param vatLiable Whether the tax amount is liable to VAT
	 */
	private void addToTotals(Map<TaxType, TaxTypeTotals.TaxTypePartTotals> map, TaxLine.TaxAmount taxAmount, boolean vatLiable) {
		TaxType taxType = taxAmount.getType();
		if (!map.containsKey(taxType)) {
			map.put(taxType, new TaxTypePartTotals(taxType));
		}
		map.get(taxType).add(taxAmount.getAmount(), vatLiable);
	}

	/**
	 * Tax amounts are derived per part in the same way as the net totals.
	 */
	public ZTotals getTaxTotals() {
		ZTotals taxTotals = new ZTotals();
		taxTotals.addNonVatLiable(new TaxLine(type, grossTotals.getNonVatLiableTotal()).getTaxTotal());
		taxTotals.addVatLiable(new TaxLine(type, grossTotals.getVatLiableTotal()).getTaxTotal());
		return taxTotals;
	}

	public Money getTaxTotal() {
		return getTaxTotals().getTotal();
	}

	/**
	 * Holds tax amounts for one component tax type, split by VAT liability. Despite its name, the
	 * parameter of add receives the tax amounts passed from addToTotals.
	 */
	public class TaxTypePartTotals {

		private TaxType taxType;
		private ZTotals taxTotals = new ZTotals();

		public TaxTypePartTotals(TaxType taxType) {
			this.taxType = taxType;
		}

		public void add(Money grossTotal, boolean vatLiable) {
			if (vatLiable) {
				taxTotals.addVatLiable(grossTotal);
			} else {
				taxTotals.addNonVatLiable(grossTotal);
			}
		}

		public String getTaxTypeName() {
			if (taxType == null) {
				// A null type is shown as the NoVAT translation, unlike getTaxName of the outer
				// class, which returns an empty string.
				return I18n.i18n("TaxType.NoVAT");
			} else {
				return taxType.getName();
			}
		}

		public ZTotals getTotals() {
			return taxTotals;
		}
	}
}
