/*
 * Configures the inherited list-index repair for the service_points table, with rows grouped by
 * area_of_service_id and positioned by the idx column. The main method loads application
 * properties, runs the repair without a progress callback and then exits the JVM.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.io.IOException;

import si.quasara.blagajna.common.Application;

public class FixServicePointsIndex extends AbstractListIndexFix{

	@Override
	public String getDescription(){
		return "Popravi vrstni red mest strežbe, kjer so luknje npr po trajnem brisanju";
	}

	@Override
	protected String getTableName(){
		return "service_points";
	}

	@Override
	protected String getParentColumnName(){
		return "area_of_service_id";
	}

	@Override
	protected String getIndexColumnName(){
		return "idx";
	}

	public static void main(String[] args){
		try{
			Application.loadProperties();
			FixServicePointsIndex fixPaymentsIndex = new FixServicePointsIndex();
			fixPaymentsIndex.run(null);
		}catch(IOException e){
			e.printStackTrace();
		}
		// The exit code is 0 even when loading properties fails, because the IOException is only
		// printed.
		System.exit(0);
	}
}
