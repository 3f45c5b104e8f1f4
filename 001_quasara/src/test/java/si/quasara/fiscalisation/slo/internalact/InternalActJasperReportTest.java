/*
 * Each test starts its own database with a freshly timed name, and the @After method drops it, so
 * the two cases never see each other's changes. The first leaves the default party without an
 * address and expects getParameters to refuse with the Slovene message naming the missing post and
 * postal number. The second gives the party a full address, clears the type of every workstation
 * and marks the premise movable. It then expects the POS-print act's constructor to refuse with a
 * message naming the workstation's code.
 */
package si.quasara.fiscalisation.slo.internalact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;

import org.hibernate.Transaction;
import org.junit.After;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.UserException;

/**
 * Tools > "Izpis internega akta": the act needs the default party's post and each active
 * workstation's type, and says so in words the user can read.
 */
public class InternalActJasperReportTest {

	@After
	public void dropDatabase() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void withoutTheDefaultPartysPostTheActAsksForItInReadableWords() throws Exception {
		ProgramDatabase.start("t_internal_act_" + System.currentTimeMillis());
		ProgramDatabase.onEventThread(() -> {
			try {
				new InternalActJasperReport(new Date()).getParameters();
				fail();
			} catch (UserException e) {
				assertEquals("Na privzeti stranki vnesite celoten naslov. Manjka po\u0161ta in po\u0161tna \u0161tevilka.", e.getLocalizedMessage());
			}
		});
	}

	@Test
	public void theActOnAPosPrinterAsksForAWorkstationsMissingType() throws Exception {
		ProgramDatabase.start("t_internal_act_" + System.currentTimeMillis());
		// The type is cleared with SQL on every row before the program's session runs, since the
		// check under test is about a workstation with no type.
		ProgramDatabase.execute("UPDATE workstations SET workstation_type = NULL");
		ProgramDatabase.onEventThread(() -> {
			Transaction tx = Globals.getInstance().getSession().beginTransaction();
			Party shop = Party.defaultParty();
			// The full address is set first, so the refusal below can only come from the
			// workstation's missing type and not from the post check of the first test.
			shop.setMainGeographicAddress(new GeographicAddress(GeographicAddressType.MAIN, "Glavna cesta 5", "1000", "Ljubljana", Country.SLOVENIA));
			shop.save(Globals.getInstance().getSession());
			tx.commit();
			// A movable premise, as the premise registration's "Movable premise type" sets it.
			OrganizationUnitSettings.getInstance().setFiscalizationBusinessUnitType("A");
			try {
				new InternalActGraphicalPosPrint(new Date());
				fail();
			} catch (UserException e) {
				// The expected code is taken from the first row the query returns, as stored in
				// the workstations table.
				assertEquals("Blagajni oz. pisarni " + ProgramDatabase.query("SELECT code FROM workstations").get(0) + " morate dolo\u010diti tip.", e.getLocalizedMessage());
			}
		});
	}
}
