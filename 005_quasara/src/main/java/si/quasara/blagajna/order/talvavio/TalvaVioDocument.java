/*
 * Import document type for TalvaVio reads; all of its data and behavior come from
 * AbstractImportDocument.
 */
package si.quasara.blagajna.order.talvavio;

import si.quasara.blagajna.order.AbstractImportDocument;

public class TalvaVioDocument extends AbstractImportDocument {
}
