/*
 * Moves the database schema forward one version per public upgradeToNNNN method, using the
 * inherited SchemaUpgrade helpers for DDL and plain updates and the inherited conn for row-by-row
 * JDBC work. Recurring patterns: a generic zz_* column is renamed into a named column and
 * recreated, or its values are converted into a new column and then nulled; prefixed keys in
 * global_settings_additional_properties are copied into per-row columns and deleted; retired
 * features lose columns, constraints, tables and sequences. Steps rely on earlier ones:
 * upgradeTo1297 indexes a column that upgradeTo1263 creates, and upgradeTo1286 reads
 * catalog_products.internal_name before upgradeTo1290 renames it.
 */
package si.quasara.blagajna.common.util.schema.upgrade.version4;

import java.awt.Color;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.util.schema.upgrade.SchemaUpgrade;
import si.quasara.blagajna.common.workstation.data.PaymentTerminalType;
import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.common.Pair;
import si.quasara.common.hibernate.dbfix.Fix;
import si.quasara.common.hibernate.dbfix.FixUtils;
import si.quasara.common.hibernate.dbfix.fixes.FixAp383;
import si.quasara.common.hibernate.dbfix.fixes.FixLb21697;
import si.quasara.common.hibernate.dbfix.fixes.FixLb21741;
import si.quasara.common.hibernate.dbfix.fixes.FixLb21877;
import si.quasara.common.hibernate.dbfix.fixes.FixLb21885;
import si.quasara.common.hibernate.dbfix.fixes.FixLb21890;
import si.quasara.common.hibernate.dbfix.fixes.FixLb21905;
import si.quasara.common.hibernate.dbfix.fixes.FixLb22061;
import si.quasara.common.hibernate.dbfix.fixes.FixLb22171;
import si.quasara.common.hibernate.dbfix.fixes.FixLb22316;
import si.quasara.common.hibernate.dbfix.fixes.FixLb22721;
import si.quasara.common.hibernate.dbfix.fixes.FixLb23625;
import si.quasara.common.hibernate.dbfix.fixes.FixLb23629;
import si.quasara.common.hibernate.dbfix.fixes.FixLb23670;
import si.quasara.common.hibernate.dbfix.fixes.FixLb23683;
import si.quasara.common.hibernate.dbfix.fixes.FixLb23698;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24087;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24310;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24365;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24385;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24388;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24396;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24402;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24403;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24587;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24616;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24627;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24734;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24807;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24880;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24999;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25051;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25090;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25105;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25159;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25168;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25222;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25358;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25388;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25402;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25412;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25524;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25642;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25655;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25662;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25678;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25759;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25895;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26023;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26089;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26097;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26197;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26227;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26261;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26359;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26366;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26846;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26906;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26998;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27153;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27356;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27358;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27368;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27427;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27429;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27507;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27533;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27613;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27850;
import si.quasara.common.hibernate.dbfix.fixes.FixLb28056;
import si.quasara.common.hibernate.dbfix.fixes.FixLb28069;
import si.quasara.common.hibernate.dbfix.fixes.FixLb28096;
import si.quasara.common.hibernate.dbfix.fixes.FixLb28098;
import si.quasara.common.hibernate.dbfix.fixes.FixLb28150;
import si.quasara.common.hibernate.dbfix.fixes.FixLb28321;
import si.quasara.common.hibernate.dbfix.fixes.FixRevokeOldDbCredentials;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * Declares no state of its own; every step works through the connection and helper methods
 * inherited from SchemaUpgrade, and each public step lets SQLException and IOException propagate,
 * so a failing statement ends the step at that point.
 */
public class UpgradeTo4_0 extends SchemaUpgrade {

