/*
 * Lets the user split payment of an invoice or sales order across payment methods. Methods with a
 * fixed value are countable: each row holds a count that taps and up/down gestures change. Methods
 * without a value are exclusive: tapping one marks it ">>" as the method that pays whatever the
 * counted amounts leave over. showFor fills the title, total and list and installs the OK handler.
 * On OK, changePaymentMethods sums the counted amounts, checks them against the order total and,
 * for an invoice, stores the payments on it; for a sales order a receipt is issued first and the
 * payments go to the resulting invoice.
 */
package si.quasara.mobile.orderman.sol.gui;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;
import si.quasara.mobile.orderman.sol.protocol.types.Gesture;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.table.RecordRenderer;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ButtonListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListEventListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Button;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Form;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Label;
import si.quasara.mobile.orderman.sol.toolkit.widgets.ListBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Panel;

public class SelectPaymentMethodForm extends Form {

    private Label label;
    private ListBox<Payment> list;
    private Panel menuPanel;
    private Button totalLabel;
    private Button totalTextBox;
    private Panel actionPanel;
    private Button okButton;
    private Button cancelButton;

    /**
     * The one uncountable row chosen to cover the remainder; null until the user taps such a row,
     * and reset by initListAndShow.
     */
    private Payment selectedPayment;
    /**
     * Null when the form was opened for an invoice, the order's id when opened for a sales order;
     * the order's OK handler reads it.
     */
    private Long orderId;

    @Override
    protected void createFormAndComponents() {
        createFullScreenForm();
        createTitle(label);
        create2ButtonMenuBar(menuPanel, totalLabel, totalTextBox);
        createFullScreenList(list);
        list.setRecordDefinition(RecordDefinition.PAYMENTS);
        create2ButtonActionBar(actionPanel, cancelButton, okButton);
    }

    @Override
    protected void initFormAndComponents() {
        totalLabel.setText(I18n.i18n("OrderLineForm.TotalLabel.Text", "Total:"));
        okButton.setIcon(Icon.OK);
        cancelButton.setIcon(Icon.CANCEL);
        
        list.setRenderer(new RecordRenderer<Payment>() {
            @Override
            public Object[] render(Payment payment) {
                // Countable rows show their count, 0 at first. Uncountable rows show ">>" only for
                // the selected one, compared by identity.
                String left = payment.isCountable() ? String.valueOf(payment.count) : selectedPayment == payment ? ">>" : "";
                return new Object[] { left, payment.method.getName()};
            }
        });
        list.addListener(new ListEventListener<Payment>() {

            @Override
            public void cellClick(CellEvent<Payment> event) {
                Payment payment = event.getRecord();
                if (payment.isCountable()) {
                	payment.increaseCount();
                } else {
                	// The old and new selected rows are both redrawn so the marker moves; tapping
                	// the selected row again keeps it selected.
                	Payment previouslySelectedPayment = selectedPayment;
                	selectedPayment = payment;
                	list.update(previouslySelectedPayment);
                }
                list.update(payment);
            }

            @Override
            public void cellGesture(CellEvent<Payment> event) {
                Payment payment = event.getRecord();
                if (payment.isCountable()) {
                    if (event.getGesture() == Gesture.UP) {
                    	payment.increaseCount();
                    } else if (event.getGesture() == Gesture.DOWN) {
                    	// decreaseCount stops at zero, so a down gesture on a zero row leaves it
                    	// unchanged; gestures on uncountable rows do nothing.
                    	payment.decreaseCount();
                    }
                    list.update(payment);
                }
            }

            @Override
            public void selectionChanged(Payment previousSelectedElement, Payment selectedElement) {}
        });
        cancelButton.addListener(new ButtonListener() {
            @Override
            public void clicked() {
                hide();
            }
        });
    }

