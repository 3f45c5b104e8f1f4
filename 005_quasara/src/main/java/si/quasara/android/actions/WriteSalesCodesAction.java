/*
 * Writes the sales channels returned by the DAO's findAll(false) as CSV rows of id, name and
 * description. The query runs in a Hibernate session that the finally block closes.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import org.hibernate.Session;

import si.quasara.blagajna.order.dao.SalesChannelDAO;
import si.quasara.blagajna.order.data.SalesChannel;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteSalesCodesAction extends WriteAction {
	
	public WriteSalesCodesAction(CsvWriter csv) {
		super(csv);
	}

	@Override
	public void execute() throws IOException {

		Session session = HibernateUtils.createSession();

		try {

			SalesChannelDAO dao = SalesChannelDAO.getInstance(session);
			for (SalesChannel salesChannel : dao.findAll(false)) {
				csv.write(String.valueOf(salesChannel.getId()));
				csv.write(salesChannel.getName());
				csv.write(salesChannel.getDescription());
				csv.endRecord();
			}

		} finally {
			session.close();
		}

	}

}
