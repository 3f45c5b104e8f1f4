/*
 * Lists the application's optional feature modules, each bound to exactly one AdvantikModuleGroup.
 * A module's display name is looked up through i18n. The static helpers return modules sorted by
 * that translated name, either all of them or only one group's. The group filter sorts first and
 * then filters, so its output keeps the same localized order as the full list.
 */
package si.quasara.blagajna;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.StringUtils;

public enum AdvantikModule implements Localized {
    ATTACHMENTS(AdvantikModuleGroup.INVOICING),
    CRM(AdvantikModuleGroup.QUASARA),
    TICKETS(AdvantikModuleGroup.OTHER),
    LABEL_PRINTING(AdvantikModuleGroup.RETAIL),
    SUPPLIER_PRICELISTS(AdvantikModuleGroup.MNZ),
    NUTRITION_CALCULATION(AdvantikModuleGroup.MNZ),
    TAX_TYPES_ON_PRICELISTS(AdvantikModuleGroup.OTHER),
    MANUFACTURING(AdvantikModuleGroup.OTHER),
    SERVICE(AdvantikModuleGroup.QUASARA),
    BOOKKEEPING(AdvantikModuleGroup.OTHER),
    ORDERMAN(AdvantikModuleGroup.BASIC),
    RESERVATIONS(AdvantikModuleGroup.DEPRECATED),
    VENDING(AdvantikModuleGroup.EXTERNAL_PROGRAMS),
    POS(AdvantikModuleGroup.BASIC),
    INWARD_CONSIGNMENT(AdvantikModuleGroup.RETAIL),
    OUTWARD_CONSIGNMENT(AdvantikModuleGroup.RETAIL),
    REVERSES(AdvantikModuleGroup.QUASARA),
    DAILY_OFFERS(AdvantikModuleGroup.FOOD_SERVICE),
    WEIGHING_INVENTORY(AdvantikModuleGroup.INVENTORY),
    INVENTORY_REORDERING(AdvantikModuleGroup.INVENTORY),
    ORDER_PREPARATION(AdvantikModuleGroup.BASIC),
    PURCHASE_ORDERS(AdvantikModuleGroup.OTHER),
    REGISTRATIONS(AdvantikModuleGroup.FOOD_SERVICE),
    IBUTTON(AdvantikModuleGroup.BASIC),
    CUSTOM_PROPERTIES(AdvantikModuleGroup.OTHER),
    EXPORT_MFERAC(AdvantikModuleGroup.EXPORT),
    EXPORT_MINIMAX(AdvantikModuleGroup.EXPORT),
    EXPORT_SAOP(AdvantikModuleGroup.EXPORT),
    EXPORT_BIROKRAT(AdvantikModuleGroup.DEPRECATED),
    EXPORT_VOD(AdvantikModuleGroup.EXPORT),
    EXPORT_OPAL(AdvantikModuleGroup.DEPRECATED),
    EXPORT_VASCO(AdvantikModuleGroup.EXPORT),
    EXPORT_LARGO(AdvantikModuleGroup.EXPORT),
    EPOBOT(AdvantikModuleGroup.DEPRECATED),
    PERSON_PHOTOS(AdvantikModuleGroup.DEPRECATED),
    ABSOLUTE_READ(AdvantikModuleGroup.EXTERNAL_PROGRAMS),
    EXPORT_ERACUNI(AdvantikModuleGroup.DEPRECATED),
    FISCALISATION_CRO(AdvantikModuleGroup.DEPRECATED),
    FISCALISATION_AUT(AdvantikModuleGroup.OTHER),
    INVENTORY_KEEPING(AdvantikModuleGroup.INVENTORY),
    SMS_SENDER(AdvantikModuleGroup.QUASARA),
    IMPORT_EDIT_BANK_STATEMENTS(AdvantikModuleGroup.INVOICING),
    TRADE_REPORT(AdvantikModuleGroup.OTHER),
    NORMASOFT_EUROTAS(AdvantikModuleGroup.DEPRECATED),
    ESLOG(AdvantikModuleGroup.INVOICING),
    RECEIPTS_IMPORT(AdvantikModuleGroup.OTHER),
    EXPORT_ORKI(AdvantikModuleGroup.EXPORT),
    POINTS_PLUGIN(AdvantikModuleGroup.OTHER),
    NABIS(AdvantikModuleGroup.EXTERNAL_PROGRAMS),
    DATA_IMPORT(AdvantikModuleGroup.OTHER),
    QUOTATIONS(AdvantikModuleGroup.BASIC),
    ADVANCE_PAYMENT_DOCUMENTS(AdvantikModuleGroup.INVOICING),
    INTERNAL_CONSUMPTIONS(AdvantikModuleGroup.BASIC),
    CONSUMPTIONS(AdvantikModuleGroup.BASIC),
    WRITE_OFFS(AdvantikModuleGroup.BASIC),
    MONETA(AdvantikModuleGroup.DEPRECATED),
    COUPONS(AdvantikModuleGroup.OTHER),
    DELIVERIES_CHECKOUTS(AdvantikModuleGroup.OTHER),
    SERVICE_AGENTS(AdvantikModuleGroup.QUASARA),
    TURNOVER_TYPE(AdvantikModuleGroup.INVOICING);


    /**
     * Each constant fixes its group at declaration. The field is used only by the group filter
     * below.
     */
    private final AdvantikModuleGroup group;

    private AdvantikModule(AdvantikModuleGroup group) {
        this.group = group;
    }

    public String toLocalizedString() {
        // The lookup key is "AdvantikModule." followed by the constant name, for example
        // "AdvantikModule.POS".
        return I18n.i18n("AdvantikModule." + name());
    }

    public static List<AdvantikModule> valuesSortedByLocalizedName(AdvantikModuleGroup group) {
        // Sorting the whole set before filtering keeps the filtered result in localized order
        // without a second sort.
        List<AdvantikModule> all = valuesSortedByLocalizedName();
        List<AdvantikModule> filtered = new ArrayList<AdvantikModule>();
        for (AdvantikModule module : all) {
            // Groups are compared by identity, which is valid for enum constants. Every module
            // declares a group, so passing null returns an empty list.
            if (group == module.group) {
                filtered.add(module);
            }
        }
        return filtered;
    }

    public static List<AdvantikModule> valuesSortedByLocalizedName() {
        // The elements are copied into a new ArrayList, so each call hands back a separate,
        // resizable list that the caller may modify freely.
        List<AdvantikModule> list = new ArrayList<AdvantikModule>(Arrays.asList(values()));

        Collections.sort(list, new Comparator<AdvantikModule>() {
            public int compare(AdvantikModule o1, AdvantikModule o2) {
                // Translated names are compared with String.compareTo. That ordering is
                // case-sensitive and by UTF-16 code unit, not locale-aware collation, so for
                // example "Zaloga" sorts before "artikli".
                int compare = StringUtils.emptyIfNull(o1.toLocalizedString()).compareTo(
                        StringUtils.emptyIfNull(o2.toLocalizedString()));
                if (compare != 0) {
                    return compare;
                } else {
                    // When two translations are equal, the enum's declaration order breaks the
                    // tie. This keeps the result deterministic and the comparator consistent, with
                    // zero returned only for the same constant.
                    return o1.compareTo(o2);
                }
            }
        });

        return list;
    }

}
