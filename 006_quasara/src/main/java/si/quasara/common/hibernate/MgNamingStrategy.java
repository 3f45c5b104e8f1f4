/*
 * Adjusts Hibernate's ImprovedNamingStrategy so that table names are plural and foreign key
 * columns are the singular name plus _id, with a few compound words joined into one.
 */
package si.quasara.common.hibernate;

import org.hibernate.cfg.ImprovedNamingStrategy;

public class MgNamingStrategy extends ImprovedNamingStrategy {

	@Override
	public String classToTableName(String className) {
		// For example, OrderLine becomes order_line from the parent, then order_lines; PriceList
		// becomes price_list, then price_lists, then pricelists.
		return fix(getPluralForm(super.classToTableName(className)));
	}

	private String getPluralForm(String word) {
		if (word.endsWith("children")) {
			return word;
		}
		if (!word.endsWith("s")) {
			word += "s";
		}
		// This runs after the s is added, so category becomes categorys and then categories, and
		// child becomes childs and then children.
		if (word.endsWith("ys")) {
			word = word.substring(0, word.length() - 2) + "ies";
		}
		if (word.endsWith("childs")) {
			word = word.substring(0, word.length() - "childs".length()) + "children";
		}
		return word;
	}

	private String getSingularForm(String word) {
		if (word.endsWith("ies")) {
			return word.substring(0, word.length() - 3) + "y";
		}
		if (word.endsWith("s")) {
			return word.substring(0, word.length() - 1);
		}
		return word;
	}

	@Override
	public String joinKeyColumnName(String joinedColumn, String joinedTable) {
		String joinKeyColumnName = super.joinKeyColumnName(joinedColumn, joinedTable);
		// Without this check, a column named id would come out as id_id.
		if ("id".equals(joinKeyColumnName)) {
			return joinKeyColumnName;
		}
		joinKeyColumnName = fix(joinKeyColumnName);
		return getSingularForm(joinKeyColumnName) + "_id";
	}

	private String fix(String name) {
		return name
				.replaceAll("book_keeping", "bookkeeping")
				.replaceAll("price_list", "pricelist")
				.replaceAll("x_report", "xreport")
				;
	}

	@Override
	public String foreignKeyColumnName(String propertyName, String propertyEntityName, String propertyTableName, String referencedColumnName) {
		String foreignKeyColumnName = super.foreignKeyColumnName(propertyName, propertyEntityName, propertyTableName, referencedColumnName);
		foreignKeyColumnName = fix(foreignKeyColumnName);
		// For example, a parent result of price_lists becomes pricelists, then pricelist, then
		// pricelist_id.
		return getSingularForm(foreignKeyColumnName) + "_id";
	}
}
