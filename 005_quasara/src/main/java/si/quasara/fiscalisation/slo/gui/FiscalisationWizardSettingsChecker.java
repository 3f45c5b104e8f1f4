/*
 * Checks used by the fiscalisation settings wizard: whether it must be shown, whether a
 * certificate is already stored, and which users lack a valid Slovenian tax number. The user check
 * opens its own Hibernate session and closes it in finally.
 */
package si.quasara.fiscalisation.slo.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.ReplicationUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.identifier.TaxNumberValidatorFactory;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.hibernate.HibernateUtils;

public class FiscalisationWizardSettingsChecker {

  public static boolean shouldBringUpWizard() {
    // A replication slave that is not also master, or a non-fiscal default party, never gets the
    // wizard.
    if ((ReplicationUtils.isReplicationSlave() && !ReplicationUtils.isReplicationMaster())
        || Party.defaultParty().isNonFiscalParty()) {
      return false;
    }
    if (GlobalSettings.getInstance().isFiscalisationNeeded() && Party.isDefaultPartyInSlovenia()) {
      Set<Party> organizationUnits = Party.defaultParty().getOrganizationUnits();
      for (Party orgUnit : organizationUnits) {
        if (!orgUnit.getOrganizationUnitSettings().isRegisteredToFurs()) {
          // An unregistered unit counts only if it is not skipped. With two or more units, a unit
          // is skipped when none of its workstations is both undeleted and enabled. The first unit
          // that counts returns true.
          if (FiscalisationSettingsWizardForm.skipPartyAsOrgUnit(organizationUnits, orgUnit)) {
            continue;
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Determines whether the certificate to check fiscalisation invoices was set.
   *
   * @return true if certificate was set
   */
  public static boolean isCertSet() {
    return !GlobalSettings.getInstance().getFiscalistionCertData().isEmpty();
  }

  public static List<String> getUsernamesWithoutValidTaxNumber() {
    List<String> usernamesWithoutTaxNumber = new ArrayList<>();
    Session session = HibernateUtils.createSession();
    try {
      for (User user : UserDAO.getInstance(session).findAll(false, false)) {
        // If user has tax number, this must be checked to be slovene
        Party party = user.getParty();
        String vatNumber =party.getVatNumber();
        // An empty number is listed at once. Any other value, null included, goes to the Slovenian
        // validator, and the user is listed only if it throws BusinessException.
        if (vatNumber != null && vatNumber.isEmpty()) {
          usernamesWithoutTaxNumber.add(user.getUsername());
        } else {
          try {
            TaxNumberValidatorFactory.getValidator(Country.SLOVENIA).validate(vatNumber);
          } catch (BusinessException e) {
            usernamesWithoutTaxNumber.add(user.getUsername());
          }
        }
      }
    } finally {
      // Closing here also covers a validator or DAO failure, which propagates out of this method.
      session.close();
    }
    return usernamesWithoutTaxNumber;
  }
}
