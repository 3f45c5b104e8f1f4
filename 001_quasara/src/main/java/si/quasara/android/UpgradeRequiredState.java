/*
 * Keeps one shared, lazily created flag marking that a client upgrade is required; once set it is
 * never cleared, and it always reads false under MicroPos branding.
 */
package si.quasara.android;

import si.quasara.blagajna.common.Branding;

public class UpgradeRequiredState {
    private static UpgradeRequiredState instance;

    private boolean required = false;

    public static UpgradeRequiredState getInstance() {
        if (instance == null) {
            instance = new UpgradeRequiredState();
        }
        return instance;
    }

    private UpgradeRequiredState() {
    }

    public void setRequired() {
        this.required = true;
    }

    public boolean isRequired() {
        return required && !Branding.isMicroPos();
    }
}
