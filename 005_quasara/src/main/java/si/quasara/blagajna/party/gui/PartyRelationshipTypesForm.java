/*
 * Lists all party relationship types in a table and edits the selected one with
 * PartyRelationshipTypeForm. The constructor loads every type through PartyRelationshipTypeDAO on
 * the list session and puts the result into the table.
 */
package si.quasara.blagajna.party.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.party.dao.PartyRelationshipTypeDAO;
import si.quasara.blagajna.party.data.common.PartyRelationshipType;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;

/**
 * Administration form for party relationship types.
 * 
 * @see si.quasara.blagajna.party.data.common.PartyRelationshipType
 */
public class PartyRelationshipTypesForm extends JTableAndEditForm<PartyRelationshipTypeForm, PartyRelationshipType> {

	/**
	 * Default constructor.
	 */
	public PartyRelationshipTypesForm() {
		// The column providers come from a static method because an argument to super() cannot
		// call instance methods.
		super(I18n.i18n("PartyRelationshipsForm.Title", "Party Relationships"),
			  new JSuperTable(getTableColumnProviders()));
		List<PartyRelationshipType> relationshipTypes = PartyRelationshipTypeDAO.getInstance(getListSession()).findAll();
		updateTable(relationshipTypes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PartyRelationshipTypeForm createEditForm() {
		return new PartyRelationshipTypeForm();
	}

	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		// Each provider gives a header, a value class and a property path read from every row
		// object. The list order is the column order: supplier-to-client, client-to-supplier, then
		// type.
		return Arrays.asList(
				new PropertyPathTableColumnProvider(I18n.i18n("PartyRelationshipsForm.SupplierToClientDescription", "Supplier To Client"), String.class, "supplierToClientName"),
				new PropertyPathTableColumnProvider(I18n.i18n("PartyRelationshipsForm.ClientToSupplierDescription", "Client To Supplier"), String.class, "clientToSupplierName"),
				new PropertyPathTableColumnProvider(I18n.i18n("PartyRelationshipsForm.RelationshipTypeType", "Type"), PartyRelationshipTypeType.class, "type")
		);
	}
	
}
