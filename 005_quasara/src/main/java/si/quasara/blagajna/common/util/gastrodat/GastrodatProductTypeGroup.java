/*
 * Wraps one row of the Gastrodat Hauptgrp.dbf product group table as an export setting key. Only
 * id and name are mapped from the record; konto and costCenter stay null unless their setters are
 * called. Both the key and the label are derived from the name.
 */
package si.quasara.blagajna.common.util.gastrodat;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.export.ExportSettingKey;
import si.quasara.common.dbfreader.DBFRecord;

public class GastrodatProductTypeGroup extends GastrodatDbfEntity implements ExportSettingKey {

    private Long id;
    private String name;
    private String konto;
    private String costCenter;

    public GastrodatProductTypeGroup(DBFRecord dbfRecord) {
        super(dbfRecord);
    }

    @Override
    public Map<String, DbfColumnManager> getFieldNameToDbfColumnMap() {
        Map<String, DbfColumnManager> fieldNameToDbfColumnMap = new HashMap<>();
        fieldNameToDbfColumnMap.put("id", new DbfColumnManager("LFNUMMER", Long.class));
        fieldNameToDbfColumnMap.put("name", new DbfColumnManager("KURZBEZ", String.class));
        return fieldNameToDbfColumnMap;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKonto() {
        return konto;
    }

    public void setKonto(String konto) {
        this.konto = konto;
    }

    public String getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(String costCenter) {
        this.costCenter = costCenter;
    }

    @Override
    public String getExportLabel() {
        // Returns the name followed by a translated suffix, with "(Advantik code)" as the fallback
        // text.
        return name + " " + I18n.i18n("GastrodatProductTypeGroup.ExportLabelSuffix", "(Advantik code)");
    }

    public String getKey() {
        // Keyed by name rather than id, so two groups with the same name share one export setting.
        return "GastrodatProductTypeGroup_" + name;
    }

    @Override
    public Class getValueClazz() {
        return String.class;
    }
}
