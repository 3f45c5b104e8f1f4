/*
 * Collects the report lines and document numbers for one sales interval and turns them into Z
 * report totals. Subclasses fill the lines through add and supply the query whose rows give the
 * document numbers. The numbers are read once while the object is being built, so that query may
 * rely only on state set up by the ZData constructor. Every totals getter recomputes from the line
 * list and splits amounts into VAT-liable and non-liable parts, either overall, per tax type or
 * per sales agent. The numbers can also be rendered as a compact list of ranges.
 */
package si.quasara.blagajna.sale.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.fiscalistion.InvoiceNumberFormatterProvider;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.SalesInterval;

abstract class ZDocumentData extends ZData {

	private List<ZReportLine> lines = new ArrayList<ZDocumentData.ZReportLine>();
	/**
	 * Field initializers run after super(...) returns but before a subclass constructor body, so
	 * getNumbersQuery runs here while subclass fields still hold their default values.
	 */
	private List<DocumentNumber> numbers = generateNumbers();

	public ZDocumentData(Session session, SalesInterval salesInterval) {
		super(session, salesInterval);
	}

	protected void add(ZReportLine line) {
		lines.add(line);
	}

	public ZTotals getGrossTotals() {
		ZTotals totals = new ZTotals();
		for (ZReportLine line : lines) {
			addLineToTotals(line, totals);
		}
		return totals;
	}

	public boolean hasVatLiableRows() {
		for (ZReportLine line : lines) {
			if (line.isVatLiable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lines are grouped by TaxType through its equals and hashCode. The returned order follows the
	 * HashMap, not the tax types, so callers that need a fixed order must sort.
	 */
	public List<TaxTypeTotals> getTaxLineTotals() {
		Map<TaxType, TaxTypeTotals> taxLineTotals = new HashMap<TaxType, TaxTypeTotals>();
		for (ZReportLine line : lines) {
			TaxType taxType = line.getType();
			if (!taxLineTotals.containsKey(taxType)) {
				taxLineTotals.put(taxType, new TaxTypeTotals(taxType));
			}
			taxLineTotals.get(taxType).add(line.getGrossTotal(), line.isVatLiable());
		}

		return new ArrayList<TaxTypeTotals>(taxLineTotals.values());
	}

	private List<DocumentNumber> generateNumbers() {
		return formatDocumentNumbers(getNumbersQuery());
	}

	public List<DocumentNumber> getNumbers() {
		return numbers;
	}

	/**
	 * A null query gives an empty list. Each row must hold the DocumentNumber in column 0 and a
	 * non-null Boolean cancellation flag in column 1, because a null flag fails when it is
	 * unboxed.
	 */
	private List<DocumentNumber> formatDocumentNumbers(Query query) {
		List<DocumentNumber> list = new ArrayList<DocumentNumber>();
		if (query == null) {
			return list;
		}
		for (Object[] row : (List<Object[]>) query.list()) {
			DocumentNumber number = (DocumentNumber) row[0];
			boolean cancelled = (Boolean) row[1];

			number.setCancelled(cancelled);
			list.add(number);
		}
		return list;
	}

	protected abstract Query getNumbersQuery();

	public List<ZReportLine> getLines() {
		return Collections.unmodifiableList(lines);
	}

	/**
	 * Emptiness is judged by document numbers, not by lines, so with no numbers the report counts
	 * as empty even if lines were added.
	 */
	public boolean isEmpty() {
		return numbers == null || numbers.isEmpty();
	}

	/**
	 * A line whose sales agent is null is grouped under a null key, which HashMap allows.
	 */
	public Map<Party, ZTotals> getTotalsBySalesAgents() {
		Map<Party, ZTotals> map = new HashMap<Party, ZTotals>();
		for (ZReportLine line : lines) {
			Party salesAgent = line.getSalesAgent();
			if (!map.containsKey(salesAgent)) {
				map.put(salesAgent, new ZTotals());
			}
			ZTotals totals = map.get(salesAgent);

			addLineToTotals(line, totals);
		}
		return map;
	}

	private void addLineToTotals(ZReportLine line, ZTotals totals) {
		if (line.isVatLiable()) {
			totals.addVatLiable(line.getGrossTotal());
		} else {
			totals.addNonVatLiable(line.getGrossTotal());
		}
	}

	/**
	 * Sorts by DocumentNumber's natural order and starts a new output line whenever the prefix
	 * changes, collapsing consecutive numbers into "first do last". For one prefix and the numbers
	 * 5, 6, 7, 9: 5 opens a range, 6 and 7 extend it, 9 breaks it, giving "5 do 7, 9". A number
	 * that stands alone is written without "do".
	 */
	public String getCondensedNumbers() {
		StringBuilder sbuf = new StringBuilder();

		List<DocumentNumber> sortedNumbers = new ArrayList<DocumentNumber>(numbers);
		Collections.sort(sortedNumbers);

		// The value -1 marks that no range is open yet. As long as no real prefix is -1, the first
		// number always takes the prefix-switch branch, and previousNumber is never read while it
		// is still null.
		long numberRangeStart = -1;
		int prefix = -1;
		DocumentNumber previousNumber = null;
		for (DocumentNumber invoiceNumber : sortedNumbers) {
			if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
				invoiceNumber.setFormatter(InvoiceNumberFormatterProvider.getFormatter());
			}
			if (invoiceNumber.getNumberPrefix() != prefix) {
				// switch range
				if (prefix != -1 && previousNumber.getNumber() != numberRangeStart) {
					sbuf.append(" do ").append(previousNumber);
				}
				sbuf.append("\n").append(invoiceNumber);
				prefix = invoiceNumber.getNumberPrefix();
				numberRangeStart = invoiceNumber.getNumber();
			} else if (previousNumber.getNumber() < (invoiceNumber.getNumber() - 1)) {
				// if there is a break...
				if (previousNumber.getNumber() != numberRangeStart) {
					// A gap means the next number is more than one above the previous one. The
					// open range gets its last number only if it spans more than one number; then
					// a new range starts after a comma.
					sbuf.append(" do ").append(previousNumber);
				}
				sbuf.append(", ").append(invoiceNumber);
				numberRangeStart = invoiceNumber.getNumber();
			}
			previousNumber = invoiceNumber;
		}
		// finish range
		if (previousNumber != null && previousNumber.getNumber() != numberRangeStart) {
			sbuf.append(" do ").append(previousNumber);
		}
		// Drops the newline written before the first number. At least one number must have been
		// appended, since substring(1) of an empty buffer throws.
		return sbuf.substring(1);
	}

	/**
	 * This is a non-static inner class, so each line belongs to its enclosing ZDocumentData
	 * instance. A null vatLiable is stored as false.
	 */
	class ZReportLine extends TaxLine {

		private Party salesAgent;
		private boolean vatLiable;

		public ZReportLine(TaxType type, Money grossTotal, Party salesAgent, Boolean vatLiable) {
			super(type, grossTotal);
			this.salesAgent = salesAgent;
			this.vatLiable = vatLiable == null ? false : vatLiable;
		}

		public boolean isVatLiable() {
			return vatLiable;
		}

		public Party getSalesAgent() {
			return salesAgent;
		}
	}

}
