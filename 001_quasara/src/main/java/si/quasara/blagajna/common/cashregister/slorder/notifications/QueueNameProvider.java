/*
 * Builds Slorder queue names from the queue type, the venue id and the current organization unit's
 * name, with a placeholder name when no unit is current.
 */
package si.quasara.blagajna.common.cashregister.slorder.notifications;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.util.StringUtils;

public class QueueNameProvider {

	private static QueueNameProvider instance;

	private QueueNameProvider() {}

	public static QueueNameProvider getInstance() {
		if(instance == null) {
			instance = new QueueNameProvider();
		}
		return instance;
	}

	/**
	 * With ORDERS, venue 42 and unit Bar Mlin 2 this gives orders_42_bar_mlin_2. The unit name is
	 * lower-cased, whitespace becomes underscores, and characters outside a-z, 0-9 and underscore
	 * are dropped.
	 */
	public String get(String slorderVenueId, QueueType type) {
		return type.name().toLowerCase() + "_" + slorderVenueId + "_" + toQueueNameSafeValue(nullSafeOrganizationName());
	}

	private String nullSafeOrganizationName() {
		Party organizationUnit = Party.currentOrganizationUnit();
		return organizationUnit == null ? "unknown org. unit" : organizationUnit.getName();
	}

	private String toQueueNameSafeValue(String value) {
		String pattern = "[^a-z0-9_]";
		return StringUtils.removeMultispaces(StringUtils.removeCarons(value.toLowerCase()))
				.replaceAll("\\s", "_").replaceAll(pattern, "");
	}

}
