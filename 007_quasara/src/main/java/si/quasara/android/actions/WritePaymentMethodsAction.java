/*
 * Writes one CSV record for each payment method the POS may offer, reading the non-closable
 * methods in a fresh session. A method is dropped when it is neither available in POS nor backed
 * by an enabled payment plugin. The prepaid-card and external quick-POS plugin codes are dropped
 * in every case. The rest are written as id, name, value, sort order and code.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class WritePaymentMethodsAction extends WriteAction {

    public WritePaymentMethodsAction(CsvWriter csv) {
        super(csv);
    }

    @Override
    public void execute() throws IOException {
        Session session = HibernateUtils.createSession();

        try {

            PaymentPluginsHelper.getEnabledPlugins();

            PaymentMethodDAO paymentMethodDAO = PaymentMethodDAO.getInstance(session);
            List<PaymentMethod> nonClosableMethods = paymentMethodDAO.findAllNonClosable(false);

            for (PaymentMethod method : nonClosableMethods) {
                String code = method.getCode();
                // A method passes if it is flagged for POS, or if its code is a plugin code whose
                // plugin is enabled. It is skipped only when both checks fail.
                boolean isPaymentPluginEnabledPaymentMethod = PaymentPluginMethodCodeHelper.getInstance().isPluginCode(code) &&
                        PaymentPluginsHelper.isPaymentCodePluginEnabled(code);

                if (!method.isAvailableInPOS() && !isPaymentPluginEnabledPaymentMethod) {
                    continue;
                }
                
                // A null code becomes "", so equals can be called without a separate null check.
                String nullSafeCode = StringUtils.emptyIfNull(code);
                if(nullSafeCode.equals(PaymentPluginMethod.PREPAID_CARD_PAYMENT_METHOD_CODE.getCode())
                        || nullSafeCode.equals(PaymentPluginMethod.MBILLS_QUICKPOS_EXTERNAL_PAYMENT_METHOD_CODE.getCode())) {
                    continue;
                }

                this.csv.write(String.valueOf(method.getId()));
                this.csv.write(method.getName());
                // A missing value or sort order is written as an empty column, not as the text
                // "null".
                this.csv.write(String.valueOf(method.getValue() != null ? method.getValue().getAmount() : ""));
                this.csv.write(String.valueOf(method.getSortOrder() != null ? method.getSortOrder() : ""));
                this.csv.write(StringUtils.emptyIfNull(method.getCode()));
                this.csv.endRecord();
            }
        } finally {
            session.close();
        }
    }

}
