/*
 * Maps payment method codes to payment plugins and reports which plugins are switched on. Most
 * checks read flags from the OrganizationUnitSettings singleton, and the prepaid card check asks
 * CardPluginFactory instead. isPaymentCodePluginEnabled answers for one external code.
 * getPluginByCode builds a plugin for an external or transition code. getEnabledPlugins collects
 * one plugin per switched-on setting. Every call creates new plugin objects, and no state is kept
 * between calls.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import static si.quasara.blagajna.order.PaymentPluginMethod.*;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.card.plugin.prepaidcard.PrepaidCardPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.bankart.BankartPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto.GoCryptoPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.mbills.MbillsPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.mbills.MbillsQuickPosPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.paywiser.PaywiserPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.valu.ValuPlugin;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.common.util.StringUtils;

public class PaymentPluginsHelper {

    /**
     * Accepts only the external codes listed below. Transition codes are handled by
     * getPluginByCode but throw here. An empty or null code gives false before any lookup.
     */
    @NotNull
    public static boolean isPaymentCodePluginEnabled(String code) {
        if (StringUtils.isEmptyOrNull(code)) return false;
        if (code.equals(MBILLS_EXTERNAL_PAYMENT_METHOD_CODE.getCode()))
            return OrganizationUnitSettings.getInstance().isMbillsInUse();
        if (code.equals(MBILLS_QUICKPOS_EXTERNAL_PAYMENT_METHOD_CODE.getCode()))
            return OrganizationUnitSettings.getInstance().isMbillsQuickPaymentsInUse();
        if (code.equals(VALU_EXTERNAL_PAYMENT_METHOD_CODE.getCode()))
            return OrganizationUnitSettings.getInstance().isMonetaInUse();
        if (code.equals(BANKART_EXTERNAL_PAYMENT_METHOD_CODE.getCode()))
            return OrganizationUnitSettings.getInstance().isIntegratedWithBankart();
        if (code.equals(PAYWISER_EXTERNAL_PAYMENT_METHOD_CODE.getCode()))
            return OrganizationUnitSettings.getInstance().isPaywiserInUse();
        // Prepaid card has no settings flag: it counts as enabled only when the card plugin
        // factory currently returns a PrepaidCardPlugin.
        if (code.equals(PaymentPluginMethod.PREPAID_CARD_PAYMENT_METHOD_CODE.getCode()))
            return CardPluginFactory.getCardPlugin() instanceof PrepaidCardPlugin;
        if (code.equals(GO_CRYPTO_EXTERNAL_PAYMENT_METHOD_CODE.getCode()))
            return OrganizationUnitSettings.getInstance().isGoCryptoInUse();
        // Any other code, including a transition code such as VALU_TRANSITION_PAYMENT_METHOD_CODE,
        // ends here, so callers must not pass codes this method does not know.
        throw new IllegalArgumentException("Not implemented for code " + code);
    }

    /**
     * An external code and its transition code lead to the same plugin class, so
     * VALU_TRANSITION_PAYMENT_METHOD_CODE still yields a ValuPlugin. Empty, null or unknown codes
     * get a DummyPaymentPlugin, so callers never receive null.
     */
    @NotNull
    public static PaymentPlugin getPluginByCode(String code) {
        if (StringUtils.isEmptyOrNull(code)) {
            return new DummyPaymentPlugin();
        }
        if (code.equals(MBILLS_EXTERNAL_PAYMENT_METHOD_CODE.getCode()) || code.equals(MBILLS_TRANSITION_PAYMENT_METHOD_CODE.getCode())) {
            return new MbillsPlugin();
        }
        if (code.equals(MBILLS_QUICKPOS_EXTERNAL_PAYMENT_METHOD_CODE.getCode())) {
            return new MbillsQuickPosPlugin();
        }
        if (code.equals(VALU_EXTERNAL_PAYMENT_METHOD_CODE.getCode()) || code.equals(VALU_TRANSITION_PAYMENT_METHOD_CODE.getCode())) {
            return new ValuPlugin();
        }
        if (code.equals(PAYWISER_EXTERNAL_PAYMENT_METHOD_CODE.getCode())) {
            return new PaywiserPlugin();
        }
        if (code.equals(BANKART_EXTERNAL_PAYMENT_METHOD_CODE.getCode()) || code.equals(BANKART_TRANSITION_PAYMENT_CODE.getCode())) {
            return new BankartPlugin();
        }
        if (code.equals(PREPAID_CARD_PAYMENT_METHOD_CODE.getCode()))
            return new PrepaidCardPlugin();
        if (code.equals(GO_CRYPTO_EXTERNAL_PAYMENT_METHOD_CODE.getCode()) || code.equals(GO_CRYPTO_TRANSITION_PAYMENT_CODE.getCode()))
            return new GoCryptoPlugin();
        return new DummyPaymentPlugin();
    }

    /**
     * Checks each settings flag in turn and adds a new plugin instance for every flag that is on.
     * No settings flag exists for the prepaid card plugin, so it never appears in this set.
     */
    public static Set<PaymentPlugin> getEnabledPlugins() {
        Set<PaymentPlugin> plugins = new HashSet<>();
        if (OrganizationUnitSettings.getInstance().isMbillsInUse()) {
            plugins.add(new MbillsPlugin());
        }
        if (OrganizationUnitSettings.getInstance().isMbillsQuickPaymentsInUse()) {
            plugins.add(new MbillsQuickPosPlugin());
        }
        if (OrganizationUnitSettings.getInstance().isMonetaInUse()) {
            plugins.add(new ValuPlugin());
        }
        if (OrganizationUnitSettings.getInstance().isPaywiserInUse()) {
            plugins.add(new PaywiserPlugin());
        }
        if (OrganizationUnitSettings.getInstance().isGoCryptoInUse()) {
            plugins.add(new GoCryptoPlugin());
        }
        if (OrganizationUnitSettings.getInstance().isIntegratedWithBankart()) {
            if (!OrganizationUnitSettings.getInstance().isPaywiserInUse()) {
            }
            plugins.add(new BankartPlugin());
        }
        return plugins;
    }

}
