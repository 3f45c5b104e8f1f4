/*
 * Fills the label template's value map for one party. It sets name, code and description, then the
 * address fields from the first stored geographic address. It also adds the name of the
 * organization unit the party is a member of, found through its relationships. With no party set,
 * bracketed placeholders are used instead, and custom properties for organizations are added in
 * either case.
 */
package si.quasara.blagajna.common;

import java.util.Collection;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.party.dao.PartyRelationshipDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;

public class PartyLabelTemplateDataProvider extends LabelTemplateDataProvider<Party> {
	
	public PartyLabelTemplateDataProvider(Session session) {
		super(session);
		// Starts with no data, so placeholders are shown until a party is set.
		setData(null);
	}
	
	@Override
	protected void fillValueMap() {
		if (data != null) {
			valueMap.put("name", data.getName());
			valueMap.put("code", data.getCode());
			valueMap.put("description", data.getDescription());
			GeographicAddress address = null;
			// Address types are tried in enum declaration order, and the first one present on the
			// party is used.
			for (GeographicAddressType type : GeographicAddressType.values()) {
				address = data.getGeographicAddress(type);
				if (address != null) {
					break;
				}
			}
			// Without any address, the address keys are set to empty strings so the template still
			// finds every key.
			if (address == null) {
				valueMap.put("streetnumber", "");
				valueMap.put("zip", "");
				valueMap.put("city", "");
				valueMap.put("post", "");
				valueMap.put("country", "");
			} else {
				valueMap.put("streetnumber", address.getAddressLine());
				valueMap.put("zip", address.getPost().getZipCode());
				valueMap.put("city", address.getPost().getCity());
				valueMap.put("post", address.getPost().getFullPost());
				valueMap.put("country", address.getCountry().toLocalizedString());
			}
			Collection<PartyRelationship> relationships = PartyRelationshipDAO.getInstance(session).findAll(data);
			String orgUnitName = "";
			for (PartyRelationship relationship : relationships) {
				// Only a MEMBER relationship in which this party is the client counts; the first
				// such relationship gives its supplier party's name, otherwise the key stays
				// empty.
				if (relationship.getType().getType() == PartyRelationshipTypeType.MEMBER && relationship.getClientParty().equals(data)) {
					orgUnitName = relationship.getSupplierParty().getName();
					break;
				}
			}
			valueMap.put("orgunit", orgUnitName);
		} else {
			valueMap.put("name", "(name)");
			valueMap.put("code", "(code)");
			valueMap.put("description", "(description)");
			valueMap.put("streetnumber", "(streetnumber)");
			valueMap.put("zip", "(zip)");
			valueMap.put("city", "(city)");
			valueMap.put("post", "(post)");
			valueMap.put("country", "(country)");
			valueMap.put("orgunit", "(orgunit)");
		}
		fillCustomProperties(CustomPropertyTargetType.ORGANIZATION, (data == null) ? null : data.getCustomProperties());
	}
	
}
