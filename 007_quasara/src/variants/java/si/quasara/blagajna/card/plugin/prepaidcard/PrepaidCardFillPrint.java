/*
 * Prints a receipt confirming a prepaid-card top-up, filling GeneralPrint's title, pre-detail and
 * detail hooks from the card and the fill event, while post-details and footer stay empty.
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
        // No extra print parameters are passed; everything printed comes from the card and the
        // event.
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
        printer.printlnLeftRight("Čas polnitve:", I18n.i18n(cardEvent.getTimestamp(), DateFormatKey.SHORT_DATETIME));
        // A card with an owner prints the owner's name; a card without one prints a masked number
        // instead.
        boolean hasOwner = card.getParty() != null;
        if(hasOwner) {
            printer.printlnLeftRight("Imetnik kartice:", card.getParty().getDisplayName());
        } else {
            String cardId = card.getCardId();
            // Ids under four characters print whole; longer ones print six asterisks and the last
            // four, so 1234567890 prints as ******7890.
            printer.printlnLeftRight("Št. kartice", cardId.length() < 4 ? cardId : "******" + cardId.substring(cardId.length() - 4));
        }
    }

    @Override
    protected void printDetails() {
        printer.printlnLeftRight("Znesek polnitve:", I18n.i18n(cardEvent.getMonetaryChange()));
        // Prints the card's current balance as the final state, so the card passed in must already
        // include this fill.
        printer.printlnLeftRight("Končno stanje:", I18n.i18n(card.getBalance()));
    }

    @Override
    protected void printPostDetails() {
        // nothing to do
    }

    @Override
    protected void printFooter() {
        // nothing to do
    }

    private void printOrganizationUnitIfNeeded() {
        Session session = HibernateUtils.createSession();
        try {
            List<OrganizationUnitSettings> organizationUnitSettings = OrganizationUnitSettingsDAO.getInstance(session).findAll();
            // The organization unit line is printed only when more than one organization unit
            // setting exists.
            if(organizationUnitSettings.size() > 1) {
                printer.printlnLeftRight("Org. enota:", OrganizationUnitSettings.getInstance().getOrganizationUnit().getDisplayName());
            }
        } finally {
            session.close();
        }
    }
}
