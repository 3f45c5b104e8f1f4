/*
 * Extends Hibernate's sequence hi/lo generator so that a missing or empty "sequence" parameter
 * defaults to the mapped table name plus "_seq"; table orders, for example, uses orders_seq.
 */
package si.quasara.common.hibernate;

import java.util.Properties;

import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.id.SequenceHiLoGenerator;
import org.hibernate.type.Type;

public class HiLoIdGenerator extends SequenceHiLoGenerator {

	@Override
	public void configure(Type type, Properties params, Dialect d) throws MappingException {
		if(params.getProperty("sequence") == null || params.getProperty("sequence").length() == 0) {
			String tableName = params.getProperty("target_table");
			if(tableName != null) {
				params.setProperty("sequence", tableName + "_seq");
			}
		}
		// The default is written into params before the superclass reads them.
		super.configure(type, params, d);
	}

}