    /**
     * Runs the queued data fixes, then converts the generic columns of many tables into named
     * columns. For each table a value is either carried over by renaming the generic column and
     * creating a fresh one under the old name, or converted with SQL into a new typed column,
     * after which the generic column is set to null.
     */
    public void upgradeTo1263() throws SQLException, IOException {
        // The fixes from getAllFixesBeforeUpgrade run before any column below is renamed, while
        // the generic columns still hold their old values.
        FixUtils.performFixes(getAllFixesBeforeUpgrade());
        // Clears the executed_fixes record on db_info right after the fixes run, so no entry from
        // before this upgrade remains in it.
        executeUpdate("UPDATE db_info SET executed_fixes = null");
        // Inventory triggers are switched off for the bulk updates that follow; nothing in this
        // method switches them back on.
        executeUpdate("SELECT disable_inventory_triggers()");
        
        // Rename first, then re-add: the data keeps its place under the new name, and the table
        // again has a zz_string1 column, which is empty.
        renameColumn("workstations", "zz_string1", "quasara_uuid");
        addTextColumn("workstations", "zz_string1");
        renameColumn("workstations", "zz_string2", "application_version");
        addTextColumn("workstations", "zz_string2");
        renameColumn("workstations", "zz_long1", "sales_counter");
        addLongColumn("workstations", "zz_long1");
        addTextColumn("workstations", "screen_components_size");
        // Maps the old numeric size code to a name: zz_long2 = 3 becomes 'EXTRA_LARGE', while NULL
        // or any code other than 1, 2 or 3 falls to the ELSE branch and becomes 'NORMAL'. Because
        // every row gets a value, the NOT NULL change on the next line cannot meet a NULL.
        executeUpdate("UPDATE workstations SET screen_components_size = (CASE WHEN zz_long2 = 1 THEN 'NORMAL' WHEN zz_long2 = 2 THEN 'LARGE' WHEN zz_long2 = 3 THEN 'EXTRA_LARGE' ELSE 'NORMAL' END)");
        alterColumnNotNull("workstations", "screen_components_size");
        // The source column is nulled only after the converted value is stored; run before the
        // CASE update, every row would end up 'NORMAL'.
        executeUpdate("update workstations SET zz_long2 = null");
        // handleBoolean renames zz_bool2 to disabled, turns NULL into false, makes the column NOT
        // NULL and recreates an empty zz_bool2; zz_bool1 is only cleared on the next line, so its
        // values are dropped.
        handleBoolean("workstations", "zz_bool2", "disabled");
        executeUpdate("update workstations SET zz_bool1 = null");
        
        addIntColumn("organization_unit_settings", "meal_registration_disabled_days");
        // A plain copy of zz_long1 into the new int column, after which zz_long1 is emptied.
        executeUpdate("UPDATE organization_unit_settings SET meal_registration_disabled_days = zz_long1");
        executeUpdate("UPDATE organization_unit_settings SET zz_long1 = null");
        addTextColumn("organization_unit_settings", "price_on_button_size");
        // Same idea with a different scale: 0 gives 'NORMAL', 1 'INCREASED', 2 'BIG', and NULL or
        // any other value 'NORMAL', so the NOT NULL below holds.
        executeUpdate("UPDATE organization_unit_settings SET price_on_button_size = (CASE WHEN zz_long2 = 0 THEN 'NORMAL' "
                + "WHEN zz_long2 = 1 THEN 'INCREASED' WHEN zz_long2 = 2 THEN 'BIG' ELSE 'NORMAL' END)");
        alterColumnNotNull("organization_unit_settings", "price_on_button_size");
        executeUpdate("UPDATE organization_unit_settings SET zz_long2 = null");
        renameColumn("organization_unit_settings", "zz_string1", "nabis_client_id");
        addTextColumn("organization_unit_settings", "zz_string1");
        addTextColumn("organization_unit_settings", "mbills_api_key");
        // zz_string2 held two values joined by a dot; split_part takes the text before the first
        // dot here and the text between the first and second dot in the next update, so 'a.b'
        // gives 'a' and 'b'. NULL or empty input leaves both new columns NULL.
        executeUpdate("UPDATE organization_unit_settings SET mbills_api_key = (CASE WHEN zz_string2 IS NOT NULL AND zz_string2 <> '' THEN split_part(zz_string2, '.', 1) ELSE null END)");
        addTextColumn("organization_unit_settings", "mbills_secret_key");
        // With no dot in the source, the second split_part yields an empty string rather than
        // NULL, and any text after a second dot is copied into neither column.
        executeUpdate("UPDATE organization_unit_settings SET mbills_secret_key = (CASE WHEN zz_string2 IS NOT NULL AND zz_string2 <> '' THEN split_part(zz_string2, '.', 2) ELSE null END)");
        executeUpdate("UPDATE organization_unit_settings SET zz_string2 = null");
        
        // Renaming keeps existing event types; rows without one are labelled 'REGULAR' first so
        // the NOT NULL constraint can be applied, and only then is a new empty zz_string1 added.
        renameColumn("fiscalisation_events", "zz_string1", "type");
        executeUpdate("UPDATE fiscalisation_events SET type = 'REGULAR' WHERE type IS NULL");
        alterColumnNotNull("fiscalisation_events", "type");
        addTextColumn("fiscalisation_events", "zz_string1");
        
        addIntColumn("catalog_entries", "sort_order");
        // zz_string2 held the sort order as text; the cast turns '5' into 5 and leaves NULL as
        // NULL, while non-numeric text makes the whole update fail with a cast error.
        executeUpdate("UPDATE catalog_entries SET sort_order = cast(zz_string2 as int8)");
        // 2147483647 is the largest int value, so entries that had no stored order come after
        // every parsed value when sorted ascending by sort_order.
        executeUpdate("UPDATE catalog_entries SET sort_order = 2147483647 WHERE sort_order IS NULL");
        executeUpdate("UPDATE catalog_entries SET zz_string2 = null");
        
        addNumericColumn("catalog_products", "vecer_discount_percentage", 19, 2);
        // A product shares its id with its catalog_entries row, so the correlated subquery fetches
        // the product's own entry; its zz_string1 text is cast to numeric(19,2), so '12.5' becomes
        // 12.50.
        executeUpdate("UPDATE catalog_products SET vecer_discount_percentage = "
                + "(SELECT cast(ce.zz_string1 as numeric(19, 2)) FROM catalog_entries ce WHERE ce.id = catalog_products.id)");
        executeUpdate("UPDATE catalog_entries SET zz_string1 = null");
        addIntColumn("catalog_products", "advantik_store_multiplier");
        executeUpdate("UPDATE catalog_products SET advantik_store_multiplier = "
                + "(SELECT ce.zz_long1 FROM catalog_entries ce WHERE ce.id = catalog_products.id)");
        executeUpdate("UPDATE catalog_entries SET zz_long1 = null");
        addBoolColumn("catalog_products", "points_exception");
        // COALESCE turns both a NULL zz_bool1 and a missing entry row into false, so every product
        // ends up with a definite flag.
        executeUpdate("UPDATE catalog_products SET points_exception = COALESCE((SELECT ce.zz_bool1 FROM catalog_entries ce WHERE ce.id = catalog_products.id), false)");
        executeUpdate("UPDATE catalog_entries SET zz_bool1 = null");
        addIntColumn("catalog_products", "default_payment_method_id");
        // The payment method id is copied before the foreign key to payment_methods is added, so
        // the constraint is created over the migrated values.
        executeUpdate("UPDATE catalog_products SET default_payment_method_id = (SELECT ce.zz_long2 FROM catalog_entries ce WHERE ce.id = catalog_products.id)");
        createForeignKeyConstraint("catalog_products", "FKE0E9AECAAA0DA7AE", "default_payment_method_id", "payment_methods", false);
        executeUpdate("UPDATE catalog_entries SET zz_long2 = null");
        
        // Each handleBoolean call here keeps the stored flags, maps NULL to false and enforces NOT
        // NULL, so invoices that had no flag count as false.
        handleBoolean("invoices", "zz_bool1", "reported_to_vecer");
        handleBoolean("invoices", "zz_bool2", "coupon_redeemed");
        renameColumn("invoices", "zz_string1", "special_invoice_type");
        addTextColumn("invoices", "zz_string1");
        
        renameColumn("customer_workstations", "zz_string1", "quasara_uuid");
        addTextColumn("customer_workstations", "zz_string1");
        handleBoolean("customer_workstations", "zz_bool1", "deactivated");
        
        addDoubleColumn("geographic_addresses", "geo_location_latitude");
        // zz_string1 held a small two-field object; the latitude is the second colon field of the
        // part before the first comma. For '{"a":1.5,"b":2.5}' that part is '{"a":1.5' and its
        // second colon field is '1.5'. Rows with NULL zz_string1 fail the <> '' test and keep a
        // NULL latitude.
        executeUpdate("UPDATE geographic_addresses SET geo_location_latitude = cast(split_part(split_part(zz_string1, ',', 1), ':', 2) as float8) WHERE zz_string1 <> ''");
        addDoubleColumn("geographic_addresses", "geo_location_longitude");
        // The longitude comes from the part after the first comma with the closing brace removed:
        // '"b":2.5}' becomes '"b":2.5' and then '2.5'. Text that does not parse as a number makes
        // the cast, and with it the update, fail.
        executeUpdate("UPDATE geographic_addresses SET geo_location_longitude = cast(split_part(replace(split_part(zz_string1, ',', 2), '}', ''), ':', 2) as float8) WHERE zz_string1 <> ''");
        executeUpdate("UPDATE geographic_addresses SET zz_string1 = null");
        
        renameColumn("parties", "zz_string1", "label_on_receipt");
        addTextColumn("parties", "zz_string1");
        handleBoolean("parties", "zz_bool1", "foreign_operator");
        handleBoolean("parties", "zz_bool2", "use_full_name_at_register_updates");
        
        renameColumn("repair_items", "zz_string1", "location");
        addTextColumn("repair_items", "zz_string1");
        
        renameColumn("payments", "zz_string1", "terminal_id");
        addTextColumn("payments", "zz_string1");
        renameColumn("payments", "zz_string2", "electronic_payment_id");
        addTextColumn("payments", "zz_string2");
        addTimestampColumn("payments", "pending_from_timestamp");
        // zz_long1 held epoch milliseconds; dividing two integers truncates, so 1699 becomes 1 and
        // the stored timestamp is one second after the epoch, with the sub-second part lost.
        executeUpdate("UPDATE payments SET pending_from_timestamp = to_timestamp(zz_long1/1000) WHERE zz_long1 IS NOT NULL");
        executeUpdate("UPDATE payments SET zz_long1 = null");
        
        renameColumn("orders", "zz_string1", "vecer_member_code");
        addTextColumn("orders", "zz_string1");
        addTextColumn("orders", "my_world_card_number");
        // The card number is the third colon field of the first comma part, with braces and quotes
        // removed. For '{"a":{"b":"77"},"c":true}' the first part is '{"a":{"b":"77"}', without
        // braces '{"a":{"b":"77"', its third colon field '"77"', and without quotes '77'.
        executeUpdate("UPDATE orders SET my_world_card_number = replace(split_part(replace(split_part(zz_string2, ',', 1), '}', ''), ':', 3), '\"', '') WHERE zz_string2 <> ''");
        addBoolColumn("orders", "my_world_data_sent");
        // The sent flag is the second colon field of the second comma part: for the same example
        // '"c":true}' loses its brace, yields 'true' and casts to true. Text that is not a valid
        // boolean makes the update fail.
        executeUpdate("UPDATE orders SET my_world_data_sent = cast(split_part(replace(split_part(zz_string2, ',', 2), '}', ''), ':', 2) as boolean) WHERE zz_string2 <> ''");
        // Rows whose zz_string2 was NULL or empty were skipped by both updates above, so they are
        // set to false here.
        executeUpdate("UPDATE orders SET my_world_data_sent = false WHERE my_world_data_sent IS NULL");
        executeUpdate("UPDATE orders SET zz_string2 = null");
        
        renameColumn("communications", "zz_string1", "contact");
        addTextColumn("communications", "zz_string1");
        
        // Rows whose zz_long1 is NULL are not touched by the update below, so they keep the value
        // this call gives the column; Color.BLACK.getRGB() is the packed ARGB int of opaque black.
        addIntColumn("daily_offer_types", "display_color", Color.BLACK.getRGB(), false);
        executeUpdate("UPDATE daily_offer_types SET display_color = zz_long1 WHERE zz_long1 IS NOT NULL");
        executeUpdate("UPDATE daily_offer_types SET zz_long1 = null");
        // Same pattern with 0: only rows with a stored zz_long2 get a safety barrier other than
        // the one the column is created with.
        addIntColumn("daily_offer_types", "safety_barrier", 0, false);
        executeUpdate("UPDATE daily_offer_types SET safety_barrier = zz_long2 WHERE zz_long2 IS NOT NULL");
        executeUpdate("UPDATE daily_offer_types SET zz_long2 = null");
        addTimeColumn("daily_offer_types", "from_time");
        addTimeColumn("daily_offer_types", "to_time");
        // Short values written without minutes are padded first: '8-14', under six characters,
        // becomes '8:00-14:00'. Values of six or more characters, such as '08:00-14:00', are left
        // as they are.
        executeUpdate("UPDATE daily_offer_types SET zz_string1 = split_part(zz_string1, '-', 1) || ':00-' "
                + "|| split_part(zz_string1, '-', 2) || ':00' WHERE zz_string1 <> '' AND length(zz_string1) < 6");
        // Each half of the range is cast to time, so '8:00' gives 08:00 and '14:00' gives 14:00; a
        // half that is not a valid time makes the update fail. NULL and empty values leave both
        // times NULL.
        executeUpdate("UPDATE daily_offer_types SET from_time = cast(split_part(zz_string1, '-', 1) as time) WHERE zz_string1 <> ''");
        executeUpdate("UPDATE daily_offer_types SET to_time = cast(split_part(zz_string1, '-', 2) as time) WHERE zz_string1 <> ''");
        executeUpdate("UPDATE daily_offer_types SET zz_string1 = null");
        
        handleBoolean("prepaid_card_settings", "zz_bool1", "allow_anonymous_cards");
        handleBoolean("prepaid_card_settings", "zz_bool2", "allow_card_crediting_with_invoice");
        addBoolColumn("prepaid_card_settings", "validate_card_number_alpha_numeric", false);
        // The flag is set from zz_string1 only where text exists; the boolean cast accepts values
        // such as 'true' or 'false', and any other text makes the update fail.
        executeUpdate("UPDATE prepaid_card_settings SET validate_card_number_alpha_numeric = cast(zz_string1 as boolean) WHERE zz_string1 <> ''");
        executeUpdate("UPDATE prepaid_card_settings SET zz_string1 = null");
        addIntColumn("prepaid_card_settings", "defined_card_number_length");
        executeUpdate("UPDATE prepaid_card_settings SET defined_card_number_length = zz_long1 WHERE zz_long1 IS NOT NULL");
        executeUpdate("UPDATE prepaid_card_settings SET zz_long1 = null");
        
        renameColumn("cases", "zz_string1", "contact_email");
        addTextColumn("cases", "zz_string1");
        
        // order_id gets its foreign key only in upgradeTo1279, after orphaned ids are nulled
        // there.
        renameColumn("registrations", "zz_long1", "order_id");
        addLongColumn("registrations", "zz_long1");
        
        addIntColumn("card_events", "payment_method_id");
        executeUpdate("UPDATE card_events SET payment_method_id = zz_long1 WHERE zz_long1 IS NOT NULL");
        // Same copy-then-constrain order as for products: payment_method_id is filled from
        // zz_long1 before the foreign key is added, and zz_long1 is nulled afterwards.
        createForeignKeyConstraint("card_events", "FK132BD128749D962C", "payment_method_id", "payment_methods", false);
        executeUpdate("UPDATE card_events SET zz_long1 = null");
        // Here the values move by rename, so the foreign key to parties goes straight onto the
        // renamed column before a fresh zz_long2 is created.
        renameColumn("card_events", "zz_long2", "organization_unit_id");
        createForeignKeyConstraint("card_events", "FK132BD128ABEA2E2B", "organization_unit_id", "parties", false);
        addLongColumn("card_events", "zz_long2");
        
        handleBoolean("payment_methods", "zz_bool1", "charge_by_purchase_price");
        handleBoolean("payment_methods", "zz_bool2", "delayed");
        renameColumn("payment_methods", "zz_long1", "sort_order_index");
        addLongColumn("payment_methods", "zz_long1");
        
        addBigDecimalColumn("supplier_pricelist_lines", "conversion_ratio");
        executeUpdate("UPDATE supplier_pricelist_lines SET conversion_ratio = zz_long1/1000 WHERE zz_long1 IS NOT NULL");
        executeUpdate("UPDATE supplier_pricelist_lines SET zz_long1 = null");
        
        handleBoolean("received_invoices", "zz_bool1", "exported_to_accounting");
        
        handleBoolean("service_points", "zz_bool1", "vip");
        
        handleBoolean("order_lines", "zz_bool1", "time_handled");
        
        handleBoolean("bank_statement_lines", "zz_bool1", "processed");
        
        // All triggers on sales_intervals are disabled around handleBoolean, so its bulk UPDATE of
        // rows with a NULL flag fires none of them.
        executeUpdate("ALTER TABLE sales_intervals DISABLE TRIGGER ALL");
        handleBoolean("sales_intervals", "zz_bool1", "transferred_to_fidelity");
        executeUpdate("ALTER TABLE sales_intervals ENABLE TRIGGER ALL");
        
        // The new flag starts true; only rows whose zz_bool1 was explicitly false become disabled,
        // so NULL and true both mean enabled.
        addBoolColumn("order_preparation_points", "enabled", true);
        executeUpdate("UPDATE order_preparation_points SET enabled = false WHERE zz_bool1 = false");
        executeUpdate("UPDATE order_preparation_points SET zz_bool1 = null");
    }

    /**
     * Copies seven per-unit settings out of the key-value table into new columns, then deletes the
     * keys. Each key is a fixed prefix followed by the settings row id, so the row with id 12
     * reads the key ending in '_12'; a row without such a key gets NULL from the scalar subquery.
     */
    public void upgradeTo1264() throws SQLException, IOException {
        addTextColumn("organization_unit_settings", "valu_cert");
        addTextColumn("organization_unit_settings", "myworld_dealer_number");
        addTextColumn("organization_unit_settings", "myworld_dealer_username");
        addTextColumn("organization_unit_settings", "myworld_dealer_token");
        addTextColumn("organization_unit_settings", "myworld_secret");
        addTextColumn("organization_unit_settings", "go_crypto_username");
        addTextColumn("organization_unit_settings", "go_crypto_password");

        executeUpdate("UPDATE organization_unit_settings SET valu_cert = (SELECT gsap.value FROM global_settings_additional_properties gsap WHERE gsap.key = 'MONETA_CERT_ORG_UNIT_SETTINGS_' || id)");
        executeUpdate("UPDATE organization_unit_settings SET myworld_dealer_number = (SELECT gsap.value FROM global_settings_additional_properties gsap WHERE gsap.key = 'MYWORLD_DEALER_NUMBER_ORG_UNIT_SETTINGS_' || id)");
        executeUpdate("UPDATE organization_unit_settings SET myworld_dealer_username = (SELECT gsap.value FROM global_settings_additional_properties gsap WHERE gsap.key = 'MYWORLD_DEALER_USERNAME_ORG_UNIT_SETTINGS_' || id)");
        executeUpdate("UPDATE organization_unit_settings SET myworld_dealer_token = (SELECT gsap.value FROM global_settings_additional_properties gsap WHERE gsap.key = 'MYWORLD_DEALER_TOKEN_ORG_UNIT_SETTINGS_' || id)");
        executeUpdate("UPDATE organization_unit_settings SET myworld_secret = (SELECT gsap.value FROM global_settings_additional_properties gsap WHERE gsap.key = 'MYWORLD_SECRET_ORG_UNIT_SETTINGS_' || id)");
        executeUpdate("UPDATE organization_unit_settings SET go_crypto_username = (SELECT gsap.value FROM global_settings_additional_properties gsap WHERE gsap.key = 'GO_CRYPTO_USERNAME_ORG_UNIT_SETTINGS_' || id)");
        executeUpdate("UPDATE organization_unit_settings SET go_crypto_password = (SELECT gsap.value FROM global_settings_additional_properties gsap WHERE gsap.key = 'GO_CRYPTO_PASSWORD_ORG_UNIT_SETTINGS_' || id)");
        
        // The deletes run only after all copies, because each one removes rows a copy above reads.
        // One prefix in this list has no matching copy above, so its values are removed without
        // being migrated.
        executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE 'MONETA_CERT_ORG_UNIT_SETTINGS_%'");
        executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE 'PAYWISER_API_KEY_ORG_UNIT_SETTINGS_%'");
        executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE 'MYWORLD_DEALER_NUMBER_ORG_UNIT_SETTINGS_%'");
        executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE 'MYWORLD_DEALER_USERNAME_ORG_UNIT_SETTINGS_%'");
        executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE 'MYWORLD_DEALER_TOKEN_ORG_UNIT_SETTINGS_%'");
        executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE 'MYWORLD_SECRET_ORG_UNIT_SETTINGS_%'");
        executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE 'GO_CRYPTO_USERNAME_ORG_UNIT_SETTINGS_%'");
        executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE 'GO_CRYPTO_PASSWORD_ORG_UNIT_SETTINGS_%'");
    }

