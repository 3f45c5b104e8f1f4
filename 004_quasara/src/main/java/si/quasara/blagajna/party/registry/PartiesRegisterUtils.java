/*
 * Access to the local H2 database holding the parties register. Databases are files named with a
 * fixed prefix and a number. Connecting without a directory opens the existing database with the
 * highest number in the default directory; connecting with a directory names a new database from
 * the current time. The query helpers take or open a connection, look parties up by name, VAT
 * number or party id, and map rows to PartyRegisterData or PartyRegisterBankAccountData.
 * Connections are returned with auto-commit off.
 */
package si.quasara.blagajna.party.registry;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

public class PartiesRegisterUtils {

	public static final String databaseNamePrefix = "partiesregister";
	/**
	 * Resolved once, when the class loads, from the working directory of that moment.
	 */
	private static String defaultDbDirectory = System.getProperty("user.dir") + "/" + AdvantikModelConstants.PARTIES_REGISTER_DIR; 
    
    public static Connection connectToDatabase() {
    	return connectToDatabase(null);
    }
    
    /**
     * With a null directory the register must already exist: IFEXISTS=TRUE makes H2 fail instead
     * of creating an empty database, and that failure surfaces as a UserException. With a
     * directory, the name is the prefix plus the current time in milliseconds divided by 100 and
     * then by 60; for example, 6000000 ms gives 1000.
     */
    public static Connection connectToDatabase(String dbDirectory) {
    
    	String databaseName;
    	String additionalConnectionParamters = "";
    	
    	if (dbDirectory == null) {
    		dbDirectory = defaultDbDirectory;
    		// Find latest epoch time
			databaseName = getDabataseName(dbDirectory);
			additionalConnectionParamters = ";IFEXISTS=TRUE";
    	} else {    		
    		databaseName = databaseNamePrefix + DateUtils.getCalendar().getTimeInMillis() / 100 / 60;
    	}
    	
        try {

            Connection conn = DriverManager.getConnection("jdbc:h2:" + 
            	dbDirectory + "/" + databaseName + additionalConnectionParamters);
         
            // With auto-commit off, a caller that writes must commit itself; the caller also owns
            // closing the connection.
            conn.setAutoCommit(false);
            
            return conn;
         
        } catch (SQLException e) {
            // The SQL error is replaced by a localized message for the user; the SQLException is
            // not attached.
            throw new UserException(I18n.i18n("PartiesRegisterUtils.CannotAccessDatabase", "Parties register database can not be accessed by appliacation. Please contact support to re-check your installation."));
        }

    }

	/**
	 * When no matching file is found the version is null, and string concatenation then yields the
	 * prefix followed by "null".
	 */
	public static String getDabataseName(String dbDirectory) {
		return databaseNamePrefix + getEpochVersion(dbDirectory);
	}

    public static Long getEpochVersion() {
    	return getEpochVersion(AdvantikModelConstants.PARTIES_REGISTER_DIR.getPath());
    }

