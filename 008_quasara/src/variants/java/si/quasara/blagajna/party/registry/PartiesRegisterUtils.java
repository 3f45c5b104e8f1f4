/*
 * Opens JDBC connections to an H2 database of registered parties and runs lookups of parties and
 * their bank accounts against it. A database file name is a fixed prefix plus a number. For the
 * default directory that number is the largest one found among its data.db files, so the newest
 * copy is opened, and only if it already exists. Callers of findParties and findPartyByVat supply
 * and close their own connection, while findBankAccounts opens and closes its own. compact
 * rebuilds a database by dumping it to a script, deleting its files and replaying the script.
 */
package si.quasara.blagajna.party.registry;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.DeleteDbFiles;
import org.h2.tools.RunScript;
import org.h2.tools.Script;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Util class for accessing the parties register database.
 */
public class PartiesRegisterUtils {

	/**
	 * The name builder, the file-name pattern in getEpochVersion and checkIfIndexed all use this
	 * prefix, so they must agree on it.
	 */
	public static final String databaseNamePrefix = "partiesregister";

	/**
	 * Resolved once, when the class loads, from the working directory at that moment.
	 */
	private static String defaultDbDirectory = System.getProperty("user.dir")+ "/" + AdvantikModelConstants.PARTIES_REGISTER_DIR;

	public static Connection connectToDatabase() {
		return connectToDatabase(null);
	}
	
	/**
	 * A null directory opens the newest existing database under the default directory. A given
	 * directory gets a new name derived from the current time: 6,000,000 ms gives 6,000,000 / 100
	 * / 60 = 1000, so later names carry larger numbers for getEpochVersion to rank.
	 */
	public static Connection connectToDatabase(String dbDirectory) {
		String additionalConnectionParamters = "";		
		String databaseName;
		
		if (dbDirectory == null) {
			dbDirectory = defaultDbDirectory;
			databaseName = getDabataseName(dbDirectory);
			// IFEXISTS=TRUE makes H2 refuse to open a database that is not already there, instead
			// of creating an empty one.
			additionalConnectionParamters = ";IFEXISTS=TRUE";
		}else {
			databaseName = databaseNamePrefix + DateUtils.getCalendar().getTimeInMillis() / 100 / 60;
		}
		
		try {
			Connection conn = DriverManager.getConnection("jdbc:h2:"+dbDirectory+"/"+databaseName +additionalConnectionParamters);
		    // Auto-commit is off, so any writes made through the returned connection need an
		    // explicit commit by the caller.
		    conn.setAutoCommit(false);
		    return conn;
		} catch (SQLException e) {
			// Any SQL failure, including a database missing under IFEXISTS, is reported to the
			// user as a translated message rather than as the SQLException.
			throw new UserException(I18n.i18n("PartiesRegisterUtils.CannotAccessDatabase", "Parties register database can not be accessed by appliacation. Please contact support to re-check your installation."));
		}
	}

	public static String getDabataseName(String dbDirectory) {
		return databaseNamePrefix + 
				getEpochVersion(dbDirectory); 
	}
	
	public static Long getEpochVersion() {
		return getEpochVersion(AdvantikModelConstants.PARTIES_REGISTER_DIR.getPath());
	}
	
