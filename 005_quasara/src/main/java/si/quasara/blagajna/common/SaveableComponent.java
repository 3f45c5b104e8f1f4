package si.quasara.blagajna.common;

import si.quasara.blagajna.user.data.InternalUserProperties;

/**
 * In case we need to restore the state of some component we use this interface.
 */
public interface SaveableComponent {
	
	/**
	 * Implementations pair this with loadState over the same properties object to restore a
	 * component's state.
	 */
	public void saveState(InternalUserProperties properties);
	
	public void loadState(InternalUserProperties properties);
	
}
