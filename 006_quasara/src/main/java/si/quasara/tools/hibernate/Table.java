/*
 * Wraps one "create table" statement. The name is the first word after "create table" in a
 * lowercased copy, so it is lowercase, while the definition keeps the original text. Text other
 * than whitespace before "create table" makes the constructor reject the statement.
 */
package si.quasara.tools.hibernate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Table {
   private String definition;
   private String name;

   static Pattern pattern = Pattern.compile("\\s*create table (\\w+)");

   public Table(String definition) {
	 this.definition = definition;
	 Matcher matcher = pattern.matcher(definition.toLowerCase());
	 if (matcher.find()) {
	    name = matcher.group(1).trim();
	    System.out.println("table name = " + name);
	 }
	 else {
	    throw new IllegalArgumentException("Not a table definition: " + definition);
	 }
   }

	public String getDefinition() {
		return definition;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return definition;
	}
}
