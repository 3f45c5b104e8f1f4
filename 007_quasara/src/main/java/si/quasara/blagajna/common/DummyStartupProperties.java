package si.quasara.blagajna.common;

/**
 * If startup properties are not initialized, this class provides some sane defaults.
 */
public class DummyStartupProperties implements StartupProperties {

	@Override
	public int getConfigTimeout() {
		return 0;
	}

	@Override
	public String getDefaultConfFilename() {
		return "";
	}

	@Override
	public boolean isActive() {
		// Always inactive, so together with the zero timeout and empty file name this reports no
		// configuration.
		return false;
	}
}
