package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.msdynamics;

/**
 * Factory that returns the current MSDynamics data provider implementation.
 */
public class MSDynamicsDataProviderFactory {

	/**
	 * Returns a new instance on every call. The implementation is fixed here.
	 */
	public static MSDynamicsDataProvider getDataProvider() {
		return new HarveyNormanMSDynamicsDataProvider();
	}
}
