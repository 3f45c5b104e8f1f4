/*
 * Category of a person, STANDARD by default in Person; unlike Gender it carries no localized text.
 */
package si.quasara.blagajna.party.data.person;

public enum PersonType {
	
	STANDARD, 
	QUASARA;

}
