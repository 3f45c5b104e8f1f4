/*
 * List cell renderer for organization units that indents each unit by its level and shows a null
 * value as an all or none label.
 */
package si.quasara.blagajna.common.gui;

import java.awt.Component;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.util.StringUtils;

class OrganizationUnitListCellRenderer extends DefaultListCellRenderer {

    private boolean nullMeansAll;

    public OrganizationUnitListCellRenderer() {
        this(false);
    }

    public OrganizationUnitListCellRenderer(boolean nullMeansAll) {
        this.nullMeansAll = nullMeansAll;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        Map<Party, Integer> map = null;
        if (list.getModel() instanceof OrganizationUnitComboBoxModel) {
            map = ((OrganizationUnitComboBoxModel) list.getModel()).getPartyLayerMap();
        } else {
            // Without the level map from OrganizationUnitComboBoxModel, every cell is drawn as the
            // null label.
            value = null;
        }

        Party party = (Party) value;

        // Inside the dropdown, a unit at level 2 gets 8 leading spaces; index -1, the combo box's
        // own display area, gets no indent.
        String text = value == null ?
                (nullMeansAll ?
                    I18n.i18n("OrganizationUnitListCellRenderer.AllOrganizationUnits", "<All>") :
                    I18n.i18n("OrganizationUnitListCellRenderer.None", "<None>")) :
                (index == -1 ? "" : StringUtils.leftPad("", 4 * map.get(party), ' ')) + party.getName();

        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
