/*
 * Chooses the plugin from the default party: the Komunika plugin when that party is Komunika,
 * otherwise the no-op one.
 */
package si.quasara.blagajna.common.cashregister.vouchers;

import si.quasara.blagajna.common.cashregister.vouchers.komunika.KomunikaVoucherPlugin;
import si.quasara.blagajna.party.data.common.Party;

public class VoucherPluginFactory {

	public static VoucherPlugin getPlugin() {

		if (Party.defaultParty().isKomunika()) {
			return new KomunikaVoucherPlugin();
		}

		return new DummyVoucherPlugin();
	}
}
