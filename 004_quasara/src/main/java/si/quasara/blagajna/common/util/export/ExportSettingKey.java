/*
 * A component key that also supplies the label its export setting is shown with.
 */
package si.quasara.blagajna.common.util.export;

import si.quasara.blagajna.common.util.ComponentKey;

public interface ExportSettingKey extends ComponentKey {
    String getExportLabel();
}
