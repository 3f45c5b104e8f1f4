/*
 * Base for edit forms of one kind of party, extending the generic object edit form with three
 * abstract setters that each subclass implements to fill in the party's name, its VAT number, code
 * and address, and its phone numbers.
 */
package si.quasara.blagajna.party.gui;

import java.util.Set;

import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;

public abstract class AbstractPartyForm<PARTY extends Party> extends ObjectAbstractEditForm<PARTY> {
  public AbstractPartyForm(String title) {
    super(title);
  }
  public AbstractPartyForm(String title, boolean manageSession) {
    super(title, manageSession);
  }

  public abstract void setPartyName(String name);
  public abstract void setFields(String vatNumber, String partyCode, GeographicAddress address);
  public abstract void setPhoneNumbers(Set<PhoneNumber> phoneNumberSet);

}
