/*
 * Static checks run before a document is issued. Each returns whether the action may go on and, on
 * refusal, writes an "error" entry into the response map.
 */
package si.quasara.android.actions;

import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.common.UserException;

public class SaleConstraintsHelper {

	public static boolean canIssueInvoice(Map<String, String> requestAttributes, Map<String, String> attributes) {
		// The checks short-circuit in this order, so only the first failing check writes its
		// error. The POS check is negated because it returns true when blocked.
		return checkSellingInProgress(attributes) && !checkIfPosBlocked(requestAttributes, attributes)
				&& checkTillAcquired(attributes);
	}

	public static boolean checkSellingInProgress(Map<String, String> attributes) {
		boolean sellingInProgress = SalesIntervalManager.isSellingInProgress();
		if (!sellingInProgress) {
			attributes.put("error", I18n.i18n("OrdermanStateMachine.SaleIsNotInProgress"));
		}
		return sellingInProgress;
	}

	public static boolean checkTillAcquired(Map<String, String> attributes) {
		try {
			TillUtils.checkIfTillWasAcquired();
		} catch (UserException ue) {
			attributes.put("error", ue.getLocalizedMessage());
			return false;
		}
		return true;
	}

	public static boolean checkIfPosBlocked(Map<String, String> requestAttributes, Map<String, String> attributes) {
		// The block is skipped only when the request sends blockedTimePassed as "true" in any
		// letter case. A missing key or any other value counts as not passed.
		if (!requestAttributes.containsKey("blockedTimePassed") || !Boolean.valueOf(requestAttributes.get("blockedTimePassed"))) {
			GlobalSettings globalSettings = GlobalSettings.getInstance();
			if (globalSettings.isPOSBlocked()) {
				attributes.put("error", "POS BLOCKED");
				// The block duration is sent alongside the error so the client receives both
				// values.
				attributes.put("blockSeconds", String.valueOf(globalSettings.getBlockSeconds()));
				return true;
			}
		}
		return false;
	}

}