    public void upgradeTo1265() throws SQLException, IOException {
        // Adds a workstation column with its foreign key to service_points, then fills it from the
        // property keyed by prefix plus workstation id; CAST to INTEGER fails on non-numeric text,
        // and workstations without the key get NULL.
        addIntForeignKeyColumn("workstations", "default_service_point_id", "FK32A04BD063991888", "service_points");
        executeUpdate("UPDATE workstations SET default_service_point_id = (SELECT CAST(gsap.value AS INTEGER) FROM global_settings_additional_properties gsap WHERE gsap.key = 'WORKSTATION_SERVICE_POINT_' || id)");
    }

    public void upgradeTo1266() throws SQLException, IOException {
        // Dropping and re-adding zz_bool1 on orders discards all its values and leaves an empty
        // boolean column under the same name.
        dropColumn("orders", "zz_bool1");
        addBoolColumn("orders", "zz_bool1");
    }

    public void upgradeTo1267() throws SQLException, IOException {
        executeSqlFile("/sql/inventory/inventory_orders_view_fix_LB-27672.sql");
        
        // Removal runs trigger, then function, then table, then sequence: a trigger has to be gone
        // before a function it executes can be dropped.
        dropTriggerIfExists("additional_order_line_charges_orphaned_orderlines_trigger", "additional_order_line_charges");
        dropFunction("additional_order_line_charges_orphaned_orderlines_check()");
        dropTableIfExists("additional_order_line_charges");
        dropSequence("additional_order_line_charges_seq");
    }

    public void upgradeTo1268() throws SQLException, IOException {
        dropColumn("workstations", "recurring_charges_enabled");
        
        // Constraints and the unique index are dropped before the table; the recurring_charge_id
        // columns of orders and order_lines are only removed in upgradeTo1269.
        dropConstraintIfExists("order_lines", "fk753606ce2d12c4cf");
        dropConstraintIfExists("orders", "fkc3df62e52d12c4cf");
        dropIndexIfExists("orders_recurring_charge_unique_idx");
        dropTableIfExists("recurring_charges");
        dropSequence("recurring_charges_seq");
    }

    public void upgradeTo1269() throws SQLException, IOException {
        dropColumn("orders", "recurring_charge_id");
        dropColumn("order_lines", "recurring_charge_id");

        dropColumn("organization_unit_settings", "guest_presence_header_address");
        dropColumn("organization_unit_settings", "guest_presence_header_city");
        dropColumn("organization_unit_settings", "guest_presence_header_name");
        
        dropTableIfExists("guest_presences");
        dropSequence("guest_presences_seq");
    }

    public void upgradeTo1270() throws SQLException, IOException {
        // alterColumnType builds the type change and alterTable applies it, making line_number an
        // int4 column; existing values have to fit that range.
        alterTable("order_lines", alterColumnType("line_number", "int4"));
        
        dropTableIfExists("exchange_rate");
        dropSequence("exchange_rate_seq");
    }

    public void upgradeTo1271() throws SQLException, IOException {
        // Constraint first, then the column that carries it, then the table.
        dropConstraintIfExists("opportunities", "fkdfdc4eb1cb71ab2");
        dropColumn("opportunities", "campaign_id");
        dropTableIfExists("campaigns");
    }

    public void upgradeTo1272() throws SQLException, IOException {
        // Removes the reservation feature: its columns on roles, service points, areas and unit
        // settings, then its four tables and two sequences, its module row and two privileges.
        dropColumn("party_roles", "reservable");
        dropColumn("service_points", "reservable");
        
        dropColumn("service_areas", "default_reservation_time_rounding");
        dropColumn("service_areas", "check_in_time_of_day");
        dropColumn("service_areas", "check_out_time_of_day");
        dropColumn("service_areas", "opening_time_of_day");
        dropColumn("service_areas", "closing_time_of_day");
        
        dropColumn("organization_unit_settings", "default_reservation_duration_days");
        dropColumn("organization_unit_settings", "default_reservation_duration_hours ");
        dropColumn("organization_unit_settings", "default_reservation_duration_minutes");
        dropColumn("organization_unit_settings", "default_reservation_duration_months");
        dropColumn("organization_unit_settings", "default_reservation_duration_seconds");
        dropColumn("organization_unit_settings", "default_reservation_duration_years");
        dropColumn("organization_unit_settings", "default_reservation_time_rounding");
        dropColumn("organization_unit_settings", "reservation_start_time");
        dropColumn("organization_unit_settings", "reservation_stop_time");
        
        dropTableIfExists("reservation_resources");
        dropTableIfExists("reservation_service_points");
        dropTableIfExists("reservations");
        dropTableIfExists("reservation_types");
        dropSequence("reservations_seq");
        dropSequence("reservation_types_seq");
        
        executeUpdate("DELETE FROM advantik_modules WHERE advantik_module_id = 'RESERVATIONS'");
        
        deletePrivilege(13102);
        deletePrivilege(14135);
    }

    public void upgradeTo1273() throws SQLException, IOException {
        // Only rows of the modules table are deleted here; the export tables below go link tables
        // first, the main settings table last, then its sequence.
        executeUpdate("DELETE FROM advantik_modules WHERE advantik_module_id = 'MONETA'");
        executeUpdate("DELETE FROM advantik_modules WHERE advantik_module_id = 'EXPORT_ERACUNI'");
        executeUpdate("DELETE FROM advantik_modules WHERE advantik_module_id = 'EPOBOT'");
        executeUpdate("DELETE FROM advantik_modules WHERE advantik_module_id = 'EXPORT_BIROKRAT'");
        executeUpdate("DELETE FROM advantik_modules WHERE advantik_module_id = 'PERSON_PHOTOS'");
        executeUpdate("DELETE FROM advantik_modules WHERE advantik_module_id = 'EXPORT_OPAL'");
        executeUpdate("DELETE FROM advantik_modules WHERE advantik_module_id = 'NORMASOFT_EUROTAS'");

        dropTableIfExists("opal_export_settings_payment_methods_to_account_codes");
        dropTableIfExists("opal_export_settings_tax_types_to_account_codes");
        dropTableIfExists("opal_export_settings_types_to_account_codes");
        dropTableIfExists("opal_export_settings");
        dropSequence("opal_export_settings_seq");
    }

    public void upgradeTo1274() throws SQLException, IOException {
        addTextColumn("organization_unit_settings", "opalERP_service_hostname");
        addTextColumn("organization_unit_settings", "opalERP_service_username");
        addTextColumn("organization_unit_settings", "opalERP_service_password");
        addTextColumn("organization_unit_settings", "bentral_api_hostname");
        addTextColumn("organization_unit_settings", "bentral_api_key");

        // Same key-to-column move as upgradeTo1264 for five further settings; every copy runs
        // before any delete.
        executeUpdate("UPDATE organization_unit_settings SET opalERP_service_hostname = (SELECT gsap.value FROM global_settings_additional_properties gsap WHERE gsap.key = 'OPALERP_SERVICE_HOSTNAME_ORG_UNIT_SETTINGS_' || id)");
        executeUpdate("UPDATE organization_unit_settings SET opalERP_service_username = (SELECT gsap.value FROM global_settings_additional_properties gsap WHERE gsap.key = 'OPALERP_SERVICE_USERNAME_ORG_UNIT_SETTINGS_' || id)");
        executeUpdate("UPDATE organization_unit_settings SET opalERP_service_password = (SELECT gsap.value FROM global_settings_additional_properties gsap WHERE gsap.key = 'OPALERP_SERVICE_PASSWORD_ORG_UNIT_SETTINGS_' || id)");
        executeUpdate("UPDATE organization_unit_settings SET bentral_api_hostname = (SELECT gsap.value FROM global_settings_additional_properties gsap WHERE gsap.key = 'BENTRAL_API_HOSTNAME_ORG_UNIT_SETTINGS_' || id)");
        executeUpdate("UPDATE organization_unit_settings SET bentral_api_key = (SELECT gsap.value FROM global_settings_additional_properties gsap WHERE gsap.key = 'BENTRAL_API_KEY_ORG_UNIT_SETTINGS_' || id)");

        executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE 'OPALERP_SERVICE_HOSTNAME_ORG_UNIT_SETTINGS_%'");
        executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE 'OPALERP_SERVICE_USERNAME_ORG_UNIT_SETTINGS_%'");
        executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE 'OPALERP_SERVICE_PASSWORD_ORG_UNIT_SETTINGS_%'");
        executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE 'BENTRAL_API_HOSTNAME_ORG_UNIT_SETTINGS_%'");
        executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE 'BENTRAL_API_KEY_ORG_UNIT_SETTINGS_%'");
    }

    public void upgradeTo1275() throws SQLException, IOException {
        // handleBoolean covers the two flags; the accommodation reference simply takes over
        // zz_string1 by rename, and a fresh zz_string1 is added.
        handleBoolean("dispatch_documents", "zz_bool1", "exported_to_external_system");
        handleBoolean("orders", "zz_bool2", "foreign_guests");
        renameColumn("order_lines", "zz_string1", "accommodation_reservation_id");
        addTextColumn("order_lines", "zz_string1");
        addBoolColumn("invoices", "exported_to_external_system");
        // zz_long1 = 1 means exported; 0, NULL and any other value become false, so every row is
        // filled before NOT NULL is set.
        executeUpdate("UPDATE invoices SET exported_to_external_system = (CASE WHEN zz_long1 = 1 THEN true ELSE false END)");
        alterColumnNotNull("invoices", "exported_to_external_system");
        executeUpdate("UPDATE invoices SET zz_long1 = null");
        addIntColumn("party_roles", "order_lines_altering_timeout_minutes");
        // CAST to INTEGER copies the minutes; rows with a NULL zz_long1 get NULL.
        executeUpdate("UPDATE party_roles SET order_lines_altering_timeout_minutes = CAST (zz_long1 AS INTEGER)");
        executeUpdate("UPDATE party_roles SET zz_long1 = null");
    }

    public void upgradeTo1276() throws SQLException, IOException {
        // Rows with an empty number are deleted before the normalisation below.
        executeUpdate("delete from phone_numbers where number = ''");
        addTextColumn("phone_numbers", "comment");
        // search_safe_value holds at most 17 characters, and the update below only fills rows
        // whose cleaned value is that short, so longer results stay NULL instead of failing.
        addVarcharColumn("phone_numbers", "search_safe_value", 17);
        createIndex("phone_numbers", "phone_numbers_search_value_index", "search_safe_value");
        
        // The cleaned value is built in four steps: any run of '+' becomes '00', leading
        // non-digits are cut, everything from the first character that is neither a digit nor in
        // the range from space to '/' is cut, and all remaining non-digits are removed. '+386 1
        // 234-567 home' becomes '00386 1 234-567 ' and then '003861234567', twelve characters.
        executeUpdate("update phone_numbers \n" +
                "set search_safe_value = regexp_replace(regexp_replace(regexp_replace(regexp_replace(number, '[+]{1,}', '00'), '^[^[0-9]*', ''), '[^[:digit:] -/].*$', ''), '[^[:digit:]]', '', 'g') \n" +
                "where length(regexp_replace(regexp_replace(regexp_replace(regexp_replace(number, '[+]{1,}', '00'), '^[^[0-9]*', ''), '[^[:digit:] -/].*$', ''), '[^[:digit:]]', '', 'g')) <= 17");
        
        // The comment is the trailing run of non-digit characters, trimmed: for '+386 1 234-567
        // home' that is 'home', and for a number ending in a digit it is ''. It is taken before
        // the next update rewrites number and removes that text.
        executeUpdate("update phone_numbers set comment = trim(both ' ' from substring(number, '[^[:digit:]]*$'))");
        
        // Only numbers holding both letters and digits, with no digit after the cut point, are
        // rewritten; the last condition compares all digits with the digits before the first cut
        // character. '+386 1 234-567 home' becomes '00386 1 234-567' once the '+' is replaced, the
        // tail cut, one trailing non-digit dropped and spaces trimmed.
        executeUpdate("update phone_numbers set number = trim(both ' ' from regexp_replace(regexp_replace(regexp_replace(number, '[+]{1,}', '00'), '[^[:digit:] -/].*$', '', 'g'), '[^[:digit:]]$', '')) \n" +
                "where number ~ '[a-zA-Z]+' \n" +
                "and number ~ '[0-9]+' \n" +
                "and regexp_replace(number, '[^[:digit:]]', '', 'g') = regexp_replace(regexp_replace(number, '[^[:digit:] -/].*$', '', 'g'), '[^[:digit:]]', '', 'g')");
        
        addTextColumn("parties", "phone_numbers_search_value");
        // Each party gets the search values of its own phone numbers combined through the
        // aggr_concat aggregate.
        executeUpdate("update parties set phone_numbers_search_value = (SELECT aggr_concat(pn.search_safe_value) FROM phone_numbers pn WHERE pn.party_id = parties.id)");
        
        // The triggers from the SQL resource are installed only after the bulk updates above have
        // run.
        executeSqlFile("/sql/phone_number_triggers.sql");
    }

