/*
 * Binds ElectronicPaymentSlip as the class that JsonUserType handles, supplying it through
 * getClazz.
 */
package si.quasara.blagajna.common.data;

import si.quasara.blagajna.order.data.ElectronicPaymentSlip;

public class ElectronicPaymentSlipUserType extends JsonUserType<ElectronicPaymentSlip> {

    @Override
    protected Class<ElectronicPaymentSlip> getClazz() {
        return ElectronicPaymentSlip.class;
    }
}
