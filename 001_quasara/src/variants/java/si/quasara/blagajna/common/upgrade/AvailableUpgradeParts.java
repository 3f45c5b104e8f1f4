/*
 * Builds, from a dom4j XML response, a list of upgrade parts and several flags sent by the server.
 * The constructor first reads the flags from attributes on the root element, then walks the child
 * elements. OverdueInvoices and BannedUsers children become info objects only when parseInfo is
 * set. Every other child goes through UpgradePartFactory and is kept only if its isNewer() holds.
 * The constructor also tries to store a minimum Java version locally, and callers then query the
 * list, its total size and the flags.
 */
package si.quasara.blagajna.common.upgrade;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

import si.quasara.blagajna.common.MinJavaVersionHandler;
import si.quasara.common.JavaVersion;
import si.quasara.common.Version;

public class AvailableUpgradeParts {
	private List<UpgradePart> upgradeParts = new ArrayList<UpgradePart>();
	private OverdueInvoicesInfo overdueInvoicesInfo;
	private BannedMgUsersInfo bannedMgUsersInfo;
	boolean touristVouchersEnabled = false;
	boolean printLessReceiptsEnabled = false;
	boolean vatExistsInQuasaraDb;
	boolean parseInfo;
	private boolean hasMaintenanceContract;

	public AvailableUpgradeParts() {
	}

	/**
	 * A null response or a root named noversion leaves every flag false and the list empty. Each
	 * of the four flag attributes must be present, because getValue() is called on it directly,
	 * and only the value "1" counts as true.
	 */
	public AvailableUpgradeParts(Document response, boolean parseInfo) {
		if (response != null && !response.getRootElement().getQualifiedName().equals("noversion")) {
			vatExistsInQuasaraDb = response.getRootElement().attribute("vat_exists").getValue().equals("1");
			touristVouchersEnabled = response.getRootElement().attribute("touristVouchersEnabled").getValue().equals("1");
			printLessReceiptsEnabled = response.getRootElement().attribute("printLessReceiptsEnabled").getValue().equals("1");
			hasMaintenanceContract = response.getRootElement().attribute("hasContract").getValue().equals("1");

			// This is set before the children are parsed because getPartsFromXML reads it.
			this.parseInfo = parseInfo;

			getPartsFromXML(response.getRootElement().elements());

			// Any failure here, such as a missing attribute or a version that cannot be parsed, is
			// swallowed, so the parts already read stay usable.
			try {
				String minJavaVersion = response.getRootElement().attribute("minJavaVersion").getValue();
				MinJavaVersionHandler.getInstance().saveMinVersionLocally(new JavaVersion(minJavaVersion));
			} catch (Throwable t) {
				// java version not found
			}
		}
	}

	public List<UpgradePart> getUpgradeParts() {
		return upgradeParts;
	}

	public boolean isEmpty() {
		return getUpgradeParts().isEmpty();
	}

	/**
	 * Returns the version of the first Advantik part in list order, or null if there is none.
	 */
	public Version getAdvantikVersion() {
		for (UpgradePart part : upgradeParts) {
			if (part instanceof AdvantikUpgradePart) {
				return ((AdvantikUpgradePart)part).getVersion();
			}
		}
		return null;
	}

	public UpgradePart getAdvantikPart() {
		for (UpgradePart part : upgradeParts) {
			if (part instanceof AdvantikUpgradePart) {
				return part;
			}
		}
		return null;
	}

	/**
	 * Sums the part sizes as a long, and an empty list gives 0.
	 */
	public long getTotalSize() {
		long size = 0;
		for (UpgradePart part : getUpgradeParts()) {
			size += part.getSize();
		}
		return size;
	}

	private void getPartsFromXML(List<Element> elements) {
		for (Element part : elements) {
			if ("OverdueInvoices".equals(part.getQualifiedName())) {
				if (parseInfo)
					overdueInvoicesInfo = new OverdueInvoicesInfo(part);
				continue;
			} else if ("BannedUsers".equals(part.getQualifiedName())) {
				if (parseInfo)
					bannedMgUsersInfo = new BannedMgUsersInfo(part);
				continue;
			} else {
				UpgradePart upgradePart = UpgradePartFactory.getUpgradePart(part);
				if (upgradePart.isNewer()) {
					upgradeParts.add(upgradePart);
				}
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
	 * True only when the info was parsed and lists at least one overdue invoice.
	 */
	public boolean hasOverdueInvoicesInfo() {
		return overdueInvoicesInfo != null && !overdueInvoicesInfo.getOverdueInvoices().isEmpty();
	}

	public BannedMgUsersInfo getBannedMgUsersInfo() {
		return bannedMgUsersInfo;
	}

	public boolean isTouristVouchersEnabled() {
		return touristVouchersEnabled;
	}

	public boolean isHasMaintenanceContract() {
		return hasMaintenanceContract;
	}

	public boolean isPrintLessReceiptsEnabled() {
		return printLessReceiptsEnabled;
	}
}
