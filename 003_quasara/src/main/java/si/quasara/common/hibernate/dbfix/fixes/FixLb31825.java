/*
 * After a fixed apply date, moves product types from the 9.50 VAT purchasing tax to the 22.00 one
 * when their name matches a downloaded list. onPerformFix first skips if the date has not passed,
 * then builds SweetenedProductMatcher, which fetches and normalises the list. It then loads every
 * candidate id and name into a map, closing the query, and only afterwards issues one UPDATE per
 * matching product.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;
import si.quasara.common.hibernate.dbfix.FixSkippedException;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class FixLb31825 extends AbstractFix {

	/**
	 * onPerformFix compares the current time with this value through isBeforeOrEqual, so a run at
	 * exactly this moment is still skipped.
	 */
	private static final Date APPLY_DATE = DateUtils.createDate(2025, Calendar.JANUARY, 7, 0, 0);
			
	@Override
	public String getUniqueCode() {
		return "LB-31825";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		if(DateUtils.isBeforeOrEqual(new Date(), APPLY_DATE)) {
			// do datuma uveljavitve fix preskocimo
			throw new FixSkippedException();
		}
		
		// Built before any query, so a failed download throws FixSkippedException before the
		// connection is used.
		SweetenedProductMatcher matcher = new SweetenedProductMatcher();
		Map<Long, String> candidatesNamesById = new HashMap<>();
		
		Statement stmt = conn.createStatement();
		// Candidates are product types whose input tax is the non-deleted 9.50 VAT purchasing tax;
		// WHERE 1 = 1 only lets each condition start with AND.
		ResultSet rs = stmt.executeQuery("SELECT pt.id, pt.name FROM product_types pt "
				+ "JOIN tax_types tt ON pt.input_tax_type_id = tt.id "
				+ "WHERE 1 = 1 "
				+ "AND tt.deleted = false "
				+ "AND tt.percentage = 9.50 "
				+ "AND tt.purchasing_tax = true "
				+ "AND tt.tax_type_group = 'VAT'");
		// The nested finally blocks close the result set first and still close the statement if
		// closing the result set throws.
		try {
			while(rs.next()) {
				candidatesNamesById.put(rs.getLong(1), rs.getString(2));
			}
		} finally {
			try {
				rs.close();
			} finally {
				stmt.close();
			}
		}
		
		// Picks one non-deleted 22.00 VAT purchasing tax; if none exists, the subquery yields NULL
		// and the UPDATE writes NULL into input_tax_type_id.
		String hiVatTaxTypeSubQuery = "SELECT tt.id FROM tax_types tt WHERE tt.deleted = false AND tt.purchasing_tax = true AND tt.percentage = 22.00 AND tt.tax_type_group = 'VAT' LIMIT 1";
		
		for (Entry<Long, String> entry : candidatesNamesById.entrySet()) {
			if(matcher.matches(entry.getValue())) {
				// The product id comes from the map key, and last_modified_timestamp is written as
				// a fixed literal rather than the current time.
				HibernateUtils.executeUpdate(conn, "UPDATE product_types SET input_tax_type_id = (" + hiVatTaxTypeSubQuery + ") , "
						+ "last_modified_by = 'SYSTEM', "
						+ "last_modified_timestamp = '2025-01-07 00:00' "
						+ "WHERE id = " + entry.getKey());		
			}
		}	    
	}

	/**
	 * Holds the downloaded names, stripped with removeCarons and lower-cased, and compares product
	 * names normalised the same way.
	 */
	private class SweetenedProductMatcher {

	    private Set<String> names = new HashSet<>();

	    /**
	     * A non-200 status raises IOException inside the try, and that exception or any other,
	     * including network errors, ends as FixSkippedException thrown out of the constructor.
	     */
	    public SweetenedProductMatcher() throws IOException {
	        String fileUrl = "https://files.vendor.example/sladke_pijace.txt";
	        
	        try {
	            HttpGet request = new HttpGet(fileUrl);
	            try (DefaultHttpClient client = new DefaultHttpClient()) {
	                CloseableHttpResponse httpResponse = client.execute(request);

	                int statusCode = httpResponse.getStatusLine().getStatusCode();
	                if (statusCode == HttpStatus.SC_OK) {
	                    InputStream inputStream = httpResponse.getEntity().getContent();
	                    // Lines are added untrimmed: trim is used only for the blank check, so
	                    // leading or trailing spaces stay part of a stored name.
	                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
	                        String line;
	                        while ((line = reader.readLine()) != null) {                        	
	                            if (line.trim().isEmpty()) {
	                                continue;
	                            }
	                            names.add(StringUtils.removeCarons(line).toLowerCase());
	                        }
	                    }
	                } else {
	                    throw new IOException("Error downloading file with sweetened products.");
	                }
	            }
	        } catch (Exception e) {
				throw new FixSkippedException();
			}
	    }

	    public boolean matches(String productName) {
	    	String lowerCaseProductName = StringUtils.removeCarons(productName).toLowerCase();
	    	
	        // An exact hit returns without scanning the set; the substring check below would
	        // accept it as well.
	        if (names.contains(lowerCaseProductName)) {
	            return true;
	        }
	        // Substring match: a listed name "cola" matches "coca cola 0.5l". Blank lines are
	        // not added to the list.
	        return names.stream().anyMatch(lowerCaseProductName::contains);
	    }
	}
	
}
