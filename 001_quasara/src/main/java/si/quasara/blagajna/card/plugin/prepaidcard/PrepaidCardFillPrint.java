/*
 * Prints a receipt for a prepaid card top-up on a PosPrinter through the GeneralPrint hooks. It
 * covers a two-line title, the organization unit when several exist, and the time of the card
 * event. The card owner or a masked card number follows, then the charged amount, the resulting
 * card balance and, when recorded, the payment method. It reads the Card and CardEvent given to
 * the constructor and opens its own Hibernate session only for the organization unit check.
 */
package si.quasara.blagajna.card.plugin.prepaidcard;

import java.util.HashMap;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.dao.OrganizationUnitSettingsDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.printer.GeneralPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class PrepaidCardFillPrint extends GeneralPrint {

    private Card card;
    private CardEvent cardEvent;

    public PrepaidCardFillPrint(PosPrinter printer, Card card, CardEvent cardEvent) {
        super(printer, new HashMap<>());
        this.card = card;
        this.cardEvent = cardEvent;
    }

    @Override
    protected void printTitle() {
        printer.printCenterDoubleHeight("Potrdilo o vplačilu");
        printer.printCenterDoubleHeight("dobroimetja");
    }

    @Override
    protected void printPreDetails() {
        printOrganizationUnitIfNeeded();

        // time, card owner/number
        printer.printlnLeftRight("Čas polnitve:", I18n.i18n(cardEvent.getTimestamp(), DateFormatKey.SHORT_DATETIME));
        boolean hasOwner = card.getParty() != null;
        if (hasOwner) {
            printer.printlnLeftRight("Imetnik kartice:", card.getParty().getDisplayName());
        } else {
            // print last four digits of card id
            String cardId = card.getCardId();
            // A card id 12345678 prints as ******5678, while ids shorter than four characters,
            // such as 123, print in full.
            printer.printlnLeftRight("Št. kartice",
                    cardId.length() < 4 ? cardId : "******" + cardId.substring(cardId.length()-4));
        }
    }

    @Override
    protected void printDetails() {
        printer.printlnLeftRight("Znesek polnitve:", I18n.i18n(cardEvent.getMonetaryChange()));
        printer.printlnLeftRight("Končno stanje:", I18n.i18n(card.getBalance()));
    }

    @Override
    protected void printPostDetails() {
    }

    @Override
    protected void printFooter() {
        // The payment method line is left out when the event records none.
        if (cardEvent.getPaymentMethod() != null) {
            printer.printlnLeftRight("Način plačila:", cardEvent.getPaymentMethod().getName());
        }
    }

    private void printOrganizationUnitIfNeeded() {
        Session session = HibernateUtils.createSession();
        try {
            List<OrganizationUnitSettings> organizationUnitSettings = OrganizationUnitSettingsDAO.getInstance(session).findAll();
            // The unit line is printed only when more than one organization unit settings row
            // exists; with one or none nothing is printed, and the session is closed in finally
            // either way.
            if (organizationUnitSettings.size() > 1) {
                printer.printlnLeftRight("Org. enota:", OrganizationUnitSettings.getInstance().getOrganizationUnit().getDisplayName());
            }
        } finally {
            session.close();
        }
    }


}
