/*
 * Parses one foreign key statement into its table, constraint name, key column and referenced
 * table while keeping the original text. Parsing runs on a lowercased copy, so every parsed name
 * is lowercase. Constraints sort by table and then by key column.
 */
package si.quasara.tools.hibernate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForeignKeyConstraint implements Comparable<ForeignKeyConstraint> {
   String definition;
   String tableName;
   String name;
   String fkFieldName;
   String referencedTableName;

   /**
    * Groups 1 to 4 hold the table, constraint name, key column and referenced table. find() allows
    * text after the referenced table, and the pattern matches only single-column keys.
    */
   static Pattern pattern = Pattern.compile("\\s*alter table (\\w+)\\s*add constraint (\\w+)\\s*foreign key \\((\\w+)\\)\\s*references (\\w+)");

   public ForeignKeyConstraint(String definition) {
	 this.definition = definition;
	 Matcher matcher = pattern.matcher(definition.toLowerCase());
	 if (matcher.find()) {
	    tableName = matcher.group(1).trim();
	    name = matcher.group(2).trim();
	    fkFieldName = matcher.group(3).trim();
	    referencedTableName = matcher.group(4).trim();
	 }
	 else {
	    throw new IllegalArgumentException("Not a foreign key constraint definition: " + definition);
	 }
   }

   /**
    * Equal tables fall back to the key column. For example, (orders, customer_id) sorts before
    * (orders, product_id), and both sort after any (lines, ...).
    */
   public int compareTo(ForeignKeyConstraint o) {
	 if (this.tableName.compareTo(o.tableName) == 0) {
	    return this.fkFieldName.compareTo(o.fkFieldName);
	 }
	 else {
	    return this.tableName.compareTo(o.tableName);
	 }
   }

	public String getDefinition() {
		return definition;
	}

	public String getTableName() {
		return tableName;
	}

	public String getName() {
		return name;
	}

	public String getFkFieldName() {
		return fkFieldName;
	}

	public String getReferencedTableName() {
		return referencedTableName;
	}

	@Override
	public String toString() {
		return definition;
	}

	/**
	 * Unlike the constructor, this does not lowercase its input, so callers pass lowercased text.
	 */
	public static boolean isForeignKeyConstraint(String statement) {
	   return pattern.matcher(statement).find();
	}
}