    private void changePaymentMethods(Long invoiceId, Long orderId) {
        // the selected (uncountable) method pays the rest of the amount; none selected means the countable ones cover it all
        PaymentMethod freeMethod = selectedPayment == null ? null
                : HibernateUtils.loadInSession(getSession(), selectedPayment.method);
        // Every countable row goes in, including those left at count 0.
        final Map<PaymentMethod, Integer> methodCountMap = new HashMap<PaymentMethod, Integer>();
        Money fixedAmount = new Money(BigDecimal.ZERO);
        for (Payment payment : list.getElements()) {
            if (payment.isCountable()) {
                PaymentMethod paymentMethod = HibernateUtils.loadInSession(getSession(), payment.method);
                methodCountMap.put(paymentMethod, payment.count);
                // Example: a method worth 10 with count 3 adds 30 to fixedAmount.
                fixedAmount = fixedAmount.add(paymentMethod.getValue().multiply(new BigDecimal(payment.count)));
            }
        }

        Invoice invoice = null;
        Order order;
        // With no orderId the order is reached through the invoice; otherwise the sales order is
        // loaded directly and no invoice is involved.
        if (orderId == null) {
            invoice = (Invoice) getSession().get(Invoice.class, invoiceId);
            order = invoice.getOrder();
        } else {
            order = (Order) getSession().get(SalesOrder.class, orderId);
        }
        // Without a remainder method the counted amounts must match the total exactly: a total of
        // 50 needs counts summing to exactly 50.
        if (freeMethod == null && fixedAmount.compareTo(order.getGrossTotalWithBothDiscounts()) != 0) {
            throw new UserException("Izbira načina plačila za preostanek računa je obvezna.");
        }
        // Even with a remainder method the counts may not exceed the total, so 60 counted against
        // 50 is rejected. Both checks run before anything is written.
        if (fixedAmount.greaterThan(order.getGrossTotalWithBothDiscounts())) {
            throw new UserException("Vsota plačil je višja kot znesek računa!");
        }
        // Only the invoice path stores payments. The order path stops after the checks, which is
        // how checkIfPaymentMethodChangePossible validates without changing data.
        if (orderId == null) {
            invoice.setPayments(methodCountMap, freeMethod, getSession());
            Money orderAmount = order.getGrossTotalWithBothDiscounts();
            // The amount message appears only when something was counted. Example: a total of 50
            // with 30 counted and a remainder method shows that method's name with 20.
            if (fixedAmount.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                if (freeMethod == null) {
                    OrdermanSolStateMachine.getInstance().messageBox(
                            I18n.i18n("OrdermanPaymentMethodOrdermanState.ToPay", "To pay"),
                            I18n.i18n("OrdermanPaymentMethodOrdermanState.NothingToPay", "Nothing to pay"));
                } else {
                    OrdermanSolStateMachine.getInstance().messageBox(
                            I18n.i18n("OrdermanPaymentMethodOrdermanState.ToPay", "To pay"),
                            freeMethod.getName() + ": " + orderAmount.subtract(fixedAmount).toLocalizedString());
                }
            }
        }
    }

    public void showFor(final Invoice invoice) {
        orderId = null;
        label.setText(I18n.i18n("OrderListFunctionsOrdermanState.ChooseKindOfPayment", "Choose kind of payment for") + ": " + invoice.getNumber());

        totalTextBox.setText(I18n.i18n(invoice.getGrossTotal()));
        initListAndShow();
        // Replaces any earlier OK handler. The handler hides the form only if changePaymentMethods
        // returns without a UserException.
        setOkButtonListener(new ButtonListener() {
			@Override
			public void clicked() {
				changePaymentMethods(invoice.getId(), null);
				hide();
			}
		});
    }

    private void setOkButtonListener(ButtonListener listener) {
    	// The form is reused across calls, so earlier handlers are removed to keep one OK action
    	// per showing.
    	okButton.removeAllListeners();
    	okButton.addListener(listener);
	}

	private void initListAndShow() {
        list.clear();
        // Fresh Payment objects with zero counts are built each time, so counts from a previous
        // showing never carry over.
        for (PaymentMethod paymentMethod : OrdermanServerIntegration.getAvailablePaymentMethods(getSession())) {
            list.add(new Payment(paymentMethod));
        }
        selectedPayment = null;
        show();
    }

    public void showFor(SalesOrder order) {
    	orderId = order.getId();
    	label.setText(order.getServicePointsAsString());
    	totalTextBox.setText(I18n.i18n(order.getGrossTotalWithBothDiscounts()));
    	setOkButtonListener(new ButtonListener() {
			@Override
			public void clicked() {
				// Returns without doing anything when a receipt can't be printed for this order.
				if (!OrdermanSolStateMachine.getInstance().canPrintReceipt(orderId)) {
					return;
				}
				// Validates the counts against the order before issueReceipt, so a UserException
				// here stops the receipt from being issued.
				checkIfPaymentMethodChangePossible(orderId);
				OrdermanSolStateMachine.getInstance().issueReceipt(orderId, new CallBack<Invoice>() {
					@Override
					public void process(Invoice invoice) {
						// The new invoice's id is passed with a null orderId, so the payments are
						// stored on the receipt's invoice and the to-pay message can appear. The
						// order form is then hidden as well.
						changePaymentMethods(invoice.getId(), null);
						hide();
						getForm(OrderForm.class).hide();
					}
				}, null);
			}
		});
    	
    	initListAndShow();
    }

	public void checkIfPaymentMethodChangePossible(Long orderId) {
		// A null invoice id together with the order id runs only the checks in
		// changePaymentMethods, which throw UserException on a mismatch.
		changePaymentMethods(null, orderId);
	}

	public static class Payment {
	    private int count;
	    private PaymentMethod method;

	    public Payment(PaymentMethod method) {
	        this.method = method;
	    }

	    /**
	     * A method with a value is paid in whole units of that value. One without a value has no
	     * count and can only be chosen as the remainder method.
	     */
	    public boolean isCountable() {
	        return method.getValue() != null;
	    }

	    public void increaseCount() {
	        count++;
	    }

	    public void decreaseCount() {
	        if (count > 0) {
	            count--;
	        }
	    }
	}
}
