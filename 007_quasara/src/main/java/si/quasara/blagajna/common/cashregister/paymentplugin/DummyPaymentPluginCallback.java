/*
 * Callback for payment plugins whose success and error notifications do nothing.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

public class DummyPaymentPluginCallback implements PaymentPluginCallback{

    @Override
    public void onSuccess(){
    }

    @Override
    public void onError(){
    }

}
