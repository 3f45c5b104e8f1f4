/*
 * Maps the configured weightscale.type string to a scale driver and creates that driver.
 */
package si.quasara.blagajna.device.scale;

public enum ScaleTypes {

	ScaleMT_SICS("mt_sics"),
	ScaleSartorius("sartorius"), 
	MT_VIVA("mt_viva"), 
	KERN_GAB_N("kern_gab_n"),
	AXIS_BD_TW("axis_bd_tw");
	
	public final String type;
	
	private ScaleTypes(String type) {
		this.type = type;
	}
	
	public Scale createInstance() {
		if (this == ScaleMT_SICS) {
			return new ScaleMT_SICS();
		} else if (this == ScaleSartorius) {
			return new ScaleSartorius();
		} else if (this == MT_VIVA) {
			return new ScaleMTViva();
		} else if (this == KERN_GAB_N) {
			return new ScaleKern_GAB_N();
		} else if (this == AXIS_BD_TW) {
			return new ScaleAxis_BD_TW();
		} else {
			// Each of the five constants has a branch above, so this is reached only by a constant
			// without one.
			throw new RuntimeException("Unsupported scale type " + this);
		}
	}
	
	/**
	 * The match is exact and case-sensitive; an unknown or null type throws
	 * IllegalArgumentException.
	 */
	public static ScaleTypes fromDeviceType(String deviceType) {
		for (ScaleTypes scaleType : values()) {
			if (scaleType.type.equals(deviceType)) {
				return scaleType;
			}
		}
		throw new IllegalArgumentException("Unsupported device type " + deviceType);
	}
	
}
