/*
 * Lists party role types sorted ascending by "name" and edits them with PartyRoleTypeForm. The
 * constructor loads every role type through PartyRoleTypeDAO on the list session and fills the
 * table.
 */
package si.quasara.blagajna.party.gui;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.swing.SortOrder;

import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.party.dao.PartyRoleTypeDAO;
import si.quasara.blagajna.party.data.common.PartyRoleType;

public class PartyRoleTypesForm extends JTableAndEditForm<PartyRoleTypeForm, PartyRoleType> {

    public PartyRoleTypesForm() {
        super(PartyRoleTypeForm.class, PartyRoleType.class, Arrays.asList(new Serializable[]{"name", SortOrder.ASCENDING}));
        List<PartyRoleType> partyRoles = PartyRoleTypeDAO.getInstance(getListSession()).findAll();
        updateTable(partyRoles);
    }
}
