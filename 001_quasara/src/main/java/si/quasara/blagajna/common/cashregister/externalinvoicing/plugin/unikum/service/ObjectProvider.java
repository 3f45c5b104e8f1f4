package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;

/**
 * Class provides object string set in settings as target object in Unikum
 */
public class ObjectProvider {

	private static ObjectProvider instance;
	
	private ObjectProvider() {		
	}
	
	/**
	 * One shared instance, created lazily on the first call.
	 */
	public static ObjectProvider getInstance(){
		if (instance==null){
			instance=new ObjectProvider();
		}
		return instance;
	}
	
	/**
	 * Nothing is cached here; the object string is looked up in the organization unit settings on
	 * every call.
	 */
	public String getObject() {
		return OrganizationUnitSettings.getInstance().getPmsServiceUnikumObject();
	}
	
}
