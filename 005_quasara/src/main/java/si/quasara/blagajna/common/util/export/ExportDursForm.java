/*
 * Export form variant that offers DURS as its only export type.
 */
package si.quasara.blagajna.common.util.export;

import java.util.Collections;
import java.util.Set;

public class ExportDursForm extends ExportMainForm {

	@Override
	Set<ExportType> getAvailableSettings() {
		return Collections.singleton(ExportType.DURS);
	}

}
