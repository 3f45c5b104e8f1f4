/*
 * Maps payment method codes and organization-unit settings to PaymentPlugin instances, so callers
 * can do three things: resolve a plugin for a stored code, list which plugins are switched on or
 * off, and collect related payment methods. Every lookup builds new plugin objects on each call
 * and reads OrganizationUnitSettings.getInstance() at that moment, so results follow the current
 * settings. Code lookups fall back to dummy plugins instead of returning null. The three POS
 * terminal integrations (Bankart, Six, Adyen) are treated as mutually exclusive. Listing the
 * enabled plugins throws a UserException when more than one of them is switched on.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import static si.quasara.blagajna.order.PaymentPluginMethod.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.card.plugin.prepaidcard.PrepaidCardPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.AdyenPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.bankart.BankartPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.EdavkiBonPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto.GoCryptoPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.mbills.MbillsPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.mbills.MbillsQuickPosPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.six.SixPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.valu.ValuPlugin;
import si.quasara.blagajna.common.exception.AdvantikExceptionReportSubmitter;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class PaymentPluginsHelper {

    /**
     * Used only to log unrecognised codes in isPaymentCodePluginEnabled.
     */
    private static final Logger LOG = Logger.getLogger(PaymentPluginsHelper.class);

    /**
     * Answers whether the settings switch on the plugin behind an external code or the prepaid
     * card code. The prepaid case is decided by the type of the active card plugin, not by a
     * settings flag. Transition and status-unknown codes are not matched here, so they take the
     * unknown branch.
     */
    @NotNull
    public static boolean isPaymentCodePluginEnabled(String code) {
        // Empty or null codes return false quietly, without the error report that is sent for
        // unrecognised codes.
        if (StringUtils.isEmptyOrNull(code)) {
            return false;
        }
        if (code.equals(MBILLS_EXTERNAL_PAYMENT_METHOD_CODE.getCode())) {
            return OrganizationUnitSettings.getInstance().isMbillsInUse();
        } else if (code.equals(MBILLS_QUICKPOS_EXTERNAL_PAYMENT_METHOD_CODE.getCode())) {
            return OrganizationUnitSettings.getInstance().isMbillsQuickPaymentsInUse();
        } else if (code.equals(VALU_EXTERNAL_PAYMENT_METHOD_CODE.getCode())) {
            return OrganizationUnitSettings.getInstance().isMonetaInUse();
        } else if (code.equals(BANKART_EXTERNAL_PAYMENT_METHOD_CODE.getCode())) {
            return OrganizationUnitSettings.getInstance().isIntegratedWithBankart();
        } else if (code.equals(SIX_EXTERNAL_PAYMENT_METHOD_CODE.getCode())) {
            return OrganizationUnitSettings.getInstance().isIntegratedWithSix();
        } else if (code.equals(PREPAID_CARD_PAYMENT_METHOD_CODE.getCode())) {
            return CardPluginFactory.getCardPlugin() instanceof PrepaidCardPlugin;
        } else if (code.equals(BON_EXTERNAL_PAYMENT_METHOD_CODE.getCode())) {
            return OrganizationUnitSettings.getInstance().isEdavkiBonInUse();
        } else if (code.equals(ADYEN_EXTERNAL_PAYMENT_METHOD_CODE.getCode())) {
            return OrganizationUnitSettings.getInstance().isIntegratedWithAdyen();
        } else if (code.equals(GO_CRYPTO_EXTERNAL_PAYMENT_METHOD_CODE.getCode())) {
            return OrganizationUnitSettings.getInstance().isGoCryptoInUse();
        } else {
            // Unrecognised codes are reported in the background and logged before false is
            // returned, so callers get a plain answer instead of an exception.
            new AdvantikExceptionReportSubmitter().submitInBackground(
                    new IllegalArgumentException("Not implemented for code " + code), "Neznana kode načina plačila! (" + code + ")", null
            );
            LOG.error("Unknown PaymentPlugin code: " + code);
            return false;
        }
    }

    /**
     * Resolves a plugin for either the external or the transition variant of a code. For example,
     * both MBILLS_EXTERNAL_PAYMENT_METHOD_CODE and MBILLS_TRANSITION_PAYMENT_METHOD_CODE give a
     * new MbillsPlugin. MbillsQuickPos and the prepaid card match only their single code.
     */
    @NotNull
    public static PaymentPlugin getPluginByCode(String code) {
        if (StringUtils.isEmptyOrNull(code)) {
            return new DummyPaymentPlugin();
        } else if (code.equals(MBILLS_EXTERNAL_PAYMENT_METHOD_CODE.getCode()) || code.equals(MBILLS_TRANSITION_PAYMENT_METHOD_CODE.getCode())) {
            return new MbillsPlugin();
        } else if (code.equals(BON_EXTERNAL_PAYMENT_METHOD_CODE.getCode()) || code.equals(BON_TRANSITION_PAYMENT_METHOD_CODE.getCode())) {
            return new EdavkiBonPaymentPlugin();
        } else if (code.equals(MBILLS_QUICKPOS_EXTERNAL_PAYMENT_METHOD_CODE.getCode())) {
            return new MbillsQuickPosPlugin();
        } else if (code.equals(VALU_EXTERNAL_PAYMENT_METHOD_CODE.getCode()) || code.equals(VALU_TRANSITION_PAYMENT_METHOD_CODE.getCode())) {
            return new ValuPlugin();
        } else if (code.equals(BANKART_EXTERNAL_PAYMENT_METHOD_CODE.getCode()) || code.equals(BANKART_TRANSITION_PAYMENT_CODE.getCode())) {
            return new BankartPlugin();
        } else if (code.equals(SIX_EXTERNAL_PAYMENT_METHOD_CODE.getCode()) || code.equals(SIX_TRANSITION_PAYMENT_CODE.getCode())) {
            return new SixPlugin();
        } else if (code.equals(ADYEN_EXTERNAL_PAYMENT_METHOD_CODE.getCode()) || code.equals(ADYEN_TRANSITION_PAYMENT_CODE.getCode())) {
            return new AdyenPlugin();
        } else if (code.equals(PREPAID_CARD_PAYMENT_METHOD_CODE.getCode())) {
            return new PrepaidCardPlugin();
        } else if (code.equals(GO_CRYPTO_EXTERNAL_PAYMENT_METHOD_CODE.getCode()) || code.equals(GO_CRYPTO_TRANSITION_PAYMENT_CODE.getCode())) {
            return new GoCryptoPlugin();
        } else {
            // Unknown codes get a DummyPaymentPlugin, as empty ones do above, so the result is
            // never null.
            return new DummyPaymentPlugin();
        }
    }

    public static Set<PaymentPlugin> getEnabledPlugins() {
        return getPlugins(true);
    }

    public static Set<PaymentPlugin> getDisabledPlugins() {
        return getPlugins(false);
    }

    /**
     * Adds one new plugin for each settings flag whose value equals enabled. Because each of the
     * eight flags is tested exactly once, getEnabledPlugins and getDisabledPlugins split these
     * eight plugin types between them. PrepaidCardPlugin is never included.
     */
    private static Set<PaymentPlugin> getPlugins(boolean enabled) {
        Set<PaymentPlugin> plugins = new HashSet<>();

        if (OrganizationUnitSettings.getInstance().isMbillsInUse() == enabled) {
            plugins.add(new MbillsPlugin());
        }
        if (OrganizationUnitSettings.getInstance().isEdavkiBonInUse() == enabled) {
            plugins.add(new EdavkiBonPaymentPlugin());
        }
        if (OrganizationUnitSettings.getInstance().isMbillsQuickPaymentsInUse() == enabled) {
            plugins.add(new MbillsQuickPosPlugin());
        }
        if (OrganizationUnitSettings.getInstance().isMonetaInUse() == enabled) {
            plugins.add(new ValuPlugin());
        }
        if (OrganizationUnitSettings.getInstance().isGoCryptoInUse() == enabled) {
            plugins.add(new GoCryptoPlugin());
        }
        if (OrganizationUnitSettings.getInstance().isIntegratedWithBankart() == enabled) {
            // The exclusivity check runs only when collecting enabled plugins. With two POS
            // integrations on, it throws at the first one reached (Bankart, or Six if Bankart is
            // off), before anything is returned.
            if (enabled) {
                checkMoreThenOnePosIntegrationEnabled();
            }
            plugins.add(new BankartPlugin());
        }
        if (OrganizationUnitSettings.getInstance().isIntegratedWithSix() == enabled) {
            if (enabled) {
                checkMoreThenOnePosIntegrationEnabled();
            }
            plugins.add(new SixPlugin());
        }
        if (OrganizationUnitSettings.getInstance().isIntegratedWithAdyen() == enabled) {
            if (enabled) {
                checkMoreThenOnePosIntegrationEnabled();
            }
            plugins.add(new AdyenPlugin());
        }
        return plugins;
    }

    /**
     * Fixed list of seven plugins, built regardless of settings. GoCryptoPlugin and
     * PrepaidCardPlugin are not in it, so they never reach the transitional lookups below.
     */
    private static Set<PaymentPlugin> getAllPaymentPlugins() {
        Set<PaymentPlugin> plugins = new HashSet<>();
        plugins.add(new MbillsPlugin());
        plugins.add(new EdavkiBonPaymentPlugin());
        plugins.add(new MbillsQuickPosPlugin());
        plugins.add(new ValuPlugin());
        plugins.add(new BankartPlugin());
        plugins.add(new SixPlugin());
        plugins.add(new AdyenPlugin());
        return plugins;
    }

    /**
     * Keeps only the plugins that implement TransitionalPaymentPlugin, casting them for the
     * tip-support lookup.
     */
    private static Set<TransitionalPaymentPlugin> getAllTransitionalPaymentPlugins() {
        Set<TransitionalPaymentPlugin> plugins = new HashSet<>();
        for (PaymentPlugin paymentPlugin : getAllPaymentPlugins()) {
            if (paymentPlugin instanceof TransitionalPaymentPlugin) {
                plugins.add((TransitionalPaymentPlugin) paymentPlugin);
            }
        }
        return plugins;
    }

    /**
     * Returns the payment method of each transitional plugin that supports tips, whether or not it
     * is enabled in the settings. One Hibernate session is shared by all getPaymentMethod calls
     * and is closed in finally even if one of them throws. List order follows HashSet iteration,
     * so it is not fixed.
     */
    public static List<PaymentMethod> getTransitionalPaymentPluginWithTipSupportPaymentMethods() {
        List<PaymentMethod> paymentMethods = new ArrayList<>();
        Session session = HibernateUtils.createSession();
        try {
            for (TransitionalPaymentPlugin transitionalPaymentPlugin : getAllTransitionalPaymentPlugins()) {
                if (transitionalPaymentPlugin.supportTips()) {
                    paymentMethods.add(transitionalPaymentPlugin.getPaymentMethod(session));
                }
            }
        } finally {
            session.close();
        }

        return paymentMethods;
    }

    /**
     * Applies the check to the current global settings instance.
     */
    private static void checkMoreThenOnePosIntegrationEnabled() {
        checkMoreThenOnePosIntegrationEnabled(OrganizationUnitSettings.getInstance());
    }

    /**
     * Counts how many of the three POS integrations are on. For example, Bankart and Adyen on with
     * Six off gives cnt 2, which throws a UserException; zero or one passes silently. The settings
     * are passed in, so any settings object can be checked, not only the current instance.
     */
    public static void checkMoreThenOnePosIntegrationEnabled(OrganizationUnitSettings settings) {
        int cnt = 0;
        if (settings.isIntegratedWithBankart()) {
            cnt++;
        }
        if (settings.isIntegratedWithSix()) {
            cnt++;
        }
        if (settings.isIntegratedWithAdyen()) {
            cnt++;
        }
        if (cnt > 1) {
            throw new UserException("Istočasno je lahko v uporabi samo ena integracija s POS terminali!");
        }
    }

    /**
     * Trial methods come only from plugins whose flag is off. This path goes through
     * getDisabledPlugins, so the POS exclusivity check never runs here.
     */
    public static List<PaymentMethod> getAllTrialPaymentMethods() {
        List<PaymentMethod> trialMethods = new ArrayList<>();
        for (PaymentPlugin disabledPlugin : getDisabledPlugins()) {
            if (disabledPlugin.hasTrialPaymentMethod()) {
                trialMethods.add(disabledPlugin.getTrialPaymentMethod());
            }
        }
        return trialMethods;
    }

    /**
     * Maps status-unknown codes back to the transitional plugin that handles them. Codes not
     * listed, and empty or null ones, yield a DummyTransitionalPaymentPlugin rather than null.
     */
    public static TransitionalPaymentPlugin getPluginByStatusUnknownCode(String code) {
        if (StringUtils.isEmptyOrNull(code)) {
            return new DummyTransitionalPaymentPlugin();
        }
        if (code.equals(MBILLS_STATUS_UNKNOWN_PAYMENT_CODE.getCode())) {
            return new MbillsPlugin();
        } else if (code.equals(BON_STATUS_UNKNOWN_PAYMENT_CODE.getCode())) {
            return new EdavkiBonPaymentPlugin();
        } else if (code.equals(VALU_STATUS_UNKNOWN_PAYMENT_CODE.getCode())) {
            return new ValuPlugin();
        } else if (code.equals(BANKART_STATUS_UNKNOWN_PAYMENT_CODE.getCode())) {
            return new BankartPlugin();
        } else if (code.equals(SIX_STATUS_UNKNOWN_PAYMENT_CODE.getCode())) {
            return new SixPlugin();
        } else if (code.equals(ADYEN_STATUS_UNKNOWN_PAYMENT_CODE.getCode())) {
            return new AdyenPlugin();
        } else {
            return new DummyTransitionalPaymentPlugin();
        }
    }

    /**
     * Picks the POS terminal plugin from the settings, checking Bankart, then Adyen, then Six. No
     * exclusivity check runs here, so if several are on, the first in that order wins. With none
     * on, a DummyTransitionalPaymentPlugin is returned.
     */
    public static TransitionalPaymentPlugin getPosIntegrationPlugin() {
        if (OrganizationUnitSettings.getInstance().isIntegratedWithBankart()) {
            return new BankartPlugin();
        } else if (OrganizationUnitSettings.getInstance().isIntegratedWithAdyen()) {
            return new AdyenPlugin();
        } else if (OrganizationUnitSettings.getInstance().isIntegratedWithSix()) {
            return new SixPlugin();
        }
        return new DummyTransitionalPaymentPlugin();
    }

}
