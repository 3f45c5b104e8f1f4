/*
 * Prints a list of meal registrations for one party on a POS printer by filling in the section
 * hooks of GeneralPrint. In combined mode the title, header and date line print once, and all
 * registrations follow between two separator lines. In separate mode the title, header and
 * pre-details hooks print nothing. The details hook then prints a full slip for each registration,
 * cutting the paper between slips. The party and the mode flag are read from the parameters map.
 */
package si.quasara.blagajna.mealregistration;

import java.util.Date;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.GeneralPrint;
import si.quasara.blagajna.registration.data.Registration;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

public class MealRegistrationsPrint extends GeneralPrint 
{
	public static final String PARAM_KEY_PARTY = "party"; //$NON-NLS-1$
	public static final String PARAM_KEY_SEPARATE_PRINTS = "separatePrints";//$NON-NLS-1$
	private List<Registration> registrations;
	private boolean separatePrints = false;

	public MealRegistrationsPrint(PosPrinter printer, List<Registration> registrations,
			Map<String, Object> parameters) 
	{
		super(printer, parameters);
		this.registrations = registrations;
		// The map must hold a Boolean under PARAM_KEY_SEPARATE_PRINTS; a missing key unboxes null
		// and throws NullPointerException.
		separatePrints = (Boolean) parameters.get(PARAM_KEY_SEPARATE_PRINTS);
	}

	@Override
	protected void printTitle() 
	{
		if (!separatePrints) {
			handlePrintTitle();
		}
	}

	@Override
	protected void printHeader() 
	{
		if (!separatePrints) {
			handlePrintHeader();
		}
	}

	@Override
	protected void printPreDetails() 
	{
		if (!separatePrints) {
			handlePrintPreDetails();
		}
	}

	@Override
	protected void printDetails() 
	{
		if (separatePrints) {
			handleSeparatePrints();
		}
		else {
			handlePrintDetails();
		}
	}

	/**
	 * Nothing is printed after the registration list in either mode.
	 */
	@Override
	protected void printPostDetails() 
	{
	}

	@Override
	protected void printFooter() 
	{
	}
	
	private void handleSeparatePrints() 
	{
		// With an empty list this mode prints nothing at all, since the other section hooks are
		// suppressed.
		for (Registration registration : registrations) {
			//TITLE:
			handlePrintTitle();
			//HEADER:
			handlePrintHeader();
			//PRE_DETAILS:
			handlePrintPreDetails();
			//DETAILS:
			printRegistrationDetails(registration);
			//NEW PAGE
			if (registrations.indexOf(registration) < registrations.size() - 1) {
				// Four line feeds and a full cut follow every slip except the last one in the
				// list.
				printer.newLine();
				printer.newLine();
				printer.newLine();
				printer.newLine();
				printer.cutFull();
			}
		}
	}

	private void handlePrintTitle() 
	{
		Party party = (Party) parameters.get(PARAM_KEY_PARTY);
		printer.printCenterDoubleHeight(I18n.i18n(
				"MealRegistrationsPrint.Title", "Registered meals")); //$NON-NLS-1$
		printer.printCenterDoubleHeight(party.getName());
	}

	private void handlePrintHeader() 
	{
		printer.newLine();
		printer.newLine();
		String receiptHeader = OrganizationUnitSettings.getInstance().getReceiptHeader();
		for (String line : StringUtils.splitMultiLineString(receiptHeader)) {
			printer.printCenter(line);
		}
		printer.newLine();
		printer.newLine();
	}

	private void handlePrintPreDetails() 
	{
		// The date shown is the moment of printing, not the date of any registration.
		printer.printlnLeftRight(
				I18n.i18n("MealRegistrationžsPrint.DateLabel", "Date:"), //$NON-NLS-1$ //$NON-NLS-2$
				I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
	}

	private void handlePrintDetails() 
	{
		printer.printSingleLine();
		for (Registration registration : registrations) {
			printRegistrationDetails(registration);
		}
		printer.printSingleLine();
	}

	private void printRegistrationDetails(Registration registration) 
	{
		Date date = registration.getDate();
		String type = registration.getDailyOfferType().getName();
		String productName = registration.getCatalogProduct().getName();
		// Each entry takes three lines: the day name with short date and the offer type name, then
		// the product name, then a blank line.
		printer.println(I18n.i18n(date, DateFormatKey.DAY_NAME_AND_SHORT_DATE) + " " + type);
		printer.println(productName);
		printer.newLine();
	}
}
