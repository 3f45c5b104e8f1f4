package si.quasara.fiscalisation.slo.internalact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.UserException;

/**
 * Tools > "Izpis internega akta": the act needs the default party's post, and says so in words the
 * user can read.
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
}
