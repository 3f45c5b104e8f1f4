/*
 * Renames database sequences so each name that starts with a document numbering prefix gets the
 * database id suffix inserted after that prefix, keeping the current counter value. run reads the
 * suffix and all prefixes, then finds matching sequences through pg_class. For each match it calls
 * renameSequence, which drops the sequence and recreates it under the new name. Any SQLException
 * is rethrown unchecked.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Popravek po upgradeTo258.
 * Ta skripta preimenuje sekvence, ki jih ni preimenoval upgradeTo258, ker ni bilo zapisov v tabeli document_numberings
 * 
 */
public class RenameSequences extends AbstractDbFix {

	@Override
	public void run(ProgressCallBack progressCallBack) {
		try {
			Session session = HibernateUtils.createSession();
			try {
				Connection conn = session.connection();
				
				// Pridobi ID suffix
				ResultSet resultSet = conn.createStatement().executeQuery("SELECT id_suffix FROM db_info WHERE id = 1");
				// With no db_info row of id 1 the suffix falls back to 0, so names get "_0"
				// inserted.
				int idSuffix = resultSet.next() ? resultSet.getInt(1) : 0;
				
				// Preimenuj vse sekvence
				resultSet = conn.createStatement().executeQuery("SELECT sequence_name_prefix FROM document_numberings");
				// All prefixes are collected before renaming so the longer-prefix check can
				// compare each sequence against every one of them.
				List<String> prefixes = new ArrayList<String>();
				while (resultSet.next()) {
					prefixes.add(resultSet.getString(1));
				}
				for (String seqPrefix : prefixes) {
					for (String sequence : findSequences(conn, seqPrefix + "%")) {
						// Sequences of a longer prefix that starts with this one are renamed under that prefix.
						if (belongsToLongerPrefix(prefixes, seqPrefix, sequence)) continue;
						// String.replace substitutes every occurrence of the prefix. For example,
						// prefix "inv" with suffix 3 turns "inv_seq" into "inv_3_seq".
						String newSequenceName = sequence.replace(seqPrefix, seqPrefix + "_" + idSuffix);
						System.out.println("Sequence " + sequence + " renamed to " + newSequenceName);
						renameSequence(conn, sequence, newSequenceName);
					}
				}
			} finally {
				session.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	protected void renameSequence(Connection conn, String oldSequenceName, String newSequenceName) throws SQLException {
		// The last value is read before the drop, since it is gone afterwards. An existing
		// sequence with the target name is dropped so CREATE does not fail, and setval then
		// restores the counter on the new sequence.
		long number = getLastSequenceValue(conn, oldSequenceName);
		dropSequence(conn, oldSequenceName);
		if (sequenceExists(conn, newSequenceName)) dropSequence(conn, newSequenceName);
		createSequence(conn, newSequenceName);
		setSequenceNumber(conn, newSequenceName, number);
	}
	
	protected boolean sequenceExists(Connection conn, String sequenceName) throws SQLException {
		Statement stat = conn.createStatement();
		try {
			ResultSet rs = stat.executeQuery("select 1 from pg_class where relname = '" + sequenceName + "' and relkind = 'S'");
			return rs.next();
		} finally {
			stat.close();
		}
	}

	protected long getLastSequenceValue(Connection conn, String sequenceName) throws SQLException {
		Statement stat = conn.createStatement();
		try {
			ResultSet rset = stat.executeQuery("SELECT last_value FROM " + sequenceName + ";");
			rset.next();
			return rset.getLong(1);
		} finally {
			stat.close();
		}
	}

	protected void dropSequence(Connection conn, String sequenceName) throws SQLException {
		HibernateUtils.executeUpdate(conn, "DROP SEQUENCE " + sequenceName);
	}

	protected void createSequence(Connection conn, String sequenceName) throws SQLException {
		HibernateUtils.executeUpdate(conn, "CREATE SEQUENCE " + sequenceName + ";");
	}

	protected void setSequenceNumber(Connection conn, String sequenceName, long number) throws SQLException {
		HibernateUtils.executeUpdate(conn,
				"SELECT setval('" + sequenceName + "', " + number + ");");
	}

	/**
	 * Example: with prefixes "doc" and "doc_in", sequence "doc_in_1" found under "doc" returns
	 * true and is left for "doc_in". Null entries in the list are ignored.
	 */
	private boolean belongsToLongerPrefix(List<String> prefixes, String seqPrefix, String sequence) {
		for (String prefix : prefixes) {
			if (prefix != null && prefix.length() > seqPrefix.length() && prefix.startsWith(seqPrefix) && sequence.startsWith(prefix))
				return true;
		}
		return false;
	}
	
	protected List<String> findSequences(Connection conn, String searchString) throws SQLException {
		Statement stat = conn.createStatement();
		try {
			ArrayList<String> list = new ArrayList<String>();
			// relkind 'S' limits matches to sequences. The argument is used as a LIKE pattern,
			// with the caller appending "%".
			ResultSet rs = stat.executeQuery("select relname from pg_class where relname LIKE '" + searchString + "' and relkind = 'S'");
			while (rs.next())
				list.add(rs.getString(1));

			return list;
		} finally {
			stat.close();
		}
	}

	@Override
	public String getDescription() {
		return "Preimenuje sekvence, ki jih ni preimenoval upgradeTo258, ker ni bilo zapisov v tabeli document_numberings";
	}
}
