/*
 * Renumbers line_number in voided_invoice_order_lines so each invoice's lines run 0, 1, 2 and so
 * on, keeping their current order. It overrides the inherited fixIndexes to walk rows ordered by
 * parent and index through an updatable forward-only cursor, writing only rows whose index
 * differs.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.blagajna.common.Application;

public class FixVoidedInvoiceLinesIndex extends AbstractListIndexFix{

	@Override
	protected void fixIndexes(Connection conn, String childTable, String parentColumn, String indexColumn) throws SQLException{
		PreparedStatement pst = conn.prepareStatement("SELECT " + parentColumn + ", " + indexColumn + " " +
				                                              "FROM public." + childTable + " " +
				                                              "WHERE " + parentColumn + " IS NOT NULL " +
				                                              "ORDER BY " + parentColumn + ", " + indexColumn,
		                                              ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
		try{
			ResultSet rs = pst.executeQuery();
			// -1 is a sentinel that forces the first row to start a new group, assuming no invoice
			// has id -1.
			long parentId = -1;
			int pos = 0;
			while(rs.next()){
				if(rs.getLong(1) != parentId){
					parentId = rs.getLong(1);
					pos = 0;
				}
				// Example: one invoice with indexes 0, 2 and 5 has its second and third rows
				// rewritten to 1 and 2, while the first row isn't touched.
				if(rs.getInt(2) != pos){
					rs.updateInt(2, pos);
					rs.updateRow();
				}
				pos++;
			}
			rs.close();
		}finally{
			pst.close();
		}
	}

	@Override
	public String getDescription(){
		return "Popravi vrstni red vrstic na storniranih računih";
	}

	@Override
	protected String getTableName(){
		return "voided_invoice_order_lines";
	}

	@Override
	protected String getParentColumnName(){
		return "invoice_id";
	}

	@Override
	protected String getIndexColumnName(){
		return "line_number";
	}

	/**
	 * Loads application properties, runs without a progress callback and exits with 0 even after
	 * an IOException.
	 */
	public static void main(String[] args){
		try{
			Application.loadProperties();
			FixVoidedInvoiceLinesIndex fixOrderLinesIndex = new FixVoidedInvoiceLinesIndex();
			fixOrderLinesIndex.run(null);
		}catch(IOException e){
			e.printStackTrace();
		}
		System.exit(0);
	}
}