	/**
	 * Lists names ending in data.db and keeps those that fully match the prefix, digits and
	 * .data.db, returning the largest number. For example, partiesregister17.data.db and
	 * partiesregister205.data.db give 205. Returns null when the directory cannot be listed or
	 * nothing matches.
	 */
	private static Long getEpochVersion(String dbDirectory) {
		File[] dbFiles = new File(dbDirectory).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith("data.db");
            }
        });
		if (dbFiles == null)
			return null;
		String tempFileName;
		Long tempFileEpoch;
		Long epoch = null;
		for (File tempFile : dbFiles) {
			tempFileName = tempFile.getName();
			Pattern patternToMatchEpoch = Pattern.compile("^"+PartiesRegisterUtils.databaseNamePrefix+"(\\d+)\\.data\\.db$");
			Matcher epochMatcher = patternToMatchEpoch.matcher(tempFileName);
			if (epochMatcher.matches()) {
				tempFileEpoch = Long.parseLong(epochMatcher.group(1));
				if (epoch == null)
					epoch = tempFileEpoch;
				else if(tempFileEpoch > epoch)
					epoch = tempFileEpoch;
			} else {
				continue;
			}
		}
		
		return epoch;
	}

	public static Set<PartyRegisterBankAccountData> findBankAccounts(Long partyId) {
		Set<PartyRegisterBankAccountData> dataSet = new HashSet<PartyRegisterBankAccountData>();
		
		// The connection is opened here and closed in finally whether the query succeeds or fails.
		// A failed close is also rethrown as a RuntimeException.
		Connection c = PartiesRegisterUtils.connectToDatabase();
		try {
			Statement stmt = c.createStatement();
			ResultSet rs;
			
			rs = stmt.executeQuery("SELECT bankname, accountnumber, iban, swift FROM bankaccounts WHERE party_id = "+partyId);
			while(rs.next()) {
				dataSet.add(new PartyRegisterBankAccountData(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
			}

		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				c.close();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}		
		
		return dataSet;
		
	}

	/**
	 * True when the newest default database has a companion file named after it with .index.db in
	 * the same directory.
	 */
	public static boolean checkIfIndexed() {
		File indexFile = new File(defaultDbDirectory, getDabataseName(defaultDbDirectory)+".index.db");
		return indexFile.exists();
	}
	
	/**
	 * The order matters. The dump to test.sql in dir must finish before DeleteDbFiles removes the
	 * database files, and RunScript then recreates the database at the same URL from that dump.
	 * The script file remains in dir afterwards.
	 */
	public static void compact(String dir, String dbName, String user, String password) throws SQLException {
	  String url = "jdbc:h2:" + dir + '/' + dbName; 
	  String file = dir + "/test.sql";
	  Script.execute(url, user, password, file);
	  DeleteDbFiles.execute(dir, dbName, true);
	  RunScript.execute(url, user, password, file, null, false);
	}	
	
	public enum SearchCriteria { NAME, VATNUMBER } 
	
	/**
	 * NAME uppercases the term and wraps it in percent signs, so it matches a substring of name or
	 * fullname, and it binds the term to both placeholders. VATNUMBER reduces the value with
	 * StringUtils.extractDigits and tests equality. The statement is closed in finally, but the
	 * connection stays open for the caller.
	 */
	public static List<PartyRegisterData> findParties(SearchCriteria criteria, String searchValue, Connection connection) throws SQLException {
		List<PartyRegisterData> list = new ArrayList<>();
		
		String searchCondition = "";
		if(criteria.equals(SearchCriteria.NAME)) {
			searchCondition = "UPPER(name) LIKE ? OR UPPER(fullname) LIKE ? ";
			searchValue = "%"+searchValue.toUpperCase()+"%";
		}
		if(criteria.equals(SearchCriteria.VATNUMBER)) {
			searchCondition = "vatnumber = ?";
			searchValue = StringUtils.extractDigits(searchValue);
		}
		PreparedStatement statement = connection.prepareStatement("SELECT id, name, addressline, zipcode, city, isvatliable, emso, vatnumber, fullname FROM parties WHERE " + searchCondition);
		try {
		statement.setString(1, searchValue);
		if(criteria.equals(SearchCriteria.NAME))
			statement.setString(2, searchValue);
		ResultSet rs = statement.executeQuery();
		boolean vatLiable;
		while(rs.next()) {
			vatLiable = rs.getBoolean(6);
			list.add(new PartyRegisterData(rs.getLong(1), 
					rs.getString(2),
					rs.getString(3),
					rs.getString(4),
					rs.getString(5),
					vatLiable,
					rs.getString(7),
					vatLiable ? "SI" + rs.getString(8) : rs.getString(8),
					rs.getString(9)));
        }
		} finally {
			statement.close();
		}
		
		return list;
	}
	
	public static PartyRegisterData findPartyByVat(Connection connection, String vatNumber) throws SQLException {
		 // A null VAT number is replaced with a fixed digit string so the query still has a value
		 // to bind. The first row found is returned, or null when there are no rows.
		 List<PartyRegisterData> registerData = findParties(SearchCriteria.VATNUMBER, vatNumber != null ? vatNumber : "99999999", connection);
         if(registerData.size()>0)
             return registerData.get(0);
     
         return null;        
	}
}
