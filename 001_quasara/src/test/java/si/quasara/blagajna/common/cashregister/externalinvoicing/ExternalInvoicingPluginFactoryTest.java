package si.quasara.blagajna.common.cashregister.externalinvoicing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;

/**
 * The plugin named in the organization unit settings, as the factory resolves it.
 */
public class ExternalInvoicingPluginFactoryTest {

    @Test
    public void hs3IsSelectableAndEnabledWhileEposNameIsNotAPlugin() {
        OrganizationUnitSettings settings = new OrganizationUnitSettings() {
        };
        assertTrue(ExternalInvoicingPluginFactory.getAllAvailablePluginClassOptions().contains("Hs3Plugin"));
        settings.setExternalInvoicingPluginClassName("Hs3Plugin");
        assertTrue(ExternalInvoicingPluginFactory.isAnyPluginEnabled(settings));
        // The program's upgrade moves EposPlugin out of this setting (FixLb25222).
        settings.setExternalInvoicingPluginClassName("EposPlugin");
        assertFalse(ExternalInvoicingPluginFactory.isAnyPluginEnabled(settings));
        settings.setExternalInvoicingPluginClassName(null);
        assertFalse(ExternalInvoicingPluginFactory.isAnyPluginEnabled(settings));
    }
}
