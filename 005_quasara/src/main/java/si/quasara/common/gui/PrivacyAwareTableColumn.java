package si.quasara.common.gui;

import javax.swing.table.TableColumn;

import si.quasara.blagajna.common.PrivacyManager;

/**
 * Table column that takes into account privaci when determining whenter the column should be visible.
 */
public class PrivacyAwareTableColumn extends TableColumn {

    /**
     * With privacyRequired left false, the column depends only on this flag.
     */
    private boolean conditionalyVisible = true; // column is by default visible
    private boolean privacyRequired;


    public PrivacyAwareTableColumn(int modelIndex) {
        super(modelIndex);
    }


    public boolean isConditionalyVisible() {
        return conditionalyVisible;
    }


    public void setConditionalyVisible(boolean conditionalyVisible) {
        this.conditionalyVisible = conditionalyVisible;
    }


    public boolean isPrivacyRequired() {
        return privacyRequired;
    }


    public void setPrivacyRequired(boolean privacyRequired) {
        this.privacyRequired = privacyRequired;
    }


    /**
     * Returns true if column should be visible, otherwise returns false.
     *
     * Column should be visible if:
     *      (conditionalyVisible == true)
     *      AND
     *      ((privacyCompromised == false)
     *      OR
     *      (privacyRequired == false))
     *
     */
    public boolean shouldBeVisible() {
        // PrivacyManager is consulted only for columns marked privacyRequired. When privacy is
        // compromised, only those columns are hidden.
        return conditionalyVisible
                && (!privacyRequired || !PrivacyManager.getInstance().isPrivacyCompromised());
    }
}
