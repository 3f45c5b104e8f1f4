/*
 * Combo box for picking one of the current user's organization units. Each setter of the three
 * flags calls updateModel, which replaces the model and renderer, picks the default selection, and
 * sets the enabled and visible state, so a flag change takes effect at once. Outside a running
 * application the box shows fixed placeholder strings instead.
 */
package si.quasara.blagajna.common.gui;

import javax.swing.DefaultComboBoxModel;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgComboBox;

/**
 * Crna skrinjica, ki vsebuje poslovne enote uporabnika.
 */
public class OrganizationUnitComboBox extends MgComboBox {

    private boolean nullElementEnabled;
    private boolean nullMeansAll;
    private boolean showInternalUnits;

    public OrganizationUnitComboBox() {
        this(false, false);
    }

    /**
     * Each setter rebuilds the model, so construction builds it twice; showInternalUnits starts
     * false.
     */
    public OrganizationUnitComboBox(boolean hasNullElement, boolean nullMeansAll) {
        setNullElementEnabled(hasNullElement);
        setNullMeansAll(nullMeansAll);
    }

    public boolean isNullMeansAll() {
        return nullMeansAll;
    }

    public void setNullMeansAll(boolean nullMeansAll) {
        this.nullMeansAll = nullMeansAll;
        updateModel();
    }

    public void setNullElementEnabled(boolean nullElementEnabled) {
        this.nullElementEnabled = nullElementEnabled;
        updateModel();
    }

    public boolean isNullElementEnabled() {
        return nullElementEnabled;
    }
	
	/* ============================== getters & setters ============================== */
	
    public boolean isShowInternalUnits() {
        return showInternalUnits;
    }

    public void setShowInternalUnits(boolean showInternalUnits) {
        this.showInternalUnits = showInternalUnits;
        updateModel();
    }

	/* =============================== logic ================================== */

    private void updateModel() {
        if (!Application.isRunning()) { // remove when IDEA fixes its form editor
            // na ta nacin omogocimo tudi, da IntelliJ Editor dela
            setModel(new DefaultComboBoxModel<String>(new String[] {"Org unit 1", "Org unit 2", "Org unit 3"}));
            return;
        }

        setModel(new OrganizationUnitComboBoxModel(nullElementEnabled, showInternalUnits));
        setRenderer(new OrganizationUnitListCellRenderer(nullMeansAll));
        // Preselects the null entry only when the user may view all units and the null entry is
        // enabled; otherwise the current organization unit is chosen.
        Party defaultOrganizationUnit = User.currentUser().canViewDataFromAllOrganizationUnits() && nullElementEnabled ?
                null : Party.currentOrganizationUnit();
        setDefaultSelectedItem(defaultOrganizationUnit);
        setEnabled(User.currentUser().hasMoreThanOneOrganizationUnit());
        // Hidden when there is exactly one item, such as a single unit with no null entry; zero
        // items, or two or more, keep it visible.
        setVisible(getItemCount() != 1);
    }

	/* ============================== getters & setters ============================== */

    public Party getOrganizationUnit() {
        return (Party) getSelectedItem();
    }

    public void setOrganizationUnit(Party organizationUnit) {
        setSelectedItem(organizationUnit);
    }
	
}
