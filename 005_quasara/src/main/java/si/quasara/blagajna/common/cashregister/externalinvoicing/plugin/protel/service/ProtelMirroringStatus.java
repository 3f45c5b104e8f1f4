/*
 * Names the two mirroring states shown to the user, each with the icon name returned through
 * MirroringStatus. The background service reports PENDING_DATA after any error or leftover pending
 * document, and OK otherwise.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.MirroringStatus;

public enum ProtelMirroringStatus implements MirroringStatus {
	OK ("Protel-Ok"),
	PENDING_DATA ("Protel-Warning");
	
	private String iconName;
	
	private ProtelMirroringStatus(String iconName) {
		this.iconName = iconName;
	}
	
	@Override
	public String getIconName() {
		return iconName;
	}
}
