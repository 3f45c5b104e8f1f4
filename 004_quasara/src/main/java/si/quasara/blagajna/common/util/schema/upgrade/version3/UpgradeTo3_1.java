/*
 * Schema changes made through SchemaUpgrade helpers, one upgradeToN method per step, mostly adding
 * columns, tables, sequences, keys and indexes. Several steps rename a spare zz_ column to a real
 * name and then add a new column under the old zz_ name, so the spare column names still exist
 * afterwards. Later steps depend on earlier ones: upgradeTo1256 changes the table created in
 * upgradeTo1253, and upgradeTo1262 changes columns added in upgradeTo1258, upgradeTo1259 and
 * upgradeTo1261.
 */
package si.quasara.blagajna.common.util.schema.upgrade.version3;

import java.io.IOException;
import java.sql.SQLException;

import si.quasara.blagajna.common.util.schema.upgrade.SchemaUpgrade;

public class UpgradeTo3_1 extends SchemaUpgrade {

	public void upgradeTo1251() throws SQLException, IOException {
		renameColumn("invoices", "zz_string1", "protected_tax_reference");
		addTextColumn("invoices", "zz_string1");
		renameColumn("invoices", "zz_string2", "sales_agent_public_name");
		addTextColumn("invoices", "zz_string2");
		renameColumn("workstations", "zz_long1", "protel_mpe");
		addLongColumn("workstations", "zz_long1");
		addForeignKeyColumn("organization_unit_settings", "workstation_for_background_tax_reference_acquirer_id", "FK46D9B27248A27F06", "workstations");
		// Copies the values from the spare zz_long1 column into the new foreign key column added
		// just above, then clears the spare column so it can be used again.
		executeUpdate("update organization_unit_settings set workstation_for_background_tax_reference_acquirer_id = zz_long1");
		executeUpdate("update organization_unit_settings set zz_long1 = null");
		renameColumn("global_settings", "zz_string1", "cert_data");
		addTextColumn("global_settings", "zz_string1");
		renameColumn("orders", "zz_bool1", "already_printed");
		// Nulls are set to false first, because making the column not null would fail while any
		// row still held a null.
		executeUpdate("update orders set already_printed = false where already_printed is null");
		alterColumnNotNull("orders", "already_printed");
		addTextColumn("orders", "zz_bool1");
		addBoolColumn("party_roles", "check_working_hours", false);
		addTextColumn("party_roles", "employment_type");
		addIntColumn("party_roles", "working_hours");
	}

	public void upgradeTo1252() throws SQLException, IOException {
		// The new table has the same spare zz_bool, zz_long and zz_string columns that the renames
		// above reuse on other tables.
		createTable("create table fiscalisation_events (\n" +
			"id int8 not null,\n" +
			"guid int8 not null unique,\n" +
			"version int4 not null,\n" +
			"delayed bool not null,\n" +
			"invoice_id int8 not null,\n" +
			"last_modified_by text,\n" +
			"last_modified_timestamp timestamp,\n" +
			"tax_reference text not null,\n" +
			"timestamp timestamp not null,\n" +
			"zz_bool1 bool,\n" +
			"zz_bool2 bool,\n" +
			"zz_long1 int8,\n" +
			"zz_long2 int8,\n" +
			"zz_string1 text,\n" +
			"zz_string2 text,\n" +
			"primary key (id))");
		createSequence("fiscalisation_events_seq");
		// The constraint and the index come after the table, because both refer to the invoice_id
		// column.
		alterForeignKeyConstraint("fiscalisation_events", "FK2335C90BAEB265D4", "invoice_id", "invoices");
		createIndex("fiscalisation_events", "fiscalisation_events_invoice_id_index", "invoice_id");
	}
	
	public void upgradeTo1253() throws SQLException, IOException {
		createTable("create table manual_database_backup_events (\n" + 
			"id int8 not null,\n" + 
			"guid int8 not null unique,\n" + 
			"version int4 not null,\n" + 
			"last_modified_by text,\n" + 
			"last_modified_timestamp timestamp,\n" + 
			"timestamp timestamp not null,\n" + 
			"zz_bool1 bool,\n" + 
			"zz_bool2 bool,\n" + 
			"zz_long1 int8,\n" + 
			"zz_long2 int8,\n" + 
			"zz_string1 text,\n" + 
			"zz_string2 text,\n" + 
			"primary key (id)\n" +
			")");
		createSequence("manual_database_backup_events_seq");
	}
	
	public void upgradeTo1254() throws SQLException, IOException {
		addIntColumn("global_settings", "database_backup_reminder_days", 10, true);
	}
	
	public void upgradeTo1255() throws SQLException, IOException {
		addTextColumn("organization_unit_settings", "moneta_username");
		addTextColumn("organization_unit_settings", "moneta_password");
	}
	
	public void upgradeTo1256() throws SQLException, IOException {
		addLongColumn("manual_database_backup_events", "user_id");
		alterForeignKeyConstraint("manual_database_backup_events", "FK4F4C930B714DD59", "user_id", "party_roles");
	}
	
	public void upgradeTo1257() throws SQLException, IOException {
		addTextColumn("invoices", "sales_book_invoice_number");
		addTextColumn("invoices", "sales_book_serial_number");
		addTextColumn("invoices", "sales_book_set_number");
	}
	
	public void upgradeTo1258() throws SQLException, IOException {
		// Adding with a default of false fills the existing rows, so the not-null change on the
		// next line has no nulls to reject.
		addBoolColumn("party_roles", "has_moneta", false);
		alterColumnNotNull("party_roles", "has_moneta");
	}
	
	public void upgradeTo1259() throws SQLException, IOException {
		addTextColumn("party_roles", "invoice_comment");
		addBoolColumn("party_roles", "print_invoice_comment", false);
		alterColumnNotNull("party_roles", "print_invoice_comment");
	}
	
	public void upgradeTo1260() throws SQLException, IOException {
		addBoolColumn("invoices", "is_exported_to_accounting", false);
		alterColumnNotNull("invoices", "is_exported_to_accounting");
	}
	
	public void upgradeTo1261() throws SQLException, IOException {
		dropColumn("party_roles", "check_working_hours");
		// Existing rows get "NONE", which lets the not-null change on the next line succeed.
		addTextColumn("party_roles", "employment_validation_type", "NONE");
		alterColumnNotNull("party_roles", "employment_validation_type");
	}
	
	/**
	 * Applies alterColumnIsNull to the three columns that upgradeTo1258, upgradeTo1259 and
	 * upgradeTo1261 made not null.
	 */
	public void upgradeTo1262() throws SQLException, IOException {
		alterColumnIsNull("party_roles", "has_moneta");
		alterColumnIsNull("party_roles", "employment_validation_type");
		alterColumnIsNull("party_roles", "print_invoice_comment");
	}
}