	/**
	 * Returns null when the directory cannot be listed or holds no matching file. Only names that
	 * are exactly the prefix, digits and ".h2.db" (the file H2 writes for a database) count.
	 */
	private static Long getEpochVersion(String dbDirectory) {
		
		// The filter only narrows the list to H2 data files; the prefix and the number are checked
		// by the pattern below.
		File[] dbFiles = new File(dbDirectory).listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".h2.db");
			}
			
		});
		
		// listFiles returns null when the directory does not exist or cannot be read.
		if (dbFiles == null) {
			return null;
		}
		
		Long epoch = null;
		
		for (File dbFile : dbFiles) {
			
			String tempFileName = dbFile.getName();

			Pattern patternToMatchEpoch = Pattern.compile("^" + databaseNamePrefix + "(\\d+)" + "\\.h2\\.db$");
		    Matcher epochMatcher = patternToMatchEpoch.matcher(tempFileName);
		    
			if (epochMatcher.matches()) {
				
				Long tempFileEpoch = Long.parseLong(epochMatcher.group(1));
				
				// Keeps the largest number: files partiesregister100.h2.db and
				// partiesregister250.h2.db give 250. A number too large for a long makes parseLong
				// throw.
				if (epoch == null || tempFileEpoch > epoch) {
					epoch = tempFileEpoch;
				}
			}
			
		}
		return epoch;
	}

	/**
	 * Opens its own connection to the default register and closes it in finally, so the register
	 * must already exist. Each row maps in column order to bank name, account number, IBAN and
	 * SWIFT. PartyRegisterBankAccountData defines no equality of its own, so every row stays a
	 * separate set element.
	 */
	public static Set<PartyRegisterBankAccountData> findBankAccounts(Long partyId) {
		
		Set<PartyRegisterBankAccountData> dataSet = new HashSet<PartyRegisterBankAccountData>();
		
		Connection connection = connectToDatabase();
		
		try {
			ResultSet rs = connection.createStatement().executeQuery(
					"SELECT bankname, accountnumber, iban, swift FROM bankaccounts" +
					" WHERE party_id = " + partyId);
			
			while (rs.next()) {
				dataSet.add(new PartyRegisterBankAccountData(rs.getString(1),
						rs.getString(2),
						rs.getString(3),
						rs.getString(4)	));
			}
			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				connection.close();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		
		return dataSet;
		
	}

	/**
	 * True when a file named after the current database with the suffix ".index.db" exists in the
	 * default directory.
	 */
	public static boolean checkIfIndexed() {

		File indexFile = new File(defaultDbDirectory, getDabataseName(defaultDbDirectory) + ".index.db");

		return indexFile.exists();
	}
    	
	/**
	 * Chooses the column that findParties filters on.
	 */
	public enum SearchCriteria {
		NAME,
		VATNUMBER;
	}

	/**
	 * Dumps the database to test.sql in the same directory, deletes the database files, then
	 * rebuilds the database from that script. The order matters: the dump must exist before the
	 * deletion, and the old files must be gone before the rebuild. Any SQLException from these
	 * steps propagates to the caller.
	 */
	public static void compact(String dir, String dbName, String user, String password) throws SQLException {
	    String url = "jdbc:h2:" + dir + "/" + dbName;
	    String file = dir + "/test.sql";
	    Script.execute(url, user, password, file);
	    DeleteDbFiles.execute(dir, dbName, true);
	    RunScript.execute(url, user, password, file, null, false);
	}	
	
	/**
	 * The caller supplies the connection and keeps ownership of it; only the prepared statement is
	 * closed here. NAME matches case-insensitively anywhere in the name, so "abc" becomes the
	 * parameter "%ABC%". VATNUMBER matches the stored number exactly, after the input has gone
	 * through StringUtils.extractDigits.
	 */
	public static List<PartyRegisterData> findParties(SearchCriteria criteria, String searchValue, 
			Connection connection) throws SQLException {

		List<PartyRegisterData> list = new ArrayList<PartyRegisterData>();

		String searchCondition = "";
		
		if (criteria.equals(SearchCriteria.NAME)) {
			searchCondition = "UPPER(name) LIKE ?";
			searchValue = "%" + searchValue.toUpperCase() + "%";
		} 

		if (criteria.equals(SearchCriteria.VATNUMBER)) {
			searchCondition = "vatnumber = ?";
			searchValue = StringUtils.extractDigits(searchValue);
		} 
		
		// The condition text is one of the two fixed strings chosen above, and the search value is
		// bound as the single parameter.
		PreparedStatement statement = connection.prepareStatement("SELECT id," +
				" name, addressline, zipcode, city, isvatliable, emso, vatnumber, fullname" +
				" FROM parties WHERE " + searchCondition);
		
		try {
		statement.setString(1, searchValue);

		ResultSet rs = statement.executeQuery();
		
		while (rs.next()) {
			
			boolean vatLiable = rs.getBoolean(6);

			// VAT-liable rows get an "SI" prefix on the number, so 12345678 is returned as
			// SI12345678; other rows keep the stored value.
			list.add(new PartyRegisterData(rs.getLong(1), rs.getString(2), 
					rs.getString(3), rs.getString(4), rs.getString(5), vatLiable, 
					rs.getString(7), vatLiable ? "SI" + rs.getString(8) : rs.getString(8),
					rs.getString(9)));

		}
		} finally {
			statement.close();
		}

		return list;
	}

	/**
	 * A null VAT number is replaced by a fixed digit string before the search. The method returns
	 * the first row found, or null when nothing matches; the query has no ORDER BY, so with
	 * several matches the database decides which row comes first.
	 */
	public static PartyRegisterData findPartyByVat(Connection connection, String vatNumber) throws SQLException {
		List<PartyRegisterData>  registerData = findParties(
				SearchCriteria.VATNUMBER, vatNumber != null ? vatNumber : "99999999", connection);

		if (registerData.size() > 0) {
			return registerData.get(0);
		}

		return null;
	}
	
}
