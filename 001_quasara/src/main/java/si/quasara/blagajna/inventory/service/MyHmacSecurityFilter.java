/*
 * Supplies the HMAC key to the base filter. It uses the key set for the current request if one is
 * set; otherwise it uses the current settings' key, and the provider throws when that is also
 * empty.
 */
package si.quasara.blagajna.inventory.service;

import si.quasara.cloud.inventory.revision.ecr.client.AbstractHmacSecurityFilter;
import si.quasara.common.util.StringUtils;

public class MyHmacSecurityFilter extends AbstractHmacSecurityFilter {
	
	private String staticHmacKey;
	
	@Override
	protected String getHmacKey() {
		return StringUtils.isEmptyOrNull(staticHmacKey) ? InventoryRevisionServiceHmacKeyProvider.getInstance().get() : staticHmacKey;
	}
	
	public void setStaticHmacKey(String staticHmacKey) {
		this.staticHmacKey = staticHmacKey;
	}
	
	public void clearStaticHmacKey() {
		staticHmacKey = null;
	}
}
