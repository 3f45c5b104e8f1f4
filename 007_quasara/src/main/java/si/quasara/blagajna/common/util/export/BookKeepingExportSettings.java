/*
 * Base settings for bookkeeping exports: three lists of setting keys that subclasses fill and
 * show, with the basic list seeded with the option to exclude already exported invoices.
 */
package si.quasara.blagajna.common.util.export;

import java.util.ArrayList;

public abstract class BookKeepingExportSettings extends ExportSettings {

	protected ArrayList<ExportSettingKey> exportBasicSettings = new ArrayList<ExportSettingKey>();
	protected ArrayList<ExportSettingKey> exportInvoiceSettings = new ArrayList<ExportSettingKey>();
	protected ArrayList<ExportSettingKey> exportReceivedInvoiceSettings = new ArrayList<ExportSettingKey>();

	public BookKeepingExportSettings() {

		exportBasicSettings.add(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES);
	}

}
