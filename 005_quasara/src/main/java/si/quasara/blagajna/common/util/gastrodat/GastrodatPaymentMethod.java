/*
 * Describes one Gastrodat payment method as an export setting key. It holds an id, the name of the
 * amount field to read on a payment record, and a display label.
 */
package si.quasara.blagajna.common.util.gastrodat;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.export.ExportSettingKey;

public class GastrodatPaymentMethod implements ExportSettingKey {

    private Long id;
    private String fieldName;
    private String displayName;

    public GastrodatPaymentMethod(Long id, String fieldName, String displayName) {
        this.id = id;
        this.fieldName = fieldName;
        this.displayName = displayName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String getExportLabel() {
        // Appends a translated suffix to the display name, with "(Advantik code)" as the fallback
        // text.
        return displayName + " " + I18n.i18n("GastrodatPaymentMethod.ExportLabelSuffix", "(Advantik code)");
    }

    public String getKey() {
        // Built from the field name, not the display name, so the key stays stable when labels are
        // translated or changed in the ini file.
        return "GastrodatPaymentMethod_" + fieldName;
    }

    @Override
    public Class getValueClazz() {
        return String.class;
    }
}
