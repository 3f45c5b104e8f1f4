/*
 * Handles Komunika vouchers at the register. Each voucher sale line gets one scanned serial,
 * stored as JSON in its comment. A voucher return line collects several serials, which are handed
 * over together. Candidate numbers are padded, then checked for length, digits and an EAN-13 style
 * check digit. They are rejected if already entered in this order or found among the comments of
 * this product sold in the last twelve months. Two static sets carry this state across calls and
 * plugin instances. Saving an order requires every voucher line to have quantity one.
 */
package si.quasara.blagajna.common.cashregister.vouchers.komunika;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.vouchers.OnCodeEnteredCallback;
import si.quasara.blagajna.common.cashregister.vouchers.OnCodeEnteredSuccessfullyCallback;
import si.quasara.blagajna.common.cashregister.vouchers.VoucherPlugin;
import si.quasara.blagajna.common.gui.EnterBarcodeForm;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.InputDialogAnswer;
import si.quasara.common.gui.NumberInputDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class KomunikaVoucherPlugin implements VoucherPlugin {

	/**
	 * Full voucher number length; entries from MIN_VOUCHER_NUMBER_LENGTH up to 12 characters are
	 * left-padded with zeros to reach it.
	 */
	private static final int VOUCHER_NUMBER_LENGTH = 13;
	private static final int MIN_VOUCHER_NUMBER_LENGTH = 10;
	/**
	 * Serials entered in the current order, shared by all instances because it is static. It is
	 * cleared on the first sale or return line and pruned when a voucher line is removed.
	 */
	private static final Set<String> orderSerialNumbers = new HashSet<String>();
	/**
	 * JSON comments of voucher lines already sold, as loaded by initSerialNumbers. It is null
	 * until the first sale line is handled, and returns do not reload it.
	 */
	private static Set<String> soldSerialNumbers;

	/**
	 * Only the sale voucher product opens the entry dialogs; any other product gets its existing
	 * comment back through the callback unchanged.
	 */
	@Override public void onProductSale(final OrderLine orderLine, JComponent parent, final OnCodeEnteredSuccessfullyCallback callback, boolean isFirstLine) {

        if (KomunikaVoucherProductResolver.getInstance().isSaleVoucherProduct(orderLine.getProductType())) {

            // The first line of an order resets the entered serials and reloads the sold ones for
            // this product type.
            if (isFirstLine) {
                initSerialNumbers(orderLine.getProductType());
            }

			handleLine(orderLine, parent, callback);
		}
		else {
			callback.onEntered(orderLine.getComment());
		}
	}

	/**
	 * Drops the line's serial from the entered set so it can be scanned again. The comment must
	 * parse as KomunikaVoucher JSON, or fromJson throws a UserException.
	 */
	@Override public void onProductRemove(OrderLine orderLine, JComponent parent) {
		if (isVoucher(orderLine.getProductType())) {
            orderSerialNumbers.remove(KomunikaVoucher.fromJson(orderLine.getComment()).getSerialNumber());
		}
	}

	@Override public void onSalesOrderSaved(SalesOrder order) {
		validate(order.getOrderLines());
	}

	/**
	 * Uses compareTo, so a quantity of 1.00 passes while 2 or 0.5 throws. Lines of other products
	 * are ignored.
	 */
	private void validate(OrderLineList orderLines) {
        KomunikaVoucherProductResolver resolver = KomunikaVoucherProductResolver.getInstance();

		for (OrderLine orderLine : orderLines) {
			ProductType productType = orderLine.getProductType();
            if (resolver.isSaleVoucherProduct(productType) || resolver.isReturnVoucherProduct(productType)) {
                if (orderLine.getQuantity().getAmount().compareTo(BigDecimal.ONE) != 0) {
                    throw new ValidationException(I18n.i18n("KomunikaVoucherPlugin.QuantityNotOne", "Voucher order line quantity must be one."));
                }
			}
		}
	}

	/**
	 * Asks how many vouchers to scan, then opens the barcode dialog for that many entries. Each
	 * accepted code is sent to the callback as JSON and recorded in the entered set.
	 */
	private void handleLine(final OrderLine orderLine, JComponent parent, final OnCodeEnteredSuccessfullyCallback callback) {
		InputDialogAnswer<BigDecimal> answer = NumberInputDialog.showDecimalInputDialog(
			parent,
			I18n.i18n("KomunikaVoucherPlugin.QuantityTitle", "Input quantity"),
			BigDecimal.ONE,
			5);

		// intValue truncates, so 2.7 scans two vouchers. 0.5 becomes 0, which, like a cancelled
		// dialog, ends without calling the callback.
		if (answer == null || answer.getValue() == null || answer.getValue().intValue() <= 0) {
			return;
		}

		showEnterSerialNumberDialog(parent,
			new EnterBarcodeForm.BarcodeEntryCallback() {
				@Override public void barCodeEntered(String value) {
					callback.onEntered(KomunikaVoucher.toJson(value));
					orderSerialNumbers.add(value);
				}

				@Override public void inputEnded() {
				}
			},
			new VoucherInputValidator(),
			answer.getValue().intValue()
		);
	}

	/**
	 * Checks run in order: length, digits only, then check digit. The digit check must come first
	 * because isChecksumValid subtracts '0' from every character.
	 */
	private void validateCode(String code) {
		if (code.length() != VOUCHER_NUMBER_LENGTH) {
			throw new ValidationException(
				I18n.i18n("KomunikaVoucherPlugin.Number.InvalidLength", "Voucher number should be {0} digits", VOUCHER_NUMBER_LENGTH)
			);
		}
		if (StringUtils.extractDigits(code).length() != code.length()) {
			throw new ValidationException(
				I18n.i18n("KomunikaVoucherPlugin.Number.InvalidCharacter", "Voucher number can only contain digits")
			);
		}
		if (!isChecksumValid(code)) {
            throw new ValidationException(
				I18n.i18n("KomunikaVoucherPlugin.Number.InvalidChecksum", "Voucher number is invalid. Please check again.")
			);
		}
	}

	// EAN-13 style check digit: alternating weights 1 and 3 over the first twelve digits
	private boolean isChecksumValid(String code) {
		// Worked example for 1234567890128: odd positions give 1+3+5+7+9+1 = 26 and even positions
		// give (2+4+6+8+0+2)×3 = 66. The sum is 92, the next multiple of ten is 100, so the last
		// digit must be 8.
		final int one = 1;
		final int ten = 10;
		int sum = 0;

		for (int i = one; i < VOUCHER_NUMBER_LENGTH; i++) {
			int digit = code.charAt(i - 1) - '0';
			if (i % 2 == 0) {
				sum += digit * 3;
			}
			else {
				sum += digit;
			}
		}

		// Rounds sum up to a multiple of ten; a sum already divisible, such as 90, gives check
		// digit 0.
		int nearest = sum % ten == 0 ? sum : (sum / ten + one) * ten;
		int expectedChecksumDigit = nearest - sum;
		int actualChecksumDigit = code.charAt(VOUCHER_NUMBER_LENGTH - one) - '0';

		return actualChecksumDigit == expectedChecksumDigit;
	}

	private void showEnterSerialNumberDialog(JComponent parent, EnterBarcodeForm.BarcodeEntryCallback callback, EnterBarcodeForm.BarcodeEntryValidator validator, int quantity) {
		MgOptionPane.showEnterBarcodeDialog(
			parent,
			callback,
			I18n.i18n("KomunikaVoucherPlugin.DialogTitle", "Voucher barcode dialog"),
			I18n.i18n("KomunikaVoucherPlugin.EmptyNumberSelected", "Please scan or enter voucher barcode."),
			I18n.i18n("KomunikaVoucherPlugin.DialogMessage", "Scan or enter voucher barcode."),
			validator,
			quantity
		);
	}

	/**
	 * Non-return products need no codes and report success. The first return line clears the
	 * entered serials but, unlike a sale, does not reload the sold set.
	 */
	@Override public boolean onProductReturn(JComponent parent, ProductType productType, int quantity, boolean isFirstLine, final OnCodeEnteredCallback callback) {
        if (KomunikaVoucherProductResolver.getInstance().isReturnVoucherProduct(productType)) {
            if (isFirstLine) {
                orderSerialNumbers.clear();
            }
            return handleProductReturnLine(parent, quantity, callback);
        }

        return true;
	}

	/**
	 * Gathers codes into a local list and hands them over as one array when input ends. The result
	 * is true only if the list holds exactly quantity codes when the dialog call returns; for
	 * example, 2 of 3 scanned gives false.
	 */
	private boolean handleProductReturnLine(JComponent parent, int quantity, final OnCodeEnteredCallback callback) {
		final List<String> vouchers = new ArrayList<String>();

		showEnterSerialNumberDialog(parent,
			new EnterBarcodeForm.BarcodeEntryCallback() {
				@Override public void barCodeEntered(String value) {
					orderSerialNumbers.add(value);
					vouchers.add(KomunikaVoucher.toJson(value));
				}

				@Override public void inputEnded() {
					callback.onEntered(vouchers.toArray(new String[vouchers.size()]));
				}
			},
			new VoucherInputValidator(),
			quantity
		);

		return vouchers.size() == quantity;
	}

	@Override public void onPurchaseOrderSaved(PurchaseOrder order) {
		validate(order.getOrderLines());
	}

	/**
	 * Returns false for null and covers both the sale and the return voucher product.
	 */
	@Override public boolean isVoucher(ProductType productType) {
		return (productType != null && (
			KomunikaVoucherProductResolver.getInstance().isSaleVoucherProduct(productType)	|| KomunikaVoucherProductResolver.getInstance().isReturnVoucherProduct(productType)
		));
	}

	/**
	 * Returns the normalized number: 10 to 12 characters are left-padded, so 1234567890 becomes
	 * 0001234567890, while shorter or longer input fails the length check. Numbers already entered
	 * in this order or already sold throw a ValidationException.
	 */
	private class VoucherInputValidator implements EnterBarcodeForm.BarcodeEntryValidator {
		@Override public String validate(String voucherNumber) {
			if (voucherNumber.length() < VOUCHER_NUMBER_LENGTH && voucherNumber.length() >= MIN_VOUCHER_NUMBER_LENGTH) {
				voucherNumber = StringUtils.leftPad(voucherNumber, VOUCHER_NUMBER_LENGTH, '0');
			}
			validateCode(voucherNumber);
			if (orderSerialNumbers.contains(voucherNumber)) {
				throw new ValidationException(I18n.i18n("KomunikaVoucherPlugin.Number.Exists", "Voucher with this number has already been entered."));
			}
            // Sold entries are stored comments, so the candidate is converted to the same JSON
            // form before the lookup.
            if (soldSerialNumbers != null && soldSerialNumbers.contains(KomunikaVoucher.toJson(voucherNumber))) {
				throw new ValidationException(I18n.i18n("KomunikaVoucherPlugin.Number.Sold", "Voucher with this number has already been sold!"));
			}
			return voucherNumber;
		}
	}

	/**
	 * Loads distinct comments of this product type's order lines created since
	 * DateUtils.addMonths(now, -12). The session is closed even if the query fails, and in that
	 * case the previous sold set stays.
	 */
	private void initSerialNumbers(ProductType productType) {
        orderSerialNumbers.clear();

		Session session = HibernateUtils.createSession();
		try {
			String queryString = "SELECT DISTINCT ol.comment FROM OrderLine ol WHERE ol.productType = :productType AND createdTimestamp >= :createdTimestamp";
			Query q = session.createQuery(queryString);
            q.setParameter("productType", productType);
			q.setParameter("createdTimestamp", DateUtils.addMonths(new Date(), -12));
			soldSerialNumbers = new HashSet<String>((List<String>) q.list());
		}
		finally {
			session.close();
		}
	}
}
