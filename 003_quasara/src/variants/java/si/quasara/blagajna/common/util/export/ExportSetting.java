/*
 * Lists the named export settings, each tagged with the Java type of its value, and exposes them
 * as setting keys with localized labels. Both the key and the translation lookup come from the
 * constant name, so renaming a constant changes both.
 */
package si.quasara.blagajna.common.util.export;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ExportSetting implements Localized, ExportSettingKey {
    PREVIOUS_OUTPUT_FILE_PATH(String.class),
    COST_CENTER(String.class),
    USE_PRODUCT_TYPE_GROUP_CODES_AS_COST_CENTER(Boolean.class),
    USE_ORGANIZATION_UNIT_CODE_AS_COST_CENTER(Boolean.class),
    COST_HOLDER(String.class),
    REFEREE(String.class),
    PREPARED_BY_PERSON(String.class),
    PREPARED_BY_PHONE(String.class),
    PREPARED_BY_FAX(String.class),
    PERSON_RESPONSIBLE(String.class),
    USER(String.class),
    BUDGET_ACCOUNT(String.class),
    ACCOUNT(String.class),
    SUB_ACCOUNT(String.class),
    PARTY_CODING_TYPE(PartyCodingType.class),
    ADAPT_TIMESTAMPS_TO_SALE_INTERVALS(Boolean.class),
    WRITE_CUSTOMER_CODE_WHEN_KONTO_STARTS_WITH_12(Boolean.class),
    SEPARATE_INVOICES_WITH_KNOWN_PURCHASER(Boolean.class),
    NULL_ORG_UNIT_CODE_VALUE(String.class),
    NULL_PURCHASER_CODE_VALUE(String.class),
    NON_VAT_PURCHASER_CODE_VALUE(String.class),
    Z_PURCHASER_CODE_VALUE(String.class),
    SYMBOL(String.class),
    SKIP_PAYMENTS(Boolean.class),
    USE_INVOICE_NUMBER_RANGE_AS_SALES_INTERVAL_DATA_ID(Boolean.class),
    INCLUDE_VAT_INVOICES_PAID_WITH_CASH_IN_POS_INCOME(Boolean.class),
    KONTO_DOMESTIC_INVOICE_TOTAL(String.class),
    KONTO_DOMESTIC_RECEIVED_INVOICE_TOTAL(String.class),
    KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL(String.class),
    KONTO_FOREIGN_INVOICE_TOTAL(String.class),
    KONTO_FOREIGN_RECEIVED_INVOICE_TOTAL(String.class),
    KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL(String.class),
    KONTO_DOMESTIC_NET_AMOUNT(String.class),
    KONTO_FOREIGN_NET_AMOUNT(String.class),
    KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT(String.class),
    KONTO_FOREIGN_PRODUCTS_NET_AMOUNT(String.class),
    KONTO_DOMESTIC_SERVICES_NET_AMOUNT(String.class),
    KONTO_FOREIGN_SERVICES_NET_AMOUNT(String.class),
    KONTO_NOT_DEFINED(String.class),
    KONTO_EU_IMPORT_VAT22_TOTAL_DEBET(String.class),
    KONTO_EU_IMPORT_VAT22_TOTAL_CREDIT(String.class),
    OUTPUT_DATABASE_PATH(String.class),
    EXCLUDE_ALREADY_EXPORTED_INVOICES(Boolean.class),
    REPRESENTATION_KONTO(String.class),
    STOCK_KONTO(String.class),
    PURCHASE_VALUE_OF_SOLD_GOODS_KONTO(String.class),
    UNPAID_INVOICE_KONTO(String.class),
    FORCE_DOMESTIC_REGION(Boolean.class),
    ;

    /**
     * The value type of the setting, such as Boolean for flags like SKIP_PAYMENTS or
     * PartyCodingType for PARTY_CODING_TYPE; returned by getValueClazz.
     */
    private Class clazz;

    private ExportSetting(Class clazz) {
        this.clazz = clazz;
    }

    @Override
    public String toLocalizedString() {
        // Looks the label up under "ExportSetting." followed by the constant name, for example
        // ExportSetting.COST_CENTER.
        return I18n.i18n("ExportSetting." + name());
    }

    @Override
    public String getExportLabel() {
        // The export label is the same localized text.
        return toLocalizedString();
    }

    @Override
    public String getKey() {
        // The key is the constant name itself, so anything stored under it depends on the constant
        // keeping its name.
        return name();
    }

    @Override
    public Class getValueClazz() {
        return clazz;
    }
}