    public void upgradeTo1277() throws SQLException, IOException {
        // In each group the constraints are dropped before the columns that follow them.
        dropConstraintIfExists("bank_statement_lines", "fk925b302c15cb125a");
        dropColumn("bank_statement_lines", "bookkeeping_account_id");
        
        dropConstraintIfExists("global_settings", "fka235513fa693a218");
        dropColumn("global_settings", "default_bookkeeping_account_id");
        dropColumn("global_settings", "book_keeping_account_selectable_lenght");
        dropConstraintIfExists("global_settings", "fka235513fbc0a9700");
        dropConstraintIfExists("global_settings", "fka235513fc8209dd");
        dropConstraintIfExists("global_settings", "fka235513ff4d0e956");
        dropConstraintIfExists("global_settings", "fka235513ff6e7ea8f");
        dropColumn("global_settings", "expenses_balance_account_id");
        dropColumn("global_settings", "expenses_closing_account_id");
        dropColumn("global_settings", "expenses_from_account_id");
        dropColumn("global_settings", "expenses_to_account_id");
        dropConstraintIfExists("global_settings", "fka235513f4fa5b89d");
        dropConstraintIfExists("global_settings", "fka235513fdc8d198e");
        dropColumn("global_settings", "income_from_account_id");
        dropColumn("global_settings", "income_to_account_id");
        dropConstraintIfExists("global_settings", "fka235513f43a6462f");
        dropColumn("global_settings", "inout_closing_account_id");
        dropConstraintIfExists("global_settings", "fka235513f24e4cb61");
        dropConstraintIfExists("global_settings", "fka235513fe3d5c330");
        dropColumn("global_settings", "outflow_from_account_id");
        dropColumn("global_settings", "outflow_to_account_id");
        dropConstraintIfExists("global_settings", "fka235513f361b3b10");
        dropConstraintIfExists("global_settings", "fka235513ffbabcb41");
        dropColumn("global_settings", "inventory_from_account_id");
        dropColumn("global_settings", "inventory_to_account_id");
        dropConstraintIfExists("global_settings", "fka235513f102f3581");
        dropConstraintIfExists("global_settings", "fka235513fa0aaed72");
        dropColumn("global_settings", "depreciation_from_account_id");
        dropColumn("global_settings", "depreciation_to_account_id");
        dropConstraintIfExists("global_settings", "fka235513f9b846d21");
        dropConstraintIfExists("global_settings", "fka235513fab90bd12");
        dropColumn("global_settings", "employee_benefits_from_account_id");
        dropColumn("global_settings", "employee_benefits_to_account_id");
        dropConstraintIfExists("global_settings", "fka235513f57983030");
        dropConstraintIfExists("global_settings", "fka235513fb1bff861");
        dropColumn("global_settings", "labor_cost_from_account_id");
        dropColumn("global_settings", "labor_cost_to_account_id");
        dropConstraintIfExists("global_settings", "fka235513f1bef8290");
        dropConstraintIfExists("global_settings", "fka235513f3f327a1f");
        dropColumn("global_settings", "adjusted_outflow_from_account_id");
        dropColumn("global_settings", "adjusted_outflow_to_account_id");
        dropConstraintIfExists("global_settings", "fka235513f40097620");
        dropConstraintIfExists("global_settings", "fka235513f655411af");
        dropColumn("global_settings", "cost_of_consumed_inventory_from_account_id");
        dropColumn("global_settings", "cost_of_consumed_inventory_to_account_id");
    }

    public void upgradeTo1278() throws SQLException, IOException {
        // Constraints on workstations and orders are dropped before their columns, and all of them
        // before order_variants itself.
        dropColumn("workstations", "order_variant_selection_option");
        dropConstraintIfExists("workstations", "fk32a04bd0f88ab03");
        dropColumn("workstations", "order_variant_id");
        
        dropConstraintIfExists("orders", "fkc3df62e53b45d972");
        dropColumn("orders", "variant_id");
        
        dropTableIfExists("order_variants");
        dropSequence("order_variants_seq");
    }

    /**
     * Reshapes bank data: the old bank_accounts table becomes bank_statement_settings with the
     * account number and bank copied in, registered_identifiers is cut down to bank account rows
     * and renamed to bank_accounts, and registrations becomes meal_registrations. The first rename
     * frees the bank_accounts name that registered_identifiers takes later.
     */
    public void upgradeTo1279() throws SQLException, IOException {
        // the indexes may still carry either the tills or the bank_accounts names
        if (indexExists("tills_pkey")) {
            renameIndex("tills_pkey", "bank_statement_settings_pkey");
        } else if (indexExists("bank_accounts_pkey")) {
            renameIndex("bank_accounts_pkey", "bank_statement_settings_pkey");
        }
        
        // At most one of the two possible old unique-key index names is renamed; if neither exists
        // nothing happens.
        if (indexExists("tills_guid_key")) {
            renameIndex("tills_guid_key", "bank_statement_settings_guid_key");
        } else if (indexExists("bank_accounts_guid_key")) {
            renameIndex("bank_accounts_guid_key", "bank_statement_settings_guid_key");
        }
        
        dropConstraintIfExists("bank_accounts", "fkd3722a89b0d4678b");
        renameTable("bank_accounts", "bank_statement_settings", true, false, false);
        addTextColumn("bank_statement_settings", "number");
        addIntColumn("bank_statement_settings", "bank_id");
        // UPDATE ... FROM joins each settings row to the identifier row it referenced through
        // number_id and copies that row's identifier and bank; this has to run before number_id is
        // dropped, and a row without a match keeps NULL, which makes the NOT NULL changes below
        // fail.
        executeUpdate("UPDATE bank_statement_settings SET number = identifier, bank_id = registered_identifiers.bank_id FROM registered_identifiers WHERE registered_identifiers.id = number_id");
        dropColumn("bank_statement_settings", "number_id");
        alterColumnNotNull("bank_statement_settings", "number");
        alterColumnNotNull("bank_statement_settings", "bank_id");
        createForeignKeyConstraint("bank_statement_settings", "FKB047AFD6DCE6657A", "bank_id", "banks");
        
        addTextColumn("parties", "registration_number");
        // Registration numbers are copied onto parties while registered_identifiers still holds
        // those rows; the delete below removes every row whose discriminator is not
        // BankAccountNumber.
        executeUpdate("UPDATE parties SET registration_number = identifier FROM registered_identifiers WHERE party_id = parties.id AND type = 'REGISTRATION_NUMBER'");
        
        addBoolColumn("registered_identifiers", "deleted");
        // Ownerless identifiers used by received invoices are marked deleted and then given the
        // vendor party of one matching invoice's order, so the delete below keeps them; if that
        // vendor is NULL, or the row is not used at all, it is deleted.
        executeUpdate("UPDATE registered_identifiers SET deleted = true WHERE party_id IS NULL AND EXISTS (SELECT 1 FROM received_invoices i WHERE i.bank_account_number_id = registered_identifiers.id)");
        executeUpdate("UPDATE registered_identifiers SET party_id = (SELECT o.vendor_party_id FROM received_invoices i JOIN orders o ON o.id = i.order_id WHERE i.bank_account_number_id = registered_identifiers.id LIMIT 1) WHERE deleted = true");
        // Rows not marked above are live accounts, so NULL becomes false before NOT NULL is set.
        executeUpdate("UPDATE registered_identifiers SET deleted = false WHERE deleted IS NULL");
        alterColumnNotNull("registered_identifiers", "deleted");
        executeUpdate("DELETE FROM registered_identifiers WHERE party_id IS NULL OR discriminator <> 'BankAccountNumber'");
        dropColumn("registered_identifiers", "type");
        dropColumn("registered_identifiers", "discriminator");
        // registered_identifiers can take the bank_accounts name because the old table of that
        // name was renamed to bank_statement_settings above; its pkey and guid indexes are renamed
        // to match.
        renameTable("registered_identifiers", "bank_accounts", true, false, false);
        renameIndex("registered_identifiers_pkey", "bank_accounts_pkey");
        renameIndex("registered_identifiers_guid_key", "bank_accounts_guid_key");
        renameColumn("bank_accounts", "identifier", "number");
        
        // bank_statements now points at bank_statement_settings: the old constraint is dropped,
        // the column renamed, and a new foreign key created on it.
        dropConstraintIfExists("bank_statements", "fke2a156c7470e3898");
        renameColumn("bank_statements", "bank_account_id", "bank_statement_setting_id");
        createForeignKeyConstraint("bank_statements", "FKE2A156C7A1DA596A", "bank_statement_setting_id", "bank_statement_settings");
        
        renameTable("registrations", "meal_registrations", true, false, false);
        renameIndex("registrations_pkey", "meal_registrations_pkey");
        renameIndex("registrations_guid_key", "meal_registrations_guid_key");
        renameIndex("registration_party_date_idx", "meal_registration_party_date_idx");
        // Order ids that no longer exist in orders are nulled first, so the new foreign key meets
        // no orphan values.
        executeUpdate("UPDATE meal_registrations SET order_id = NULL WHERE order_id IS NOT NULL "
                + "AND NOT EXISTS (SELECT 1 FROM orders WHERE id = meal_registrations.order_id)");
        createForeignKeyConstraint("meal_registrations", "FKF83EC35EA2AD6CB4", "order_id", "orders", false);
        
        // orders loses its link to registrations; the link is kept in meal_registrations.order_id.
        dropConstraintIfExists("orders", "fkc3df62e5bd439f07");
        dropColumn("orders", "registration_id");
        
        // The constraint is recreated under the same name but now references the renamed
        // bank_accounts table, which holds the former registered_identifiers rows.
        dropConstraintIfExists("received_invoices", "fk7c6df784feeeba0d");
        renameColumn("received_invoices", "bank_account_number_id", "bank_account_id");
        createForeignKeyConstraint("received_invoices", "fk7c6df784feeeba0d", "bank_account_id", "bank_accounts");
        
        dropTableIfExists("backup_invoice_dates");
    }

    /**
     * Moves quotation membership from the quotation_order_lines link table onto order_lines
     * itself.
     */
    public void upgradeTo1280() throws SQLException, IOException {
        addSmallIntColumn("order_lines", "quotation_line_number");
        addForeignKeyColumn("order_lines", "quotation_id", "FK753606CEADE96EF4", "quotations");
        // For each order line only the link to the highest quotation id of the line's order is
        // taken, so a line listed in several quotations of one order ends up in the
        // highest-numbered one; lines in no such quotation keep NULL.
        executeUpdate("UPDATE order_lines SET quotation_id = qol.quotation_id, quotation_line_number = qol.line_number FROM quotation_order_lines qol "
                + "WHERE qol.orderline_id = order_lines.id AND qol.quotation_id = (SELECT MAX(id) FROM quotations WHERE order_id = order_lines.order_id)");
        // Quotations no longer referenced by any order line are deleted with that table's triggers
        // disabled; the three statements go in a single executeUpdate call separated by
        // semicolons.
        executeUpdate("ALTER TABLE quotations DISABLE TRIGGER ALL;"
                + "DELETE FROM quotations WHERE NOT EXISTS (SELECT 1 FROM order_lines WHERE quotation_id = quotations.id);"
                + "ALTER TABLE quotations ENABLE TRIGGER ALL");
        
        dropTableIfExists("quotation_order_lines");
    }

