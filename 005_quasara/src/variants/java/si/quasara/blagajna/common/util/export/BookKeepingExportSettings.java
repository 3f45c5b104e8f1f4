/*
 * Base for bookkeeping exports; its constructor starts the shared basic-settings list with the
 * option to exclude already exported invoices.
 */
package si.quasara.blagajna.common.util.export;

import java.util.ArrayList;

public abstract class BookKeepingExportSettings extends ExportSettings {
	protected ArrayList<ExportSettingKey> exportBasicSettings = 
			new ArrayList<ExportSettingKey>();
	
	public BookKeepingExportSettings() {
		exportBasicSettings.add(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES);
	}
}
