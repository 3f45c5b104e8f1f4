/*
 * Imports organizations named by VAT number in a CSV file, taking their details from the parties
 * register database rather than from the file. The register connection is opened in the
 * constructor, shared by every importRow lookup, and closed in onImportFinished, which the base
 * class calls once after the last row. Each organization found is saved with a customer role.
 */
package si.quasara.blagajna.common.util.csvimport;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.Session;

import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartiesRegisterUtils;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.blagajna.party.registry.PartyRegisterMapper;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;

public class OrgFromRegisterImporter extends CsvImporter {

	private Connection regConnection;
	private boolean skipIfExist;

	public OrgFromRegisterImporter(String vatNumbersFile, Charset charset, boolean skipIfExist) {
		super(vatNumbersFile, charset);
		this.skipIfExist = skipIfExist;
		regConnection = PartiesRegisterUtils.connectToDatabase();
	}

	@Override
	protected void importRow(Session session, String[] row) {

		// Both the existence check and the register lookup use the digits that
		// StringUtils.extractDigits keeps from the first column, not the raw cell.
		String vatNumber = StringUtils.extractDigits(row[0]);
		LOG.info("Importing organization with VAT number " + vatNumber);

		if (skipIfExist && orgExists(session, vatNumber)) {
			LOG.info("Skipped ... Party with this VAT number already exists.");
			return;
		}

		PartyRegisterData registerData = findPartyInRegister(vatNumber);

		// A VAT number missing from the register is only logged, so the row counts as done and the
		// import moves on.
		if (registerData != null) {
			importOrganization(session, registerData);
		} else {
			LOG.error("Organization with VAT number " + vatNumber + " is not found in parties register!");
		}
	}

	private PartyRegisterData findPartyInRegister(String vatNumber) {

		try {
			return PartiesRegisterUtils.findPartyByVat(regConnection, vatNumber);
		} catch (SQLException e) {
			// The UserException is passed on by parseAndImportRows with its own message, and
			// doImport then rolls back every row saved so far.
			throw new UserException("Težava pri branju iz registra: \n" + e.getLocalizedMessage());
		}
	}

	private void importOrganization(Session session, PartyRegisterData registerData) {

		Organization organization = mapFromRegisterData(registerData);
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
		PartyDAO partyDao = PartyDAO.getInstance(session);
		// The lookup gets the digits-only number, so a stored tax number must be in that form for
		// the row to be skipped.
		Organization organization = partyDao.findByTaxNumber(vatNumber);
		return organization != null;
	}

	@Override
	protected void onImportFinished(Session session) {
		try {
			regConnection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
