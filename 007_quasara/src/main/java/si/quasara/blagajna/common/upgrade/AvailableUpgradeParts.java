/*
 * Parses a dom4j server response into a list of UpgradePart objects, plus flags read from the root
 * element: VAT present, new TLS and maintenance contract. Child elements named OverdueInvoices and
 * BannedUsers become info objects only when parseInfo is set. Every other child goes through
 * UpgradePartFactory and is kept only if it is newer. getUpgradeParts, isEmpty and getTotalSize
 * hide the parties-register part when that feature is off; the single-part lookups scan the raw
 * list.
 */
package si.quasara.blagajna.common.upgrade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

import si.quasara.blagajna.common.Application;
import si.quasara.common.Version;

public class AvailableUpgradeParts {

	private List<UpgradePart> upgradeParts = new ArrayList<>();
	private OverdueInvoicesInfo overdueInvoicesInfo;
	private BannedMgUsersInfo bannedMgUsersInfo;
	boolean newTlsEnabled;
	boolean vatExistsInQuasaraDb;
	boolean parseInfo;
	private boolean hasMaintenanceContract;

	/**
	 * Leaves every flag false and the part list empty.
	 */
	public AvailableUpgradeParts() {
	}
	
	public AvailableUpgradeParts(Document response, boolean parseInfo) {
		// A null response or a root named noversion leaves the default empty state. Otherwise all
		// three attributes must be present, since dom4j returns null for a missing attribute and
		// getValue then throws. Only the value 1 counts as true.
		if (response != null && !response.getRootElement().getQualifiedName().equals("noversion")) {
			this.vatExistsInQuasaraDb = response.getRootElement().attribute("vat_exists").getValue().equals("1");
			this.newTlsEnabled = response.getRootElement().attribute("newTlsEnabled").getValue().equals("1");
			this.hasMaintenanceContract = response.getRootElement().attribute("hasContract").getValue().equals("1");		
			// Must be set before getPartsFromXML, which reads it.
			this.parseInfo = parseInfo;
			getPartsFromXML(response.getRootElement().elements());
		}
	}
	
	// vrne dele brez registra strank, če ta ni omogočen
	public List<UpgradePart> getUpgradeParts() {
		// A new list is built on each call, so removals by callers don't reach the stored list.
		List<UpgradePart> tempUpgradeParts = new ArrayList<>();
		for (UpgradePart part : this.upgradeParts) {
			if (part instanceof PartiesRegisterUpgradePart && !Application.isPartiesRegisterEnabled()) {
				continue;
			}
			tempUpgradeParts.add(part);
		}
		return tempUpgradeParts;
	}
	
	public boolean isEmpty() {
		return this.getUpgradeParts().isEmpty();
	}
	
	public Version getAdvantikVersion() {
		for (UpgradePart part : this.upgradeParts) {
			if (part instanceof AdvantikUpgradePart) {
				return ((AdvantikUpgradePart)part).getVersion();
			}
		}
		return null;
	}
	
	public UpgradePart getAdvantikPart() {
		for (UpgradePart part : this.upgradeParts) {
			if (part instanceof AdvantikUpgradePart) {
				return part;
			}
		}
		return null;
	}
	
	/**
	 * Reads the unfiltered list, so it returns the parties-register part even when Application
	 * reports the register as disabled.
	 */
	public UpgradePart getPartiesRegisterPart() {
		for (UpgradePart part : this.upgradeParts) {
			if (part instanceof PartiesRegisterUpgradePart) {
				return part;
			}
		}
		return null;
	}
	
	/**
	 * Sums the sizes of the filtered parts only; e.g. parts of size 100 and 250 give 350.
	 */
	public long getTotalSize() {
		long size = 0;
		for (UpgradePart part : this.getUpgradeParts()) {
			size += part.getSize();
		}
		return size;
	}
	
	private void getPartsFromXML(List<Element> elements) {
		for (Iterator<Element> iter = elements.iterator(); iter.hasNext();) {
			Element part = iter.next();
			if ("OverdueInvoices".equals(part.getQualifiedName())) {
				if (parseInfo) {
					overdueInvoicesInfo = new OverdueInvoicesInfo(part);
				}
				// Skipping the factory keeps these info elements out of the part list even when
				// parseInfo is false.
				continue;
			} else if ("BannedUsers".equals(part.getQualifiedName())) {
				if (parseInfo) {
					bannedMgUsersInfo = new BannedMgUsersInfo(part);
				}
				continue;
			}
			UpgradePart upgradePart = UpgradePartFactory.getUpgradePart(part);
			if (upgradePart.isNewer()) {
				upgradeParts.add(upgradePart);
			}
		}
	}

	public OverdueInvoicesInfo getOverdueInvoicesInfo() {
		return overdueInvoicesInfo;
	}

	public boolean isVatExistsInQuasaraDb() {
		return vatExistsInQuasaraDb;
	}
	
	/**
	 * False both when no info was parsed and when the parsed list is empty.
	 */
	public boolean hasOverdueInvoicesInfo() {
		return overdueInvoicesInfo != null && !overdueInvoicesInfo.getOverdueInvoices().isEmpty();
	}

	public BannedMgUsersInfo getBannedMgUsersInfo() {
		return bannedMgUsersInfo;
	}

	public boolean isNewTlsEnabled() {
		return newTlsEnabled;
	}

	public boolean isHasMaintenanceContract() {
		return hasMaintenanceContract;
	}

}