    public void upgradeTo1281() throws SQLException, IOException {
        dropConstraintIfExists("product_type_groups", "fk1247cf29859151e3");
        dropColumn("product_type_groups", "custom_property_target_id");
        
        dropConstraintIfExists("party_role_types", "fkb4d91a69859151e3");
        dropColumn("party_role_types", "custom_property_target_id");
        
        // Before the custom property tables are dropped, a packaging weight stored as the
        // PACKAGING_WEIGHT property is copied onto product types that have none; when several
        // exist, LIMIT 1 takes any one of them.
        executeUpdate("UPDATE product_types SET packaging_weight = (SELECT big_decimal FROM custom_properties WHERE product_type_id = product_types.id AND custom_property_type_id = (SELECT id FROM custom_property_types WHERE code = 'PACKAGING_WEIGHT' LIMIT 1) LIMIT 1) WHERE packaging_weight is NULL");
        // flags[62] records whether a PACKAGING_WEIGHT property type existed, which can only be
        // read before custom_property_types is dropped.
        executeUpdate("UPDATE global_settings SET flags[62] = EXISTS (SELECT id FROM custom_property_types WHERE code = 'PACKAGING_WEIGHT')");
        
        // The option constraint goes first, then the tables from values to type definitions, then
        // their sequences.
        dropConstraintIfExists("custom_property_options", "fkf3066d42c67813bc");
        dropTableIfExists("custom_properties");
        dropTableIfExists("custom_property_options");
        dropTableIfExists("custom_property_type_group_types");
        dropTableIfExists("custom_property_type_groups");
        dropTableIfExists("custom_property_targets");
        dropTableIfExists("custom_property_types");
        dropSequence("custom_property_types_seq");
        dropSequence("custom_property_targets_seq");
        dropSequence("custom_property_type_groups_seq");
        dropSequence("custom_properties_seq");
        dropSequence("custom_property_options_seq");
        
        deletePrivilege(1411124);

        dropTableIfExists("warehouse");
        dropSequence("warehouse_seq");
        
        executeUpdate("DELETE FROM advantik_modules WHERE advantik_module_id = 'CUSTOM_PROPERTIES'");
    }
    
    public void upgradeTo1282() throws SQLException, IOException {
        dropConstraintIfExists("catalog_products", "fke0e9aeca82540e9c");
        dropColumn("catalog_products", "ticket_template_id");
        dropColumn("catalog_products", "print_ticket");
        
        dropColumn("workstations", "ticket_printer");
        dropColumn("workstations", "label_printer");
        
        dropTableIfExists("label_templates");
        dropSequence("label_templates_seq");
        
        deletePrivilege(141615);
        deletePrivilege(14124);
        
        executeUpdate("DELETE FROM advantik_modules WHERE advantik_module_id = 'LABEL_PRINTING'");
        executeUpdate("DELETE FROM advantik_modules WHERE advantik_module_id = 'TICKETS'");
        executeUpdate("DELETE FROM advantik_modules WHERE advantik_module_id = 'TRADE_REPORT'");
    }

    public void upgradeTo1283() throws SQLException, IOException {
        // Link and data tables first, then their sequences.
        dropTableIfExists("membership_product_rule_set_allowed_days_of_week");
        dropTableIfExists("membership_product_rule_sets");
        dropSequence("membership_product_rule_sets_seq");
        dropTableIfExists("membership_product_consumptions");
        dropSequence("membership_product_consumptions_seq");
    }

    public void upgradeTo1284() throws SQLException, IOException {
        addTextColumn("parties", "branch");
        // Each party takes the branch of one of its roles that has one; with several, LIMIT 1
        // without ORDER BY picks any one. The column on party_roles is dropped only after the
        // copy.
        executeUpdate("UPDATE parties SET branch = (SELECT branch FROM party_roles WHERE party_roles.party_id = parties.id AND party_roles.branch IS NOT NULL LIMIT 1 )");
        dropColumn("party_roles", "branch");
    }

    public void upgradeTo1285() throws SQLException, IOException {
        addBoolColumn("catalog_products", "visible_inposstatistics");
        // Each catalog product copies the flag from its product type before that column is
        // renamed; a product whose type holds NULL there makes the NOT NULL change fail.
        executeUpdate("UPDATE catalog_products SET visible_inposstatistics = (SELECT is_visible_inposstatistics FROM product_types WHERE catalog_products.product_type_id = product_types.id)");
        alterColumnNotNull("catalog_products", "visible_inposstatistics");
        
        renameColumn("product_types", "is_visible_inposstatistics", "visible_inposinventory");

        // flags[63] is true when any product type has the renamed flag set.
        executeUpdate("UPDATE global_settings SET flags[63] = EXISTS (SELECT id FROM product_types WHERE visible_inposinventory = true)");
    }

    public void upgradeTo1286() throws SQLException, IOException {
        dropColumn("catalog_products", "global_programmable_key");
        dropColumn("catalog_products", "local_programmable_key");

        // Products still active under deleted categories are marked deleted first, so the cloning
        // below, which orders products by their deleted flag, sees the final flags.
        deleteActiveProductsInDeletedCatalogCategories();

        // Gives each product its own product type where several products in one catalog shared a
        // type; this reads catalog_products.internal_name, which only upgradeTo1290 renames.
        createMissingProductTypes();
        // The closing update of this step relies on this call having set purchasing to false on
        // each original type it split.
        createMissingProductTypesForBillOfMaterial();
        
        // update products that are not for purchasing to not be included in inventory revision
        executeUpdate("UPDATE product_types SET included_in_inventory_revision = false WHERE purchasing = false");
    }

    public void upgradeTo1287() throws SQLException, IOException {
        addTextColumn("payments", "slip");
    }

    public void upgradeTo1288() throws SQLException, IOException {
        // The index is dropped before the column it covers.
        dropIndex("invoices_electronic_payment_id_index");
        dropColumn("invoices", "electronic_payment_id");
    }

    public void upgradeTo1289() throws SQLException, IOException {
        dropColumn("invoices", "electronic_payment_info");
    }

    public void upgradeTo1290() throws SQLException, IOException {
        // Values in internal_name are kept under the new name.
        renameColumn("catalog_products", "internal_name", "button_text");
    }

    public void upgradeTo1291() throws SQLException, IOException {
        addTextColumn("organization_unit_settings", "eracuni_service_username");
        addTextColumn("organization_unit_settings", "eracuni_service_password");
        addTextColumn("organization_unit_settings", "eracuni_service_token");
    }

    public void upgradeTo1292() throws SQLException, IOException {
        // With the fourth argument false, handleBoolean skips the NOT NULL change, so these two
        // flags stay nullable while their NULLs are still turned into false.
        handleBoolean("party_roles", "zz_bool1", "paying_for_certificate_store", false);
        handleBoolean("party_roles", "zz_bool2", "mg_authorized_to_claim_furs_certificate", false);
    }

    public void upgradeTo1293() throws SQLException, IOException {
        addIntColumn("organization_unit_settings", "number_of_internal_consumption_copies", 1, true);
        // The EXISTS guard limits the update to rows that have a stored value, so the others keep
        // the value the column is created with instead of being set to NULL by the scalar
        // subquery; a stored '3' gives 3.
        executeUpdate("UPDATE organization_unit_settings SET number_of_internal_consumption_copies = "
                + "(SELECT CAST (gsap.value AS INTEGER) FROM global_settings_additional_properties gsap "
                + "WHERE gsap.key = 'NUMBER_OF_INTERNAL_CONSUMPTION_COPIES_ORG_UNIT_SETTINGS_' || id) WHERE EXISTS (SELECT 1 FROM global_settings_additional_properties gsap "
                + "WHERE gsap.key = 'NUMBER_OF_INTERNAL_CONSUMPTION_COPIES_ORG_UNIT_SETTINGS_' || id)");
        // The keys are deleted only after the copy above has read them.
        executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE 'NUMBER_OF_INTERNAL_CONSUMPTION_COPIES_ORG_UNIT_SETTINGS_%'");
    }

    public void upgradeTo1294() throws SQLException, IOException {
        addTextColumn("organization_unit_settings", "woo_commerce_api_hostname");
        addTextColumn("organization_unit_settings", "woo_commerce_api_key");
        addTextColumn("organization_unit_settings", "woo_commerce_api_secret");
    }

    public void upgradeTo1295() throws SQLException, IOException {
        addBoolColumn("catalog_products", "visible_in_webstore");
        addIntColumn("catalog_products", "webstore_id");
    }

    public void upgradeTo1296() throws SQLException, IOException {
        addBoolColumn("party_roles", "is_daily_offer_delayed_payment_enabled", false, false);
    }

    public void upgradeTo1297() throws SQLException, IOException {
        // Indexes payments.electronic_payment_id, the column upgradeTo1263 renamed out of
        // zz_string2.
        createIndex("payments", "payment_electronic_payment_id_index", "electronic_payment_id");
    }

    /**
     * Creates the payment terminal table and moves each workstation's terminal list out of a JSON
     * property into one row per terminal.
     */
    public void upgradeTo1298() throws SQLException, IOException {
        // Create new table 'payment_terminals'
        createTable("create table payment_terminals (\n" +
                "    id                      int8 not null,\n" +
                "    guid                    int8 not null unique,\n" +
                "    version                 int4 not null,\n" +
                "    description             text not null,\n" +
                "    ip                      text,\n" +
                "    last_modified_by        text,\n" +
                "    last_modified_timestamp timestamp,\n" +
                "    name                    text not null,\n" +
                "    terminal_id             text,\n" +
                "    type                    text,\n" +
                "    workstation_id          int4,\n" +
                "    zz_bool1                bool,\n" +
                "    zz_bool2                bool,\n" +
                "    zz_long1                int8,\n" +
                "    zz_long2                int8,\n" +
                "    zz_string1              text,\n" +
                "    zz_string2              text,\n" +
                "    primary key (id)\n" +
                ")");
        // The sequence feeds get_next_id in the insert below, so it has to exist before the
        // migration loop.
        createSequence("payment_terminals_seq");
        // workstation_id references workstations; each migrated terminal is linked to the
        // workstation whose property it came from.
        alterForeignKeyConstraint("payment_terminals", "FK66FD9A7E553631E6", "workstation_id", "workstations");

        // Migrate payment terminals
        PreparedStatement insert = conn.prepareStatement("INSERT INTO payment_terminals (id, guid, version, name, description, ip, terminal_id, type, workstation_id) " +
                "VALUES (get_next_id('payment_terminals_seq'), get_next_guid(), 0, ?, ?, ?, ?, ?, ?)");
        // Keys are 'PaymentTerminals_' followed by the workstation id, so workstation 7 reads
        // 'PaymentTerminals_7'.
        PreparedStatement terminalsStatement = conn.prepareStatement("SELECT gsap.value FROM global_settings_additional_properties gsap WHERE gsap.key = 'PaymentTerminals_' || ?");
        PreparedStatement workstationsSelect = conn.prepareStatement("SELECT id FROM workstations");

        ResultSet rs = workstationsSelect.executeQuery();
        while (rs.next()) {
            // The id is used twice: as the key suffix for the lookup and as workstation_id in
            // every insert for this workstation.
            Long workstationId = rs.getLong(1);
            terminalsStatement.setString(1, String.valueOf(workstationId));
            ResultSet terminalsRs = terminalsStatement.executeQuery();

            // Only the first row for the key is read; a workstation without a stored property
            // inserts nothing.
            if (terminalsRs.next()) {
                String paymentTerminalsJson = terminalsRs.getString(1);
                // the old PAYWISER terminal type is stored as BANKART
                paymentTerminalsJson = paymentTerminalsJson.replaceAll("\"PAYWISER\"", "\"BANKART\"");
                // The JSON text is parsed only after the substitution above, so the parsed
                // terminals already carry the current type value.
                PaymentTerminals paymentTerminals = new JsonSerDeserializer<PaymentTerminals>().fromJson(paymentTerminalsJson, PaymentTerminals.class);
                if (paymentTerminals == null) {
                    continue; // unlikely, but just in case
                }
                // Each terminal in the list becomes one row; nothing checks for repeats, so a list
                // that names a terminal twice produces two rows.
                for (PaymentTerminal terminal : paymentTerminals.getTerminals()) {
                    String name = terminal.getName();
                    String terminalId = terminal.getId();
                    // We ignore payment terminals without a terminal id or a name
                    if (StringUtils.isEmptyOrNull(name) || StringUtils.isEmptyOrNull(terminalId)) {
                        continue;
                    }

                    // name and terminalId are known to be non-empty here; a NULL description is
                    // stored as an empty string because the column is NOT NULL, while ip may stay
                    // NULL.
                    insert.setString(1, ObjectUtils.coalesce(name, ""));
                    insert.setString(2, ObjectUtils.coalesce(terminal.getDescription(), ""));
                    insert.setString(3, terminal.getIp());
                    insert.setString(4, terminalId);
                    // A terminal without a type is stored with the default PaymentTerminalType
                    // chosen here, written as its enum name.
                    insert.setString(5, (terminal.getType() != null ? terminal.getType() : PaymentTerminalType.BANKART).name());
                    insert.setLong(6, workstationId);
                    insert.executeUpdate();
                }
            }
        }

        // Clean payment terminal configuration
        executeUpdate("delete from global_settings_additional_properties where key like 'PaymentTerminals_%';");
    }

