package com.velneria.timapi.constants;

/**
 * Definition of the possible settings on a device.
 * 
 */
public enum SettingType {
    
    /**
     * Adjust the brightness of the display
     */
    DISPLAY_BRIGHTNESS,
    
    /**
     * Adjust the contrast of the display
     */
    DISPLAY_CONTRAST,
    
    /**
     * Adjust the key tones
     */
    KEYPAD_TONES,
    
    /**
     * Adjust the alert tones
     */
    ALERT_TONES,
    
    /**
     * Language to be used
     */
    LANGUAGE,
    
    /**
     * Set the energy saving mode (power management)
     */
    POWER_MANAGEMENT_MODE;
}
