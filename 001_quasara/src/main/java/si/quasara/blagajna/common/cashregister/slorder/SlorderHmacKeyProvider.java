/*
 * Supplies the HMAC key used to sign outgoing events, read either from the current organization
 * unit's settings or from the settings whose venue ID matches a given one. In both cases a null or
 * empty key throws a RuntimeException instead of being returned, so callers never receive a blank
 * key.
 */
package si.quasara.blagajna.common.cashregister.slorder;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.workstation.dao.OrganizationUnitSettingsDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.util.StringUtils;

public class SlorderHmacKeyProvider {

    private static SlorderHmacKeyProvider instance;

    private SlorderHmacKeyProvider(){
    }

    public static SlorderHmacKeyProvider getInstance(){
        if(instance == null){
            instance = new SlorderHmacKeyProvider();
        }
        return instance;
    }

    /**
     * Reads from the settings singleton, so the key belongs to whichever organization unit that
     * instance currently holds.
     */
    public String get(){
        OrganizationUnitSettings organizationUnitSettings = OrganizationUnitSettings.getInstance();
        return getValidatedHmac(organizationUnitSettings);
    }

    @NotNull
    private String getValidatedHmac(OrganizationUnitSettings organizationUnitSettings) {
        String hmacKey = organizationUnitSettings.getSlorderHmacKey();
        if(StringUtils.isEmptyOrNull(hmacKey)){
            throw new RuntimeException("Slorder HMAC key is not set");
        }
        return hmacKey;
    }

    /**
     * Loads every settings row through the caller's session and keeps the first whose venue ID
     * equals venueId, in findAll order. Rows with a null venue ID are skipped, so a null venueId
     * never matches and ends in the RuntimeException.
     */
    public String get(String venueId, Session session){
        OrganizationUnitSettings organizationUnitSettings = OrganizationUnitSettingsDAO.getInstance(session)
                .findAll().stream()
                .filter(settings -> settings.getSlorderVenueId() != null && settings.getSlorderVenueId().equals(venueId))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("No OrganizationUnitSettings found for venueId: " + venueId));
        return getValidatedHmac(organizationUnitSettings);
    }

}