    public void upgradeTo1299() throws SQLException, IOException {
        dropColumn("catalogs", "product_types_visible");
    }

    public void upgradeTo1300() throws SQLException, IOException {
        // The two metrics looked up without creation may be absent and are then skipped; the
        // target metric 'x' is created when missing so the moved references have somewhere to
        // point.
        Long porcijaMetricId = getMetricId("porcija", false);
        Long mericaMetricId = getMetricId("merica", false);
        Long xMetricId = getMetricId("x", true);
        
        // Each removed metric has its references moved by metricUpdate before its row is deleted,
        // so no table still points at it when the DELETE runs.
        PreparedStatement metricDelete = conn.prepareStatement("DELETE FROM metrics WHERE id = ?");
        if (porcijaMetricId != null) {
            metricUpdate(porcijaMetricId, xMetricId);
            metricDelete.setLong(1, porcijaMetricId);
            metricDelete.execute();
        }
        if (mericaMetricId != null) {
            metricUpdate(mericaMetricId, xMetricId);
            metricDelete.setLong(1, mericaMetricId);
            metricDelete.execute();
        }
    }

    public void upgradeTo1301() throws SQLException, IOException {
        // Maps the old terminal type value to the current one for rows already in
        // payment_terminals, the same mapping upgradeTo1298 applies to the JSON before inserting.
        executeUpdate("UPDATE payment_terminals SET type = 'BANKART' WHERE type = 'PAYWISER'");
    }

    public void upgradeTo1302() throws SQLException, IOException {
        // Moves five product-type settings onto catalog products: columns are added, each product
        // copies its type's value, and only then are the type columns dropped.
        addNumericColumn("catalog_products", "sales_agent_award_points", 12, 3);
        addNumericColumn("catalog_products", "purchaser_award_points", 12, 3);
        addNumericColumn("catalog_products", "price_in_points", 12, 3);
        addBoolColumn("catalog_products", "quantity_decimal", false);
        addBoolColumn("catalog_products", "quantity_set_at_sale", false);
        
        // A product whose product_type_id matches no type gets NULL from the subquery.
        executeUpdate("UPDATE catalog_products SET sales_agent_award_points = (SELECT sales_agent_award_points FROM product_types WHERE id = catalog_products.product_type_id)");
        executeUpdate("UPDATE catalog_products SET purchaser_award_points = (SELECT purchaser_award_points FROM product_types WHERE id = catalog_products.product_type_id)");
        executeUpdate("UPDATE catalog_products SET price_in_points = (SELECT price_in_points FROM product_types WHERE id = catalog_products.product_type_id)");
        executeUpdate("UPDATE catalog_products SET quantity_decimal = (SELECT quantity_decimal FROM product_types WHERE id = catalog_products.product_type_id)");
        executeUpdate("UPDATE catalog_products SET quantity_set_at_sale = (SELECT quantity_set_at_sale FROM product_types WHERE id = catalog_products.product_type_id)");
        
        dropColumn("product_types", "sales_agent_award_points");
        dropColumn("product_types", "purchaser_award_points");
        dropColumn("product_types", "price_in_points");
        dropColumn("product_types", "quantity_decimal");
        dropColumn("product_types", "quantity_set_at_sale");
    }

    public void upgradeTo1303() throws SQLException, IOException {
        // Link tables are dropped before the main settings table they belong to, then its
        // sequence.
        dropTable("mferac_export_settings");
        dropSequence("mferac_export_settings_seq");

        dropTable("vasco_export_settings_type_to_account_codes");
        dropTable("vasco_export_settings_tax_type_to_selling_account_codes");
        dropTable("vasco_export_settings_tax_type_to_purchasing_account_codes");
        dropTable("vasco_export_settings_product_group_account_codes");
        dropTable("vasco_export_settings_payment_method_to_selling_account_codes");
        dropTable("vasco_export_settings");
        dropSequence("vasco_export_settings_seq");
    }

    public void upgradeTo1304() throws SQLException, IOException {
        // The trigger is dropped if present and recreated as a constraint trigger that is
        // INITIALLY DEFERRED, so it fires for each changed row at transaction commit rather than
        // right after each statement on phone_numbers.
        dropTriggerIfExists("handle_search_safe_phone_numbers_on_party_value_trigger", "phone_numbers");
        executeUpdate("CREATE CONSTRAINT TRIGGER handle_search_safe_phone_numbers_on_party_value_trigger " +
                "AFTER INSERT OR UPDATE OR DELETE ON phone_numbers " +
                "INITIALLY DEFERRED " +
                "FOR EACH ROW EXECUTE PROCEDURE handle_search_safe_phone_numbers_on_party_value()");
    }

    public void upgradeTo1305() throws SQLException, IOException {
        addTextColumn("workstations", "weightscale_type");
        addTextColumn("workstations", "weightscale_port");
        addIntColumn("workstations", "weightscale_dialog_auto_close_seconds");
    }

    /**
     * Adds generic zz_* columns 3 to 9 of each kind to three settings tables, the same kind of
     * column this class renames and recreates elsewhere.
     */
    public void upgradeTo1306() throws SQLException, IOException {
        // Workstations
        addTextColumn("workstations", "zz_string3");
        addTextColumn("workstations", "zz_string4");
        addTextColumn("workstations", "zz_string5");
        addTextColumn("workstations", "zz_string6");
        addTextColumn("workstations", "zz_string7");
        addTextColumn("workstations", "zz_string8");
        addTextColumn("workstations", "zz_string9");
        addLongColumn("workstations", "zz_long3");
        addLongColumn("workstations", "zz_long4");
        addLongColumn("workstations", "zz_long5");
        addLongColumn("workstations", "zz_long6");
        addLongColumn("workstations", "zz_long7");
        addLongColumn("workstations", "zz_long8");
        addLongColumn("workstations", "zz_long9");
        addBoolColumn("workstations", "zz_bool3");
        addBoolColumn("workstations", "zz_bool4");
        addBoolColumn("workstations", "zz_bool5");
        addBoolColumn("workstations", "zz_bool6");
        addBoolColumn("workstations", "zz_bool7");
        addBoolColumn("workstations", "zz_bool8");
        addBoolColumn("workstations", "zz_bool9");
        
        // Global settings
        addTextColumn("global_settings", "zz_string3");
        addTextColumn("global_settings", "zz_string4");
        addTextColumn("global_settings", "zz_string5");
        addTextColumn("global_settings", "zz_string6");
        addTextColumn("global_settings", "zz_string7");
        addTextColumn("global_settings", "zz_string8");
        addTextColumn("global_settings", "zz_string9");
        addLongColumn("global_settings", "zz_long3");
        addLongColumn("global_settings", "zz_long4");
        addLongColumn("global_settings", "zz_long5");
        addLongColumn("global_settings", "zz_long6");
        addLongColumn("global_settings", "zz_long7");
        addLongColumn("global_settings", "zz_long8");
        addLongColumn("global_settings", "zz_long9");
        addBoolColumn("global_settings", "zz_bool3");
        addBoolColumn("global_settings", "zz_bool4");
        addBoolColumn("global_settings", "zz_bool5");
        addBoolColumn("global_settings", "zz_bool6");
        addBoolColumn("global_settings", "zz_bool7");
        addBoolColumn("global_settings", "zz_bool8");
        addBoolColumn("global_settings", "zz_bool9");
        
        // Organization unit settings
        addTextColumn("organization_unit_settings", "zz_string3");
        addTextColumn("organization_unit_settings", "zz_string4");
        addTextColumn("organization_unit_settings", "zz_string5");
        addTextColumn("organization_unit_settings", "zz_string6");
        addTextColumn("organization_unit_settings", "zz_string7");
        addTextColumn("organization_unit_settings", "zz_string8");
        addTextColumn("organization_unit_settings", "zz_string9");
        addLongColumn("organization_unit_settings", "zz_long3");
        addLongColumn("organization_unit_settings", "zz_long4");
        addLongColumn("organization_unit_settings", "zz_long5");
        addLongColumn("organization_unit_settings", "zz_long6");
        addLongColumn("organization_unit_settings", "zz_long7");
        addLongColumn("organization_unit_settings", "zz_long8");
        addLongColumn("organization_unit_settings", "zz_long9");
        addBoolColumn("organization_unit_settings", "zz_bool3");
        addBoolColumn("organization_unit_settings", "zz_bool4");
        addBoolColumn("organization_unit_settings", "zz_bool5");
        addBoolColumn("organization_unit_settings", "zz_bool6");
        addBoolColumn("organization_unit_settings", "zz_bool7");
        addBoolColumn("organization_unit_settings", "zz_bool8");
        addBoolColumn("organization_unit_settings", "zz_bool9");
    }

    public void upgradeTo1307() throws SQLException, IOException {
        addTextColumn("workstations", "android_service_url");
        addBoolColumn("workstations", "android_service_debug");
    }

    public void upgradeTo1308() throws SQLException, IOException {
        addIntColumn("global_settings", "furs_connection_timeout_ms");
        addIntColumn("global_settings", "furs_socket_timeout_ms");
    }

    public void upgradeTo1309() throws SQLException, IOException {
        addBoolColumn("workstations", "enable_manager_report_service");
        addIntColumn("workstations", "manager_report_service_interval");
    }

    public void upgradeTo1310() throws SQLException, IOException {
        addTextColumn("workstations", "meal_registration_api_service_hostname");
        addIntColumn("workstations", "meal_registration_api_service_port");
    }

    public void upgradeTo1311() throws SQLException, IOException {
        addTextColumn("workstations", "card_reader_type");
        addTextColumn("workstations", "card_reader_port");
    }

    public void upgradeTo1312() throws SQLException, IOException {
        addTextColumn("workstations", "pos_display_type");
        addTextColumn("workstations", "pos_display_port");
    }

    public void upgradeTo1313() throws SQLException, IOException {
        addBoolColumn("workstations", "enable_worker_importer_service", false);
    }

    public void upgradeTo1314() throws SQLException, IOException {
        addTextColumn("workstations", "additional_codes");
    }

    public void upgradeTo1315() throws SQLException, IOException {
        addTextColumn("workstations", "log_level", "INFO");
    }

    public void upgradeTo1316() throws SQLException, IOException {
    	addTextColumn("workstations", "ibutton_reader_type");
        addTextColumn("workstations", "ibutton_reader_port");
    }
    
    public void upgradeTo1317() throws SQLException, IOException {
        // The module row and the three certificate columns on workstations are removed together.
        executeUpdate("DELETE FROM advantik_modules WHERE advantik_module_id = 'FISCALISATION_CRO'");
        
        dropColumn("workstations", "fiscal_certificate_file");
        dropColumn("workstations", "fiscal_certificate_key_alias");
        dropColumn("workstations", "fiscal_certificate_password");
    }

    public void upgradeTo1318() throws SQLException, IOException {
        addTextColumn("organization_unit_settings", "pms_service_ip");
        addIntColumn("organization_unit_settings", "pms_service_port");
        addBoolColumn("organization_unit_settings", "pms_service_product_transfer", false);
        addBoolColumn("organization_unit_settings", "pms_service_mirror_documents", false);
        addBoolColumn("organization_unit_settings", "pms_service_mirror_service", false);
        addTextColumn("organization_unit_settings", "pms_service_unikum_token");
        addTextColumn("organization_unit_settings", "pms_service_unikum_object");
        addTextColumn("organization_unit_settings", "pms_service_unikum_usercode");
        addTextColumn("organization_unit_settings", "pms_service_unikum_selling_point");
        addTextColumn("organization_unit_settings", "pms_service_gastrodat_belegung_filename");
        addTextColumn("organization_unit_settings", "pms_service_gastrodat_leistung_filename");
        addTextColumn("organization_unit_settings", "pms_service_gastrodat_leistung_grouping");
    }

