/*
 * Configures Hibernate's PostgreSQL dialect for this schema. It makes custom and built-in database
 * functions callable from HQL with fixed result types, maps string columns to varchar or text by
 * length, and creates every foreign key as deferrable.
 */
package si.quasara.common.hibernate;

import java.sql.Types;

import org.hibernate.Hibernate;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.dialect.function.StandardSQLFunction;

public class PostgreSQLDialectWithDeferrableConstraints extends PostgreSQLDialect {

	public PostgreSQLDialectWithDeferrableConstraints() {
		super();

		registerFunction("aggr_concat", new StandardSQLFunction("aggr_concat", Hibernate.STRING));
		registerFunction("concat_func", new StandardSQLFunction("concat_func", Hibernate.STRING));
		registerFunction("aggr_concat_distinct", new StandardSQLFunction("aggr_concat_distinct", Hibernate.STRING));
		registerFunction("concat_distinct_func", new StandardSQLFunction("concat_distinct_func", Hibernate.STRING));

		registerFunction("has_valid_invoice", new StandardSQLFunction("has_valid_invoice", Hibernate.BOOLEAN));
		registerFunction("date_trunc", new StandardSQLFunction("date_trunc", Hibernate.TIMESTAMP));
		registerFunction("date_add", new StandardSQLFunction("date_add", Hibernate.TIMESTAMP));
		registerFunction("apply_day_boundary", new StandardSQLFunction("apply_day_boundary", Hibernate.TIMESTAMP));
		// A template puts the HQL arguments in place of ?1, ?2 and so on, in order, so a call
		// supplies as many arguments as the template has.
		registerFunction("calculate_inventory_unit_value", new SQLFunctionTemplate(Hibernate.BIG_DECIMAL, "calculate_inventory_unit_value(?1, ?2, ?3, ?4)"));
		registerFunction("get_inventory_amount", new SQLFunctionTemplate(Hibernate.BIG_DECIMAL, "get_inventory_amount(?1, ?2)"));
		registerFunction("get_inventory_amount", new SQLFunctionTemplate(Hibernate.BIG_DECIMAL, "get_inventory_amount(?1, ?2, ?3)"));

		// translate replaces each of the five listed accented letters with the plain letter at the
		// same position; normalizestring lowercases first as well, for comparisons that ignore
		// accents and case.
		registerFunction("removecarons", new SQLFunctionTemplate(Hibernate.STRING, "translate(?1, 'čćžšđ', 'cczsd')"));
		registerFunction("normalizestring", new SQLFunctionTemplate(Hibernate.STRING, "translate(lower(?1), 'čćžšđ', 'cczsd')"));

		// strings up to 254 characters map to varchar, longer ones to text
		registerColumnType(Types.VARCHAR, 254, "varchar($l)");
		registerHibernateType(Types.VARCHAR, 254, "varchar($l)");
		// Hibernate picks the smallest registered capacity that is not below the column length, so
		// the default string length of 255 maps to text.
		registerColumnType(Types.VARCHAR, 255, "text");
		registerHibernateType(Types.VARCHAR, 255, "text");

	}

	@Override
	@SuppressWarnings("deprecation")
	public String getAddForeignKeyConstraintString(String constraintName, String[] foreignKey, String referencedTable, String[] primaryKey, boolean referencesPrimaryKey) {
		// PostgreSQL still checks deferrable constraints after each statement by default, but a
		// transaction can run SET CONSTRAINTS DEFERRED to postpone the check until commit.
		return super.getAddForeignKeyConstraintString(constraintName, foreignKey, referencedTable, primaryKey, referencesPrimaryKey)
				+ " deferrable initially immediate";
	}

}
