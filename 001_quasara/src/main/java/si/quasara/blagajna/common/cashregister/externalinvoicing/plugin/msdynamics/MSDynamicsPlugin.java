/*
 * Routes mirroring requests to the shared mirroring service, sending Invoice documents and
 * ignoring every other document type. The background path delegates to the same method, so both
 * paths pass through the maturity-age and location checks in sendDocument.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.msdynamics;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.msdynamics.service.MSDynamicsMirroringService;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.Invoice;

/**
 * MSDynamics external invoicing plugin.
 */
public class MSDynamicsPlugin extends AbstractExternalInvoicingPlugin {

	@Override
	public void handleDocumentMirroring(Document document, Session session, boolean voidDocument) {
		if (document instanceof Invoice) {
			MSDynamicsMirroringService.getInstance().sendDocument((Invoice) document, session, voidDocument);
		}
	}

	@Override
	public void handleBackgroundMirroringServiceDocumentMirroring(Document document, Session session, boolean voidDocument) {
		handleDocumentMirroring(document, session, voidDocument);
	}

	/**
	 * The plugin flag and the organization-unit setting are both read at call time, so the result
	 * follows later changes to either.
	 */
	public static boolean isBackgroundMirroringServiceEnabled() {
		return ExternalInvoicingPluginFactory.isMSDynamicsPluginEnabled() && OrganizationUnitSettings.getInstance().isPmsServiceMirrorService();
	}

}
