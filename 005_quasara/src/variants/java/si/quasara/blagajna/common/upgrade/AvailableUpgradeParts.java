/*
 * Turns the server's upgrade response document into the list of upgrade parts to offer, plus
 * optional overdue-invoice and banned-user info. Children named OverdueInvoices and BannedUsers
 * become info objects, but only when parseInfo is set. Every other child becomes an UpgradePart
 * through UpgradePartFactory and is kept only if it is newer. The list getters then filter out the
 * parties register part while that feature is disabled.
 */
package si.quasara.blagajna.common.upgrade;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

import si.quasara.blagajna.common.Application;
import si.quasara.common.Version;

public class AvailableUpgradeParts {

    private List<UpgradePart> upgradeParts = new ArrayList<UpgradePart>();
    private OverdueInvoicesInfo overdueInvoicesInfo;
    private BannedMgUsersInfo bannedMgUsersInfo;

    boolean vatExistsInQuasaraDb;

    boolean parseInfo;

    public AvailableUpgradeParts() {
    }

    public AvailableUpgradeParts(Document response, boolean parseInfo) {

        // A null response or a noversion root leaves the part list empty, both flags false and
        // both info objects null.
        if (response == null || response.getRootElement().getQualifiedName().equals("noversion")) {
            // there is no new version available
            return;
        }

        // The root must carry a vat_exists attribute; only the exact value 1 counts as true.
        vatExistsInQuasaraDb = response.getRootElement().attribute("vat_exists").getValue().equals("1");

        this.parseInfo = parseInfo;
        getPartsFromXML(response.getRootElement().elements());
    }

    /**
     * Builds a fresh filtered list on each call; isEmpty and getTotalSize use it, so they ignore a
     * disabled parties register part.
     */
    public List<UpgradePart> getUpgradeParts() {
        List<UpgradePart> tempUpgradeParts = new ArrayList<UpgradePart>();
        for (UpgradePart part : upgradeParts) {
            if (part instanceof PartiesRegisterUpgradePart && !Application.isPartiesRegisterEnabled()) {
                // skip the parties register part when it is disabled
                continue;
            }

            tempUpgradeParts.add(part);
        }
        return tempUpgradeParts;
    }

    public boolean isEmpty() {
        return getUpgradeParts().isEmpty();
    }

    /**
     * Scans the unfiltered list and returns the version of the first Advantik part, or null when
     * there is none.
     */
    public Version getAdvantikVersion() {
        for (UpgradePart part : upgradeParts) {
            if (part instanceof AdvantikUpgradePart) {
                return ((AdvantikUpgradePart) part).getVersion();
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
     * Uses the unfiltered list, so it can return the parties register part even while that feature
     * is disabled.
     */
    public UpgradePart getPartiesRegisterPart() {
        for (UpgradePart part : upgradeParts) {
            if (part instanceof PartiesRegisterUpgradePart) {
                return part;
            }
        }
        return null;
    }

    public long getTotalSize() {
        long size = 0;
        for (UpgradePart part : getUpgradeParts()) {
            size += part.getSize();
        }
        return size;
    }

    private void getPartsFromXML(List<Element> elements) {

        for (Element part : elements) {

            // A second element with the same name replaces the info object built for the earlier
            // one.
            if ("OverdueInvoices".equals(part.getQualifiedName())) {
                if (parseInfo) {
                    overdueInvoicesInfo = new OverdueInvoicesInfo(part);
                }
            } else if ("BannedUsers".equals(part.getQualifiedName())) {
                if (parseInfo) {
                    bannedMgUsersInfo = new BannedMgUsersInfo(part);
                }
            } else {

                UpgradePart upgradePart = UpgradePartFactory.getUpgradePart(part);
                // Parts that are not newer are dropped here, before the parties register
                // filtering.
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

    public boolean hasOverdueInvoicesInfo() {
        // True only when the info was parsed and at least one invoice passed the debt threshold.
        return overdueInvoicesInfo != null && !overdueInvoicesInfo.getOverdueInvoices().isEmpty();
    }

    public BannedMgUsersInfo getBannedMgUsersInfo() {
        return bannedMgUsersInfo;
    }
}
