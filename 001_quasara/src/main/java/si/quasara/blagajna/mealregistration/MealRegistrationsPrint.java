/*
 * Prints a party's meal registrations on a POS printer by filling in GeneralPrint's section hooks.
 * In combined mode the title, header and date line print once, followed by all registrations
 * between two single lines. In separate mode the title, header and pre-details hooks print
 * nothing, and printDetails prints a full slip for each registration with a cut between slips. The
 * parameters map must hold the party under PARAM_KEY_PARTY and a Boolean under
 * PARAM_KEY_SEPARATE_PRINTS.
 */
package si.quasara.blagajna.mealregistration;

import java.util.Date;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.GeneralPrint;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

public class MealRegistrationsPrint extends GeneralPrint {

    public static final String PARAM_KEY_PARTY = "party";
    public static final String PARAM_KEY_SEPARATE_PRINTS = "separatePrints";

    private List<MealRegistration> mealRegistrations;
    private boolean separatePrints = false;

    public MealRegistrationsPrint(PosPrinter printer, List<MealRegistration> mealRegistrations,
                                  Map<String, Object> parameters) {
        super(printer, parameters);
        this.mealRegistrations = mealRegistrations;
        // The value is cast and unboxed, so a missing separate-prints entry throws a
        // NullPointerException here.
        this.separatePrints = (Boolean) parameters.get(PARAM_KEY_SEPARATE_PRINTS);
    }

    @Override
    protected void printTitle() {
        if (!separatePrints) {
            handlePrintTitle();
        }
    }

    @Override
    protected void printHeader() {
        if (!separatePrints) {
            handlePrintHeader();
        }
    }

    @Override
    protected void printPreDetails() {
        if (!separatePrints) {
            handlePrintPreDetails();
        }
    }

    @Override
    protected void printDetails() {
        // Only this hook produces output in separate mode, because each slip repeats the sections
        // that the other hooks leave out.
        if (separatePrints) {
            handleSeparatePrints();
        }
        else {
            handlePrintDetails();
        }
    }

    /**
     * Post-details and footer print nothing in either mode.
     */
    @Override
    protected void printPostDetails() {}

    @Override
    protected void printFooter() {}

    private void handleSeparatePrints() {
        for (MealRegistration mealRegistration : mealRegistrations) {
            handlePrintTitle();
            handlePrintHeader();
            handlePrintPreDetails();
            printRegistrationDetails(mealRegistration);

            // A slip is followed by blank lines and a full cut only if it is not the last one.
            // With three registrations, cuts follow the first and second slips but not the third.
            if (mealRegistrations.indexOf(mealRegistration) < mealRegistrations.size() - 1) {
                printer.newLine();
                printer.newLine();
                printer.newLine();
                printer.newLine();

                printer.cutFull();
            }
        }
    }

    private void handlePrintTitle() {
        // The party must be present in the parameters, because its name is printed directly under
        // the title.
        Party party = (Party) parameters.get(PARAM_KEY_PARTY);
        printer.printCenterDoubleHeight(I18n.i18n(
                "MealRegistrationsPrint.Title",
                "Registered meals"
        ));
        printer.printCenterDoubleHeight(party.getName());
    }

    private void handlePrintHeader() {
        printer.newLine();
        printer.newLine();
        // The organization unit's multi-line receipt header is split, and each line is centered on
        // its own.
        String receiptHeader = OrganizationUnitSettings.getInstance().getReceiptHeader();
        for (String line : StringUtils.splitMultiLineString(receiptHeader)) {
            printer.printCenter(line);
        }
        printer.newLine();
        printer.newLine();
    }

    private void handlePrintPreDetails() {
        // The date printed is the time of printing, not a registration date.
        printer.printlnLeftRight(
                I18n.i18n(
                    "MealRegistrationsPrint.DateLabel",
                    "Date:"
                ),
                I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME)
        );
    }

    private void handlePrintDetails() {
        printer.printSingleLine();
        for (MealRegistration mealRegistration : mealRegistrations) {
            printRegistrationDetails(mealRegistration);
        }
        printer.printSingleLine();
    }

    /**
     * Prints the day name and short date with the offer type name on one line, then the product
     * name, then a blank line.
     */
    private void printRegistrationDetails(MealRegistration mealRegistration) {
        Date date = mealRegistration.getDate();
        String type = mealRegistration.getDailyOfferType().getName();
        String productName = mealRegistration.getCatalogProduct().getName();
        printer.println(I18n.i18n(date, DateFormatKey.DAY_NAME_AND_SHORT_DATE) + " " + type);
        printer.println(productName);
        printer.newLine();
    }
}
