/*
 * Enumerates the kinds of payment method, each carrying three fixed flags (editable, pendable,
 * dprRequired) that are set by its constructor arguments. toLocalizedString looks up the key
 * "PaymentMethodType." plus the constant name.
 */
package si.quasara.blagajna.sale.data;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum PaymentMethodType implements Localized {

    /**
     * Arguments are editable, pendable and dprRequired, in that order. For example,
     * ELECTRONIC_PAYMENT is pendable but not editable, and WIRE_TRANSFER needs no DPR.
     */
    CASH(true, false, true),
    CREDIT_CARD(true, false, true),
    WIRE_TRANSFER(true, false, false),
    VOUCHER(true, false, true),
    OTHER(true, false, true),
    ROOM_TRANSFER(false, false, false),
    PREPAID_CARD(false, false, true),
    ELECTRONIC_PAYMENT(false, true, true),
    ELECTRONIC_CREDIT_CARD(false, true, true),
    EXTERNAL_PAYMENT_PROCESSOR(false, false, false);

    private boolean editable;
    private boolean pendable;
    private boolean dprRequired;

    private PaymentMethodType(boolean editable, boolean pendable, boolean dprRequired) {
        this.editable = editable;
        this.pendable = pendable;
        this.dprRequired = dprRequired;
    }

    @Override
    public String toLocalizedString() {
        return I18n.i18n("PaymentMethodType." + name());
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isPendable() {
        return pendable;
    }

    /**
     * Builds a new list in declaration order. With the flags above it holds CASH, CREDIT_CARD,
     * WIRE_TRANSFER, VOUCHER and OTHER.
     */
    public static List<PaymentMethodType> editableValues() {
        List<PaymentMethodType> editableValues = new ArrayList<PaymentMethodType>();
        for (PaymentMethodType paymentMethodType : values()) {
            if (paymentMethodType.isEditable()) {
                editableValues.add(paymentMethodType);
            }
        }
        return editableValues;
    }

    public boolean isDprRequired() {
        return dprRequired;
    }

    /**
     * Payments made with a card, bank or prepaid, rather than with cash, paper or a transfer.
     */
    public boolean isContactless() {
        return this == CREDIT_CARD || this == PREPAID_CARD || this == ELECTRONIC_PAYMENT || this == ELECTRONIC_CREDIT_CARD;
    }

}
