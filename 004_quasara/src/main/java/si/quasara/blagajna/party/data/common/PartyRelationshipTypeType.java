/*
 * Kinds of party relationship; only OTHER lets a PartyRelationshipType be deleted.
 */
package si.quasara.blagajna.party.data.common;

public enum PartyRelationshipTypeType {

	SUB_UNIT,
	INTERNAL_SUB_UNIT,
	MEMBER,
	PAYER,
	RESPONSIBLE_PERSON,
	OTHER
}
