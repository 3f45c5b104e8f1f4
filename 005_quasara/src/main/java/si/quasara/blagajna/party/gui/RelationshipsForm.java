/*
 * Shows one party's relationships in a table, with a RelationshipForm to edit the chosen row.
 * setParty wraps each of the party's relationships in a PartyRelationshipWrapper, marking whether
 * the party is the client side. It then sorts the wrappers and loads them into the table. The
 * party and its display name are passed to edit forms in three places: when a form is created, to
 * all existing forms in setParty, and, for the name, before each form update. Rows whose connected
 * party is deleted are shown as deleted, and inactive rows get the cancelled colour. Deletion
 * checks the sub-unit privilege on every selected row before it asks the user to confirm.
 */
package si.quasara.blagajna.party.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PartyLinkTableCellRenderer;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;
import si.quasara.blagajna.party.data.common.PartyRelationshipWrapper;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ValidationException;
import si.quasara.common.hibernate.HibernateUtils;

public class RelationshipsForm extends JTableAndEditForm<RelationshipForm, PartyRelationshipWrapper> {
    private List<PartyRelationshipWrapper> partyRelationships;
    private Party party;
    private String fullPartyName;

    public RelationshipsForm() {
        super(I18n.i18n("RelationshipsForm.Title", "Relationships"), new JSuperTable());
        getSuperTable().setTableColumnProviders(getTableColumnProviders());
        getSuperTable().setRowDeletedStatusProvider(new JSuperTable.RowDeletedStatusProvider() {
            @Override
            public boolean isRowDeleted(Object object) {
                // This code assumes every row has a right party, since it reads isDeleted on it
                // without a null check.
                PartyRelationshipWrapper wrapper = (PartyRelationshipWrapper)object;
                return wrapper.getRightParty().isDeleted();
            }
        });

        getSuperTable().setRowDecorator(new TableRowDecorator() {
            @Override
            public Color getRowTextColor(int rowIndex, Object rowData) {
                PartyRelationshipWrapper data = (PartyRelationshipWrapper)rowData;
                // Returning null leaves the table's default text colour, so only inactive rows are
                // recoloured.
                return !data.isActive() ? AdvantikConstants.CANCELLED_ROW_COLOR : null;
            }
        });        
    }

    @Override
    protected RelationshipForm createEditForm() {
        RelationshipForm relationshipForm = new RelationshipForm();
        // Forms created after setParty get the current party here. Forms that already exist get it
        // from the loop in setParty.
        relationshipForm.setLeftParty(party);
        relationshipForm.setFullPartyName(fullPartyName);

        return relationshipForm;
    }

    private List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new LeftToRightColumnProvider(),
                new PropertyPathTableColumnProvider("connectedPartyName", I18n.i18n("Party.Relationships.OtherPartyNameColumn", "Connected party name"), String.class, "rightParty.name", new PartyLinkTableCellRenderer<PartyRelationshipWrapper>() {
                    @Override
                    protected Party getParty(PartyRelationshipWrapper value, Session session) {
                        return HibernateUtils.loadInSession(session, value.getRightParty());
                    }
                }),
                new PropertyPathTableColumnProvider("active", I18n.i18n("Party.Relationships.ActiveColumn", "Active"), String.class, "active", true),
                new PropertyPathTableColumnProvider("lastModifiedTimestamp", I18n.i18n("Party.Relationships.LastModifiedTimestampColumn", "Last change"), Date.class, "lastModifiedTimestamp", true),
                new PropertyPathTableColumnProvider("lastModifiedBy", I18n.i18n("Party.Relationships.LastModifiedByColumn", "Changed by"), String.class, "lastModifiedBy", true)
        );
    }

    public void setParty(Party party) {
        this.party = party;
        for (RelationshipForm relationshipForm : getEditForms()) {
            relationshipForm.setLeftParty(party);
        }

        // The list is replaced, not cleared, so a reference taken earlier from
        // getPartyRelationships keeps the old rows. With a null party, the table is loaded with an
        // empty list.
        partyRelationships = new ArrayList<PartyRelationshipWrapper>();
        if(party != null) {
            for(PartyRelationship partyRelationship : party.getRelationships()) {
                // The flag is true when this party is the relationship's client party. This lets
                // the wrapper put this party on the left side, whichever side it holds in the
                // stored relationship.
                partyRelationships.add(new PartyRelationshipWrapper(partyRelationship, party.equals(partyRelationship.getClientParty())));
            }
        }
        // Sorting uses the wrapper's natural ordering, so the row order does not depend on the
        // order of party.getRelationships().
        Collections.sort(partyRelationships);

        updateTable(partyRelationships);
    }

    @Override
    protected EditFormDecorator<RelationshipForm> getEditFormDecorator() {
        return new EditFormDecoratorAdapter<RelationshipForm>() {
            @Override
            public void decorateBeforeUpdateForm(RelationshipForm editForm) {
                // This runs before every form update, because setFullPartyName on this class only
                // stores the name and does not pass it to forms that already exist.
                editForm.setFullPartyName(fullPartyName);
            }
        };
    }

    public void setFullPartyName(String fullPartyName) {
        this.fullPartyName = fullPartyName;
    }

    public List<PartyRelationshipWrapper> getPartyRelationships() {
        return partyRelationships;
    }

    @Override
    protected void handleDelete(boolean isHardDelete) {
        // Every selected row is checked before anything is removed, so one sub-unit row without
        // the privilege stops the whole delete.
        for (Object selectedObject : getSuperTable().getSelectedObjects()) {
        PartyRelationship relationship = ((PartyRelationshipWrapper)selectedObject).getPartyRelationship();
        // A wrapper with no underlying relationship or type skips the sub-unit
        // privilege check.
        PartyRelationshipTypeType partyRelationshipTypeType = relationship == null || relationship.getType() == null ? null : relationship.getType().getType();
        if(partyRelationshipTypeType == PartyRelationshipTypeType.SUB_UNIT && !User.currentUser().hasPrivilege(Privilege.CHANGE_RELATIONSHIPS_OF_DEFAULT_PARTY)) {
            throw new ValidationException(I18n.i18n("RelationshipsForm.InsufficentPrivilegesToEditDefaultPartyRelationships", "You don't have the permission to delete Default party relationships"));
        }
        }

        // The selection is saved before the confirmation dialog. The same rows are then removed
        // from both the table and the backing list returned by getPartyRelationships.
        List<?> selectedObjects = getSuperTable().getSelectedObjects();
        if(confirmDeletion(true)) {
            getSuperTable().deleteObjects(selectedObjects);
            partyRelationships.removeAll(selectedObjects);
        }
    }

    private static class LeftToRightColumnProvider extends AbstractTableColumnProvider {
        public LeftToRightColumnProvider() {
            super("relation", I18n.i18n("Party.Relationships.LeftToRightColumn", "Relation"), String.class);
        }

        @Override
        public Object getData(int rowIndex, Object object) {
            // Any row object that is not a wrapper throws, rather than showing an empty cell.
            if (object instanceof PartyRelationshipWrapper) {
                PartyRelationshipWrapper partyRelationship = (PartyRelationshipWrapper)object;

                return partyRelationship.getFullLeftToRightDescription();
            }

            throw new IllegalArgumentException("object should be PartyRelationship object=" + object);
        }
    }
}
