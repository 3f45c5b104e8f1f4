package si.quasara.blagajna.common.workstation.data;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Tools > Settings > A4 invoice: the page saves its logo field, empty when no logo is chosen.
 */
public class OrganizationUnitSettingsLogoTest {

	@Test
	public void anEmptyLogoFileNameSetsNoLogo() {
		OrganizationUnitSettings settings = new OrganizationUnitSettings();
		settings.setA4LogoFileName("");
		assertNull(settings.getA4LogoFileName());
	}
}
