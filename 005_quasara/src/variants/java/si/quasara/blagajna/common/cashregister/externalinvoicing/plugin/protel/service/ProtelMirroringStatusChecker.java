/*
 * Reports the Protel mirroring state through a lazily created singleton. Creating it registers the
 * broadcastListener inherited from MirroringStatusChecker with BroadcastingSystem. The background
 * service sends status updates to this same instance. getInitialStatus and showStatus query the
 * pending documents through ProtelBackgroundMirroringService, and each query opens its own
 * session.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service;

import javax.swing.JComponent;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.MirroringStatusChecker;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.i18n.I18n;

public class ProtelMirroringStatusChecker extends MirroringStatusChecker {
	
	private static ProtelMirroringStatusChecker instance;
	
	private ProtelMirroringStatusChecker() {
		BroadcastingSystem.getInstance().addListener(broadcastListener);
	}
	
	public static ProtelMirroringStatusChecker getInstance() {
		if (instance == null) {
			instance = new ProtelMirroringStatusChecker();
		}
		return instance;
	}
	
	@Override
	public ProtelMirroringStatus getInitialStatus() {
        // Any pending document, including one less than a minute old, gives PENDING_DATA.
        if (ProtelBackgroundMirroringService.areDocumentsPending()) {
            return ProtelMirroringStatus.PENDING_DATA;
        } else {
        	return ProtelMirroringStatus.OK;
        }
	}
	
	@Override
	public void showStatus(JComponent owner) {
        // The count includes invoices younger than one minute, but the number list leaves them
        // out, so the dialog may list fewer numbers than it counts.
        long pendingDocumentsCount = ProtelBackgroundMirroringService.getPendingDocumentsCount();
        String pendingDocumentNumbersMessageString = getPendingDocumentNumbersMessageString(pendingDocumentsCount);

        // {0} receives the count and {1} receives the number list or the "too many" text.
        MgOptionPane.showMessageDialog(
            owner,
            I18n.i18n("ProtelMirroringStatusForm.Message", "There are {0} documents pending to be transferred to Protel.\n\n{1}",
            		new Object[] {pendingDocumentsCount, pendingDocumentNumbersMessageString}),
            I18n.i18n("ProtelMirroringStatusForm.Title", "Protel document mirroring status"));
	}
	
	private String getPendingDocumentNumbersMessageString(long pendingDocumentsCount) {
        // Zero pending documents gives an empty string, so {1} stays blank and the numbers query
        // is skipped.
        if (pendingDocumentsCount == 0) {
            return "";
        } else {
        	// document numbers are listed only for up to 100 pending documents
        	return (pendingDocumentsCount > 100) ?
                    I18n.i18n("ProtelMirroringStatusForm.TooManyToShoow.Message", "Too many to show") : ProtelBackgroundMirroringService.getPendingDocumentsNumbers();
        }
	}
}
