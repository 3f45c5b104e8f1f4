/*
 * Sorts the statements of a schema script into types, tables, foreign key constraints, indexes,
 * sequences and everything else, keeping each list in script order. Scripts come from a file or a
 * classpath resource. Several scripts may be appended to one instance, all adding to the same
 * lists. Two kinds of foreign key are rewritten on the way in: those on inventory_events become
 * initially deferred, and custom_properties to order_lines gains on delete cascade. The getters
 * return the live lists.
 */
package si.quasara.tools.hibernate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import si.quasara.common.util.FileUtils;

public class HibernateSqlFile {
   /**
    * Matches four spaces at the start of any line; removing them strips the indent before the
    * script is split on every semicolon. Statements are therefore expected to contain no semicolon
    * of their own.
    */
   public static final Pattern STATEMENTS_PATTERN = Pattern.compile("^    ", Pattern.MULTILINE);
   private List<String> types = new ArrayList<String>();
   private List<Table> tables = new ArrayList<Table>();
   private List<ForeignKeyConstraint> foreignKeyConstraints = new ArrayList<ForeignKeyConstraint>();
   private List<String> indexes = new ArrayList<String>();
   private List<String> sequences = new ArrayList<String>();
   private List<String> others = new ArrayList<String>();

   public void appendSqlElements(String sql) {
	 String[] statements = STATEMENTS_PATTERN.matcher(sql).replaceAll("").split(";");
	 for (String statement : statements) {
		// Classification uses the trimmed lowercase copy, but the lists store the original
		// statement with its case and whitespace.
		String trimmedStatement = statement.trim().toLowerCase();

		if (trimmedStatement.startsWith("create table ")) {
		   tables.add(new Table(statement));
		}
		else if (isForeignKeyConstraint(trimmedStatement)) {
           // constraints on inventory_events are made deferred
           if (trimmedStatement.contains("alter table inventory_events")) {
              // replace is case-sensitive on the original text, so only lowercase "initially
              // immediate" is changed.
              statement = statement.replace("initially immediate", "initially deferred");
           }

   		   // The constructor parses the same text that isForeignKeyConstraint just matched in
   		   // lowercase, so it does not throw here.
   		   ForeignKeyConstraint foreignKeyConstraint = new ForeignKeyConstraint(statement);
           // The contains check stops an already cascading constraint from gaining a second "on
           // delete cascade". The object is rebuilt so that its definition carries the rewritten
           // text.
           if (foreignKeyConstraint.getTableName().equals("custom_properties") && foreignKeyConstraint.getReferencedTableName().equals("order_lines")
                 && !trimmedStatement.contains("on delete cascade deferrable initially immediate")) {
              statement = statement.replace("deferrable initially immediate", "on delete cascade deferrable initially immediate");
              foreignKeyConstraint = new ForeignKeyConstraint(statement);
           }

		   foreignKeyConstraints.add(foreignKeyConstraint);
		}
		else if (trimmedStatement.startsWith("create index ") || trimmedStatement.startsWith("create unique")) {
		   indexes.add(statement);
		}
		else if (trimmedStatement.startsWith("create sequence ")) {
		   sequences.add(statement);
		}
		else if (trimmedStatement.startsWith("create type ")) {
		   types.add(statement);
		}
		else if (trimmedStatement.length() > 0) {
		   others.add(statement);
		}
	 }
   }

   private static boolean isForeignKeyConstraint(String statement) {
	  return ForeignKeyConstraint.isForeignKeyConstraint(statement);
	}

	public List<String> getTypes() {
		return types;
	}

	public List<Table> getTables() {
		return tables;
	}

	public List<ForeignKeyConstraint> getForeignKeyConstraints() {
		return foreignKeyConstraints;
	}

	public List<String> getIndexes() {
		return indexes;
	}

	public List<String> getSequences() {
		return sequences;
	}

	public List<String> getOthers() {
		return others;
	}

	public static HibernateSqlFile readFromResource(String resourcePath) throws IOException {
	   HibernateSqlFile sqlFile = new HibernateSqlFile();
	   sqlFile.appendFromResource(resourcePath);

	   return sqlFile;
	}

	public static HibernateSqlFile readFromFile(String filename) throws IOException {
	   HibernateSqlFile sqlFile = new HibernateSqlFile();
	   sqlFile.appendFromFile(filename);

	   return sqlFile;
	}

	public void appendFromFile(String filename) throws IOException {
	   File file = new File(filename);
	   String sql = FileUtils.readFile(file);
	   appendSqlElements(sql);
	}

	public void appendFromResource(String resourcePath) throws IOException {
	   // A path without a leading slash is resolved relative to this class's package.
	   String sql = FileUtils.getString(HibernateSqlFile.class.getResourceAsStream(resourcePath));
	   appendSqlElements(sql);
	}

	/**
	 * Names are compared exactly, and parsed names are lowercase, so callers must pass lowercase
	 * names.
	 */
	public boolean foreignKeyConstraintExists(String table, String fkName) {
	   for (ForeignKeyConstraint fk : foreignKeyConstraints) {
		 if (fk.getTableName().equals(table) && fk.getName().equals(fkName)) return true;
	   }
	   return false;
	}

	/**
	 * Table names are stored lowercase, so the argument must be lowercase to match.
	 */
	public boolean tableExists(String table) {
	   for (Table t : tables) {
		 if (t.getName().equals(table)) return true;
	   }
	   return false;
	}
}
