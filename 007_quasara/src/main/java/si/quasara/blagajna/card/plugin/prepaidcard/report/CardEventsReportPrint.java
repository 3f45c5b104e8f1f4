/*
 * Prints the prepaid card report on a POS printer by filling the hook methods of GeneralPrint with
 * values read from a CardEventsReportDataSource. It prints a title, the interval bounds, and one
 * line per organization unit and payment method followed by that group's users. It ends with the
 * net fill total, the consumption total and the balance of all cards, and the footer hook prints
 * nothing.
 */
package si.quasara.blagajna.card.plugin.prepaidcard.report;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.printer.GeneralPrint;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.DateFormatKey;

public class CardEventsReportPrint extends GeneralPrint {

	private CardEventsReportDataSource dataSource;

	public CardEventsReportPrint(PosPrinter printer, CardEventsReportDataSource dataSource) {
		super(printer, new HashMap<>());
		this.dataSource = dataSource;
	}
	
	@Override
	protected void printTitle() {
		printer.printCenterDoubleHeight("Polnitve");
		printer.newLine();
		printer.printCenterDoubleHeight("predplačniških kartic");
	}
	
	@Override
	protected void printPreDetails() {
		printer.printlnLeftRight("Obdobje od:", I18n.i18n(dataSource.getInterval().getFromDate(), DateFormatKey.SHORT_DATETIME_ZEROPAD));
		printer.printlnLeftRight("Obdobje do:", I18n.i18n(dataSource.getInterval().getToDate(), DateFormatKey.SHORT_DATETIME_ZEROPAD));
		printer.newLine();
	}

	@Override
	protected void printDetails() {
		// Both this map and each unit's payment method map are hash maps, so the order of groups
		// on paper is not fixed; users within a group come out in sorted order.
		Map<Long, OrganizationUnitCardSums> organizationUnitSums = dataSource.getOrganizationUnitSums();
		for (Long organizationUnitId : organizationUnitSums.keySet()) {
			OrganizationUnitCardSums organizationUnitCardSums = organizationUnitSums.get(organizationUnitId);
			String organizationUnitName = organizationUnitCardSums.getOrganizationUnitName();
			Map<PaymentMethod, OrganizationUnitCardSums.SumsByUsers> sums = organizationUnitCardSums.getSums();
			for (PaymentMethod paymentMethod : sums.keySet()) {
				// A null payment method, a valid key in the sums, gets a fixed label instead of a
				// name.
				String paymentMethodName = paymentMethod==null ? "Ostalo" : paymentMethod.getName();
				OrganizationUnitCardSums.SumsByUsers sumsByUsers = sums.get(paymentMethod);
				// Group line: the method and unit name with the group total, followed by one
				// indented line per user.
				printer.printlnLeftRight(paymentMethodName + " " + organizationUnitName, I18n.i18n(sumsByUsers.getTotal()));
				for (Map.Entry<User, Money> entry : sumsByUsers.getUserSums().entrySet()) {
					printer.printlnLeftRight("  " + entry.getKey().getPublicName(), I18n.i18n(entry.getValue()));
				}				
			}
		}
	}

	@Override
	protected void printPostDetails() {
		printer.printSingleLine();
		printer.printlnLeftRight("POLNITEV IN PRAZNITEV SKUPAJ: ", I18n.i18n(dataSource.getTotal()));
		printer.printSingleLine();
		printer.printlnLeftRight("KORIŠČENO SKUPAJ: ", I18n.i18n(dataSource.getTotalConsumptions()));
		printer.printSingleLine();
		printer.printlnLeftRight("TRENUTNO VSEGA DOBROIMETJA: ", I18n.i18n(dataSource.getCardsBalanceTotal()));
		printer.printSingleLine();
	}
	
	@Override
	protected void printFooter() {
	}
	
}