    public void upgradeTo1319() throws SQLException, IOException {
        addTextColumn("workstations", "vending_machine_type");
        addTextColumn("workstations", "vending_machine_port");
        addTextColumn("workstations", "vending_machine_alias");
        addTextColumn("workstations", "vending_machine_product_mask");
        addTextColumn("workstations", "vending_machine_daemon_host");
        addIntColumn("workstations", "vending_machine_daemon_port");
        addTextColumn("workstations", "drinkomatic_protocol");
        addTextColumn("workstations", "pool_controller_port");
    }

    public void upgradeTo1320() throws SQLException, IOException {
        addTextColumn("workstations", "backup_dir");
    }

    public void upgradeTo1321() throws SQLException, IOException {
        addBoolColumn("workstations", "daily_offers_generator_enabled", false);
        addTextColumn("workstations", "daily_offers_generator_template_date");
        addIntColumn("workstations", "daily_offers_generator_days", 7);
        addBoolColumn("workstations", "daily_offers_generator_create_on_saturdays", false);
        addBoolColumn("workstations", "daily_offers_generator_create_on_sundays", false);
        addBoolColumn("workstations", "daily_offers_generator_create_on_holidays", false);
    }

    public void upgradeTo1322() throws SQLException, IOException {
        addTextColumn("workstations", "email_client");
        addTextColumn("workstations", "email_client_path");
    }

    public void upgradeTo1323() throws SQLException, IOException {
        addBoolColumn("global_settings", "use_quasara_proxy_for_dpr", false);
    }

    public void upgradeTo1324() throws SQLException, IOException {
        addBoolColumn("catalog_products", "is_time_product", false);
        addIntColumn("global_settings", "time_products_min_minutes");
        addIntColumn("global_settings", "time_products_max_minutes");
    }

    public void upgradeTo1325() throws SQLException, IOException {
        addTextColumn("workstations", "signature_path");
        addTextColumn("workstations", "vnc_command");
        addTextColumn("workstations", "ssh_command");
        addTextColumn("workstations", "teamviewer_command");
        addTextColumn("workstations", "scp_command");
        addTextColumn("workstations", "voip_local_number");
        addTextColumn("workstations", "voip_outgoing_caller_id_number");
        addTextColumn("workstations", "background_image");
        addTextColumn("workstations", "deletable_documents");
        addIntColumn("workstations", "bankart_terminal_retry_count");
        addIntColumn("workstations", "bankart_terminal_last_retry_timeout_milliseconds");
    }

    public void upgradeTo1326() throws SQLException, IOException {
        addIntColumn("workstations", "wallboard_grid_width");
        addIntColumn("workstations", "wallboard_grid_height");
    }

    public void upgradeTo1327() throws SQLException, IOException {
        addTextColumn("organization_unit_settings", "vecer_id");

        // Shortcuts that no longer point at any catalog entry are deleted.
        executeUpdate("DELETE FROM catalog_shortcuts WHERE catalog_entry_id IS NULL");
    }

    /**
     * Repoints every reference to fromMetricId in four tables (meal plan lines, meal planner
     * component lines, order lines, product types) at toMetricId. It does not delete the old
     * metric; upgradeTo1300 does that afterwards. Both ids must be non-null, since setLong unboxes
     * them.
     */
    private void metricUpdate(Long fromMetricId, Long toMetricId) throws SQLException {
        PreparedStatement update = conn.prepareStatement("UPDATE meal_plan_lines SET quantity_metric_id = ? WHERE quantity_metric_id = ?");
        update.setLong(1, toMetricId);
        update.setLong(2, fromMetricId);
        update.execute();

        update = conn.prepareStatement("UPDATE meal_planner_component_lines SET consumed_metric_id = ? WHERE consumed_metric_id = ?");
        update.setLong(1, toMetricId);
        update.setLong(2, fromMetricId);
        update.execute();

        update = conn.prepareStatement("UPDATE order_lines SET quantity_metric_id = ? WHERE quantity_metric_id = ?");
        update.setLong(1, toMetricId);
        update.setLong(2, fromMetricId);
        update.execute();

        update = conn.prepareStatement("UPDATE product_types SET metric_id = ? WHERE metric_id = ?");
        update.setLong(1, toMetricId);
        update.setLong(2, fromMetricId);
        update.execute();
    }

