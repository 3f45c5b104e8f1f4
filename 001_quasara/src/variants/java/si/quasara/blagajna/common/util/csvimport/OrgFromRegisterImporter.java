/*
 * Imports organizations from a CSV whose first column holds a VAT number. Each number is looked up
 * in the party register service; when found, the record is mapped to an Organization, given a
 * customer role that may receive dispatch documents, and saved. With skipIfExist, numbers already
 * held by a party in the database are logged and skipped. Numbers missing from the register are
 * logged as errors and the import moves on to the next row.
 */
package si.quasara.blagajna.common.util.csvimport;

import java.nio.charset.Charset;

import org.hibernate.Session;

import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.register.PartyRegistryService;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.blagajna.party.registry.PartyRegisterMapper;
import si.quasara.common.util.StringUtils;

public class OrgFromRegisterImporter extends CsvImporter {
    
    private boolean skipIfExist;

    public OrgFromRegisterImporter(String vatNumbersFile, Charset charset, boolean skipIfExist) {
        super(vatNumbersFile, charset);
        this.skipIfExist = skipIfExist;
    }

    @Override
    protected void importRow(Session session, String[] row) {
        // Only the first column is read; any other columns in the row are ignored.
        String vatNumber = StringUtils.extractDigits(row[0]);
        LOG.info("Importing organization with VAT number " + vatNumber);
        
        // The database check runs only when skipIfExist is set. Without it, a register hit is
        // saved even if a party with this VAT number exists.
        if (skipIfExist && orgExists(session, vatNumber)) {
            LOG.info("Skipped ... Party with this VAT number already exists.");
        } else {
            PartyRegisterData registerData = findPartyInRegistry(vatNumber);
            if (registerData != null) {
                importOrganization(session, registerData);
            } else {
                LOG.error("Organization with VAT number " + vatNumber + " is not found in parties register!");
            }
        }
        
    }
    
    private PartyRegisterData findPartyInRegistry(String vatNumber) {
        return PartyRegistryService.getInstance().findPartyByVat(vatNumber);
    }

    private void importOrganization(Session session, PartyRegisterData registerData) {
        Organization organization = mapFromRegisterData(registerData);
        // The customer role is built separately and added before the single save, so the
        // organization and its role are persisted together.
        Customer customerRole = createCustomer(organization);
        organization.addRole(customerRole);
        organization.save(session);
    }

    private Organization mapFromRegisterData(PartyRegisterData registerData) {
        return PartyRegisterMapper.fromRegisterData(registerData);
    }

    private Customer createCustomer(Organization organization) {
        Customer customer = new Customer(organization);
        customer.setCanBeIssuedDispatchDocument(true);
        return customer;
    }

    private boolean orgExists(Session session, String vatNumber) {
        Organization organization = PartyDAO.getInstance(session).findByTaxNumber(vatNumber);
        return organization != null;
    }

    /**
     * Overridden with an empty body and no super call, so the base class's finishing step does not
     * run for this importer.
     */
    @Override
    protected void onImportFinished(Session session) {
        
    }

}
