/*
 * Lazily created singleton that returns the Unikum selling point from the organization unit
 * settings, reading the setting again on every call so a changed value is seen without a new
 * instance.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;

/**
 * Class provides selling point set in settings for Unikum
 */
public class SellingPointProvider {

	private static SellingPointProvider instance;
	
	private SellingPointProvider() {		
	}
	
	public static SellingPointProvider getInstance(){
		if (instance==null){
			instance=new SellingPointProvider();
		}
		return instance;
	}
	
	public String getSellingPoint() {
		return OrganizationUnitSettings.getInstance().getPmsServiceUnikumSellingPoint();
	}
	
}
