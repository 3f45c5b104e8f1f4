/*
 * Plain mutable holder, not a persistent entity, pairing three file names for parties, invoices
 * and purchases with three booleans named for exporting each. Nothing is checked or derived;
 * values are stored and returned exactly as given.
 */
package si.quasara.blagajna.common.util.export.vasco;

public class InternalVascoExportSettings {
	
	/**
	 * File names are stored as passed, with no check for null or emptiness.
	 */
	private String partiesFilename;
	private String invoicesFilename;
	private String purchasesFilename;

	/**
	 * Whether each kind is exported; the constructor assigns all three flags explicitly.
	 */
	private boolean exportParties = true;
	private boolean exportInvoices = true;
	private boolean exportPurchases = true;

	/**
	 * The only constructor, so every instance needs all six values up front: the three file names
	 * first, then the flags in the same parties, invoices, purchases order.
	 */
	public InternalVascoExportSettings(String partiesFilename, String invoicesFilename, String purchasesFilename,
			boolean exportParties, boolean exportInvoices, boolean exportPurchases) {
		this.partiesFilename = partiesFilename;
		this.invoicesFilename = invoicesFilename;
		this.purchasesFilename = purchasesFilename;
		this.exportParties = exportParties;
		this.exportInvoices = exportInvoices;
		this.exportPurchases = exportPurchases;
	}

	public String getPartiesFilename() {
		return partiesFilename;
	}

	public void setPartiesFilename(String partiesFilename) {
		this.partiesFilename = partiesFilename;
	}

	public String getInvoicesFilename() {
		return invoicesFilename;
	}

	public void setInvoicesFilename(String invoicesFilename) {
		this.invoicesFilename = invoicesFilename;
	}

	public String getPurchasesFilename() {
		return purchasesFilename;
	}

	public void setPurchasesFilename(String purchasesFilename) {
		this.purchasesFilename = purchasesFilename;
	}

	public boolean isExportParties() {
		return exportParties;
	}

	public void setExportParties(boolean exportParties) {
		this.exportParties = exportParties;
	}

	public boolean isExportInvoices() {
		return exportInvoices;
	}

	public void setExportInvoices(boolean exportInvoices) {
		this.exportInvoices = exportInvoices;
	}

	public boolean isExportPurchases() {
		return exportPurchases;
	}

	public void setExportPurchases(boolean exportPurchases) {
		this.exportPurchases = exportPurchases;
	}

}
