/*
 * Carries one organization's id, VAT number and name as built by the matcher's query, and reloads
 * the full Party by id only when its address or the entity itself is needed.
 */
package si.quasara.blagajna.party.joiner;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.common.hibernate.HibernateUtils;

public class DuplicatePartySummary {

  private long id;
  private String vatNumber;
  private String name;

  public DuplicatePartySummary(long id, String vatNumber, String name) {
    this.id = id;
    this.vatNumber = vatNumber;
    this.name = name;
  }

  public long getId() {
    return id;
  }

  public String getVatNumber() {
    return vatNumber;
  }

  public String getName() {
    return name;
  }

  public String getGeographicAddress() {
    // Each call opens and closes its own session, so the address text is read out of the loaded
    // party before the finally block closes it.
    Session session = HibernateUtils.createSession();
    String fullAddress = I18n.i18n("PartiesJoinerForm.NoAddress","Organization has no address.");
    try {
      GeographicAddress mainAddress = getParty(session).getMainGeographicAddress();
      if (mainAddress!=null)
        fullAddress = mainAddress.getFields().getFullAddress();
    } finally {
      session.close();
    }
    return fullAddress;
  }

  public Party getParty(Session session) {
    return (Party) session.load(Party.class, id);
  }
}
