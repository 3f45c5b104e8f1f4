/*
 * Writes the payment methods from findAllNonClosable(false) that are available in POS as CSV rows
 * of id, name and value amount.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import org.hibernate.Session;

import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.hibernate.HibernateUtils;

public class WritePaymentMethodsAction extends WriteAction {

	public WritePaymentMethodsAction(CsvWriter csv) {
		super(csv);
	}

	@Override
	public void execute() throws IOException {

		Session session = HibernateUtils.createSession();

		try {

			for (PaymentMethod paymentMethod : PaymentMethodDAO.getInstance(session).findAllNonClosable(false)) {
				// POS availability is checked after the query, so methods that are not available
				// are still loaded but skipped.
				if (paymentMethod.isAvailableInPOS()) {
					csv.write(String.valueOf(paymentMethod.getId()));
					csv.write(paymentMethod.getName());
					// A method without a value gets an empty column through the "" branch of the
					// ternary.
					csv.write(String.valueOf(paymentMethod.getValue() == null ? "" : paymentMethod.getValue().getAmount()));
					csv.endRecord();
				}
			}

		} finally {
			session.close();
		}

	}

}