    /**
     * For each (product type, catalog) pair shared by several products, keeps the type on the
     * first product and gives every other product a fresh clone, named after that product's
     * internal name and carrying its deleted flag. Ordering by ce.deleted then cp.id puts live
     * products first, so if any product in the group is live the lowest-id live one keeps the
     * original. Example: type 10 on products 100, 101 and 102 in catalog 1 leaves 100 on type 10
     * and moves 101 and 102 to two new types.
     */
    private void createMissingProductTypes() throws SQLException {
        PreparedStatement catalogProducts = conn.prepareStatement("SELECT cp.id, cp.internal_name, ce.deleted " +
                "FROM catalog_products cp " +
                "JOIN catalog_entries ce ON ce.id = cp.id " +
                "JOIN catalog_categories cc ON cc.id = cp.parent_catalog_category_id " +
                "JOIN catalogs c on c.id = cc.catalog_id " +
                "WHERE cp.product_type_id = ? " +
                "AND c.id = ? " +
                "ORDER BY ce.deleted, cp.id");
        PreparedStatement catalogProductUpdate = conn.prepareStatement("UPDATE catalog_products SET product_type_id = ? WHERE id = ?");
        ResultSet rs = null;
        try {
            for (Pair<Long, Long> productTypeIdCatalogIdPair : getProductTypeIdsToClone()) {
                catalogProducts.setLong(1, productTypeIdCatalogIdPair.getFirst());
                catalogProducts.setLong(2, productTypeIdCatalogIdPair.getSecond());
                rs = catalogProducts.executeQuery();

                // ignore first result, we leave this one with original product type
                rs.next();
                // The query uses the same joins as getProductTypeIdsToClone, so for each returned
                // pair it yields at least two rows and the unchecked first next() lands on a real
                // row.
                while (rs.next()) {
                    // cloneProductType copies the original type row and returns the new id, which
                    // is then written onto this one product.
                    Long newId = cloneProductType(productTypeIdCatalogIdPair.getFirst(), rs.getString(2), rs.getBoolean(3));

                    catalogProductUpdate.setLong(1, newId);
                    catalogProductUpdate.setLong(2, rs.getLong(1));
                    catalogProductUpdate.execute();
                }
            }
        } finally {
            catalogProducts.close();
            catalogProductUpdate.close();
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Returns each (product type id, catalog id) pair that more than one catalog product uses
     * within the same catalog, sorted by type then catalog; a type used once in each of several
     * catalogs is not returned.
     */
    private List<Pair<Long, Long>> getProductTypeIdsToClone() throws SQLException {
        return getPairs("SELECT pt.id, c.id FROM catalog_products cp " +
                "JOIN product_types pt ON pt.id = cp.product_type_id " +
                "JOIN catalog_categories cc ON cc.id = cp.parent_catalog_category_id " +
                "JOIN catalogs c on c.id = cc.catalog_id " +
                "GROUP BY pt.id, c.id " +
                "HAVING COUNT(*) > 1 " +
                "ORDER BY pt.id, c.id");
    }

    /**
     * Marks every product under a deleted catalog category as deleted, by setting the flag on the
     * catalog_entries row that shares the product's id; products already deleted are written again
     * with no change.
     */
    private void deleteActiveProductsInDeletedCatalogCategories() throws SQLException {
        PreparedStatement catalogProducts = conn.prepareStatement("SELECT id FROM catalog_products WHERE parent_catalog_category_id = ?");
        PreparedStatement catalogEntryUpdate = conn.prepareStatement("UPDATE catalog_entries SET deleted = TRUE WHERE id = ?");
        ResultSet rs = null;
        try {
            for (Long catalogCategoryId : getDeletedCatalogCategoriesWithActiveProductsIds()) {
                catalogProducts.setLong(1, catalogCategoryId);
                rs = catalogProducts.executeQuery();

                while (rs.next()) {
                    catalogEntryUpdate.setLong(1, rs.getLong(1));
                    catalogEntryUpdate.execute();
                }
            }
        } finally {
            catalogProducts.close();
            catalogEntryUpdate.close();
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Ids of categories whose own catalog entry is deleted and which still contain at least one
     * product; the count also includes products that are themselves already deleted.
     */
    private List<Long> getDeletedCatalogCategoriesWithActiveProductsIds() throws SQLException {
        return getIds("SELECT cc.id " +
                "FROM catalog_categories cc " +
                "JOIN catalog_entries ce ON ce.id = cc.id " +
                "WHERE ce.deleted = true " +
                "AND (SELECT COUNT(*) FROM catalog_products WHERE parent_catalog_category_id = cc.id) > 0");
    }

    /**
     * For each type chosen by getProductTypeIdsToCloneForBillOfMaterial, creates a clone with a '
     * 1,00 lit' suffix, gives it a bill of materials holding one unit of the original, switches
     * the clone to the 'kos' metric, stops purchasing the original and moves all its order lines
     * to the clone. Inventory triggers are disabled for the work and switched back on only if they
     * were on when the method started.
     */
    private void createMissingProductTypesForBillOfMaterial() throws SQLException {
        // disable inventory triggers
        Boolean inventoryTriggersEnabled = false;
        // inventory_triggers_disabled() reports the current state; if it returns no row,
        // inventoryTriggersEnabled stays false and the triggers are neither disabled nor
        // re-enabled here.
        ResultSet rsIinventoryTriggersEnabled = conn.createStatement().executeQuery("SELECT inventory_triggers_disabled()");
        if (rsIinventoryTriggersEnabled.next()) {
            inventoryTriggersEnabled = !rsIinventoryTriggersEnabled.getBoolean(1);
        }
        rsIinventoryTriggersEnabled.close();
        if (inventoryTriggersEnabled) {
            conn.createStatement().execute("SELECT disable_inventory_triggers()");
        }

        PreparedStatement productType = conn.prepareStatement("SELECT id, name FROM product_types WHERE id = ?");
        PreparedStatement productTypeUpdateMetric = conn.prepareStatement("UPDATE product_types SET metric_id = ? WHERE id = ?");
        PreparedStatement productTypeUpdatePurchasing = conn.prepareStatement("UPDATE product_types SET purchasing = FALSE WHERE id = ?");
        PreparedStatement orderLinesUpdate = conn.prepareStatement("UPDATE order_lines SET product_type_id = ? WHERE product_type_id = ?");
        // 'kos' is looked up, or created, once before the loop and reused for every clone.
        Long kosMetricId = getMetricId("kos", true);

        ResultSet rs = null;
        try {
            for (Long productTypeId : getProductTypeIdsToCloneForBillOfMaterial()) {
                productType.setLong(1, productTypeId);
                rs = productType.executeQuery();
                while (rs.next()) {
                    // The clone is not deleted and copies every other field, including the
                    // original's liter metric until the update below; a type named 'Juice' gets a
                    // clone named 'Juice 1,00 lit'.
                    Long newId = cloneProductType(productTypeId, rs.getString(2) + " 1,00 lit", false);
                    // The bill of materials makes the clone consist of one unit of the original
                    // type.
                    createBillOfMaterial(newId, productTypeId);
                    productTypeUpdateMetric.setLong(1, kosMetricId);
                    productTypeUpdateMetric.setLong(2, newId);
                    productTypeUpdateMetric.execute();
                    // The original stops being purchased, which also makes it match the inventory
                    // revision update at the end of upgradeTo1286.
                    productTypeUpdatePurchasing.setLong(1, productTypeId);
                    productTypeUpdatePurchasing.execute();
                    // All order lines of the original now point at the clone.
                    orderLinesUpdate.setLong(1, newId);
                    orderLinesUpdate.setLong(2, productTypeId);
                    orderLinesUpdate.execute();
                }
            }
        } finally {
            productType.close();
            productTypeUpdateMetric.close();
            productTypeUpdatePurchasing.close();
            if (rs != null) {
                rs.close();
            }
        }

        // enable inventory triggers
        if (inventoryTriggersEnabled) {
            // Re-enabling goes through set_config with is_local false, so the value 'f' holds for
            // the rest of the session, not just the current transaction.
            conn.createStatement().execute("SELECT set_config('quasara.disable_inventory_triggers', 'f', 'f')");
        }
    }

    /**
     * Product types that are not deleted, are purchased, are measured in a metric coded 'lit' or
     * 'liter', and have an open bill of materials (to_date NULL) keeping inventory by product
     * type; DISTINCT keeps each type once when it has several such bills.
     */
    private List<Long> getProductTypeIdsToCloneForBillOfMaterial() throws SQLException {
        return getIds("SELECT DISTINCT pt.id " +
                "FROM product_types pt " +
                "JOIN bill_of_materials bom ON bom.parent_product_type_id = pt.id and bom.to_date IS NULL " +
                "WHERE deleted = false " +
                "AND purchasing = true " +
                "AND metric_id IN (SELECT id FROM metrics WHERE code = 'lit' OR code = 'liter') " +
                "AND bom.inventory_keeping_method = 'INVENTORY_BY_PRODUCT_TYPE'");
    }

    /**
     * Finds a metric id by comparing the lower-cased stored code with metricCode, so callers pass
     * lower-case codes; only the first matching row is used. When none exists it either creates
     * the metric or returns null.
     */
    private Long getMetricId(String metricCode, boolean insertIfMissing) throws SQLException {
        PreparedStatement metricSelect = conn.prepareStatement("SELECT id FROM metrics WHERE LOWER(code) = ?");
        metricSelect.setString(1, metricCode);
        ResultSet metricRs = null;
        try {
            metricRs = metricSelect.executeQuery();
            if (metricRs.next()) {
                return metricRs.getLong(1);
            }
        } finally {
            metricSelect.close();
            if (metricRs != null) {
                metricRs.close();
            }
        }

        if (insertIfMissing) {
            return createMetric(metricCode);
        }

        return null;
    }

    /**
     * Inserts a metric whose code, description and name are all metricCode, flagged as both a
     * product and a service metric, and returns the id read back through RETURNING, or null if no
     * row comes back.
     */
    private Long createMetric(String metricCode) throws SQLException {
        PreparedStatement metricInsert = conn.prepareStatement("INSERT INTO metrics(id, guid, version, deleted, code, description, name, " +
                "is_product_metric, is_service_metric) " +
                "VALUES (get_next_id('metrics_seq'), get_next_guid(), 0, false, ?, ?, ?, ?, ?) RETURNING id");
        ResultSet rs = null;
        try {
            metricInsert.setString(1, metricCode);
            metricInsert.setString(2, metricCode);
            metricInsert.setString(3, metricCode);
            metricInsert.setBoolean(4, true);
            metricInsert.setBoolean(5, true);
            rs = metricInsert.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return rs.getLong(1);
        } finally {
            metricInsert.close();
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Runs a query and collects its first column as longs in result order; getLong turns an SQL
     * NULL into 0.
     */
    private List<Long> getIds(String query) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery(query);

        List<Long> ids = new ArrayList<>();
        try {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } finally {
            rs.close();
        }
        return ids;
    }

    /**
     * Like getIds, but keeps the first two columns of each row as a Pair.
     */
    private List<Pair<Long, Long>> getPairs(String query) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery(query);

        List<Pair<Long, Long>> pairs = new ArrayList<>();
        try {
            while (rs.next()) {
                pairs.add(new Pair<>(rs.getLong(1), rs.getLong(2)));
            }
        } finally {
            rs.close();
        }
        return pairs;
    }

    /**
     * Copies one product_types row into a new row with INSERT ... SELECT, replacing only id, guid,
     * version, deleted, name and last_modified_timestamp; every other listed column keeps the
     * source value. Returns the new id, or null when productTypeId matches no row, because the
     * SELECT then yields nothing to insert.
     */
    private Long cloneProductType(Long productTypeId, String productTypeName, Boolean deleted) throws SQLException {
        PreparedStatement insert = conn.prepareStatement("INSERT INTO product_types(id, guid, version, deleted, add_on_name, add_on_weight, " +
                "comment, current, density, description, included_in_inventory_revision, input_tax_type_id, inventory_price_amount, " +
                "inventory_price_currency_code, is_inventory_by_weighing, visible_inposinventory, metric_id, " +
                "name, owner_id, packaging_weight, price_in_points, product_type_group_id, purchaser_award_points, purchasing, " +
                "quantity_decimal, quantity_set_at_sale, representation_allowed, sales_agent_award_points, selling, " +
                "type, purchase_price_amount, purchase_price_currency_code, critical_quantity_amount, " +
                "manufactured, last_modified_by, last_modified_timestamp, " +
                "optimal_quantity_amount, maximum_quantity_amount, " +
                "zz_bool1, zz_bool2, zz_long1, zz_long2, zz_string1, zz_string2)\n" +
                "SELECT get_next_id('product_types_seq'), get_next_guid(), 0, ?, " +
                "add_on_name, add_on_weight, " +
                "comment, current, density, description, included_in_inventory_revision, input_tax_type_id, inventory_price_amount, " +
                "inventory_price_currency_code, is_inventory_by_weighing, visible_inposinventory, metric_id, " +
                "?, owner_id, packaging_weight, price_in_points, product_type_group_id, purchaser_award_points, purchasing, " +
                "quantity_decimal, quantity_set_at_sale, representation_allowed, sales_agent_award_points, selling, " +
                "type, purchase_price_amount, purchase_price_currency_code, critical_quantity_amount, " +
                "manufactured, last_modified_by, ?, " +
                "optimal_quantity_amount, maximum_quantity_amount, " +
                "zz_bool1, zz_bool2, zz_long1, zz_long2, zz_string1, zz_string2 " +
                "FROM product_types WHERE id = ? RETURNING id");
        ResultSet rs = null;
        try {
            insert.setBoolean(1, deleted);
            insert.setString(2, productTypeName);
            // last_modified_timestamp is set to the current time from DateUtils.now(), while
            // last_modified_by is copied from the source row.
            insert.setTimestamp(3, new Timestamp(DateUtils.now().getTime()));
            insert.setLong(4, productTypeId);
            rs = insert.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return rs.getLong(1);
        } finally {
            insert.close();
        }
    }

    /**
     * Creates a bill of materials for productTypeId that keeps inventory by its included types,
     * and adds componentProductTypeId as its single component with quantity 1. billOfMaterialId
     * stays 0 when the insert returns no id, and then no component is added.
     */
    private void createBillOfMaterial(Long productTypeId, Long componentProductTypeId) throws SQLException {
        long billOfMaterialId = 0;
        PreparedStatement insertBillOfMaterial = conn.prepareStatement("INSERT INTO bill_of_materials(id, guid, version, parent_product_type_id, inventory_keeping_method)\n" +
                "VALUES (get_next_id('bill_of_materials_seq'), get_next_guid(), 0, ?, 'INVENTORY_BY_INCLUDED_PRODUCT_TYPES') RETURNING id");
        ResultSet rs = null;
        try {
            insertBillOfMaterial.setLong(1, productTypeId);
            rs = insertBillOfMaterial.executeQuery();
            if (rs.next()) {
                billOfMaterialId = rs.getLong(1);
            }
        } finally {
            insertBillOfMaterial.close();
            if (rs != null) {
                rs.close();
            }
        }

        if (billOfMaterialId != 0) {
            PreparedStatement insertBillOfMaterialComponent = conn.prepareStatement("INSERT INTO bill_of_material_components(bill_of_material_id, product_type_id, quantity)\n" +
                    "VALUES (?, ?, ?)");
            try {
                insertBillOfMaterialComponent.setLong(1, billOfMaterialId);
                insertBillOfMaterialComponent.setLong(2, componentProductTypeId);
                insertBillOfMaterialComponent.setBigDecimal(3, BigDecimal.ONE);
                insertBillOfMaterialComponent.execute();
            } finally {
                insertBillOfMaterialComponent.close();
            }
        }
    }

    /**
     * Same as the four-argument form with the NOT NULL change applied.
     */
    private void handleBoolean(String tableName, String fromColumnName, String toColumnName) throws SQLException {
        handleBoolean(tableName, fromColumnName, toColumnName, true);
    }

    /**
     * Turns a generic boolean column into a named one without losing values: rename, replace NULL
     * with false, optionally enforce NOT NULL, then add a new column under the old generic name.
     * The names are concatenated into the SQL, so they have to be plain identifiers. Example:
     * ('parties', 'zz_bool1', 'foreign_operator') leaves parties with a true-or-false
     * foreign_operator column and an empty zz_bool1.
     */
    private void handleBoolean(String tableName, String fromColumnName, String toColumnName, boolean alterColumnNotNull) throws SQLException {
        renameColumn(tableName, fromColumnName, toColumnName);
        executeUpdate("UPDATE " + tableName + " SET " + toColumnName + " = false WHERE " + toColumnName + " IS NULL");
        if (alterColumnNotNull) {
            alterColumnNotNull(tableName, toColumnName);
        }
        // The re-added column is new and holds none of the values from before.
        addBoolColumn(tableName, fromColumnName);
    }
    
    /**
     * Builds the list of data fixes run at the start of upgradeTo1263; performFixes receives them
     * in exactly this list order, which is not sorted by class name.
     */
    private List<Fix> getAllFixesBeforeUpgrade() {
        List<Fix> fixes = new ArrayList<>();
        
        fixes.add(new FixLb23629());
        fixes.add(new FixLb21741());
        fixes.add(new FixLb21697());
        fixes.add(new FixLb21877());
        fixes.add(new FixLb21885());
        fixes.add(new FixLb21890());
        fixes.add(new FixLb21905());
        fixes.add(new FixLb22061());
        fixes.add(new FixLb22171());
        fixes.add(new FixRevokeOldDbCredentials());
        fixes.add(new FixLb22316());
        fixes.add(new FixLb22721());
        
        fixes.add(new FixLb23670());
        fixes.add(new FixLb23625());
        fixes.add(new FixLb23683());
        fixes.add(new FixLb23698());
        fixes.add(new FixLb24087());
        fixes.add(new FixLb24310());
        
        fixes.add(new FixAp383());
        
        fixes.add(new FixLb24365());
        fixes.add(new FixLb24388());
        fixes.add(new FixLb24385());
        fixes.add(new FixLb24396());
        fixes.add(new FixLb24403());
        fixes.add(new FixLb24402());
        fixes.add(new FixLb24587());
        fixes.add(new FixLb24627());
        fixes.add(new FixLb24616());
        fixes.add(new FixLb24734());
        fixes.add(new FixLb24807());
        fixes.add(new FixLb24880());
        fixes.add(new FixLb24999());
        fixes.add(new FixLb25051());
        fixes.add(new FixLb25090());
        fixes.add(new FixLb25159());
        fixes.add(new FixLb25168());
        fixes.add(new FixLb25222());
        fixes.add(new FixLb25358());
        fixes.add(new FixLb25388());
        fixes.add(new FixLb25402());
        fixes.add(new FixLb25412());
        fixes.add(new FixLb25524());
        fixes.add(new FixLb25642());
        fixes.add(new FixLb25655());
        fixes.add(new FixLb25662());
        fixes.add(new FixLb25678());
        fixes.add(new FixLb25759());
        fixes.add(new FixLb25895());
        fixes.add(new FixLb26023());
        fixes.add(new FixLb26089());
        fixes.add(new FixLb26097());
        fixes.add(new FixLb26197());
        fixes.add(new FixLb26227());
        fixes.add(new FixLb26261());
        fixes.add(new FixLb26359());
        fixes.add(new FixLb26366());
        fixes.add(new FixLb26846());
        fixes.add(new FixLb26906());

        fixes.add(new FixLb27153());
        fixes.add(new FixLb27368());

        fixes.add(new FixLb26998());
        fixes.add(new FixLb27356());
        fixes.add(new FixLb27358());
        fixes.add(new FixLb27427());
        fixes.add(new FixLb27429());
        fixes.add(new FixLb27507());
        fixes.add(new FixLb27533());
        fixes.add(new FixLb27613());
        fixes.add(new FixLb27850());
        fixes.add(new FixLb25105());
        fixes.add(new FixLb28056());
        fixes.add(new FixLb28069());
        fixes.add(new FixLb28096());
        fixes.add(new FixLb28098());
        fixes.add(new FixLb28150());
        fixes.add(new FixLb28321());
        
        return fixes;
    }
}
