package si.quasara.blagajna.inventory.gui.guestarrivals;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.SummaryAbstractEditForm;
import si.quasara.blagajna.inventory.data.GuestPresence;
import si.quasara.blagajna.order.gui.selectors.JPartySummaryField;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.sale.dao.ServiceAreaDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.AbortActionException;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class GuestPresenceForm extends SummaryAbstractEditForm<GuestPresence, GuestPresenceSummary> {

    private JPanel mainPanel;
    private JDateChooser fromDateTimeChooser;
    private JPartySummaryField guestField;
    private JDateChooser toDateTimeChooser;
    private MgLabel reportedToLabel;
    private MgComboBox servicePointComboBox;

    protected GuestPresenceForm() {
        super(I18n.i18n("GuestPresenceForm.Title", "Guest presence"));
        $$$setupUI$$$();
        add(mainPanel);
        fromDateTimeChooser.setRequired(true);
        toDateTimeChooser.setVisible(true);
        reportedToLabel.setVisible(true);
        guestField.setFilter(PartyFilter.PERSONS_ONLY);

        Session session = HibernateUtils.createSession();
        try {
            List<ServiceArea> serviceAreas = ServiceAreaDAO.getInstance(session).findAll(Party.currentOrganizationUnit());
            List<ServicePoint> servicePoints = new ArrayList<>();
            for (ServiceArea serviceArea : serviceAreas) {
                servicePoints.addAll(serviceArea.getServicePoints());
            }
            servicePointComboBox.addItems(servicePoints);
            servicePointComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        } finally {
            session.close();
        }
    }

    @Override
    protected void updateForm(boolean isClone) {
        if (data == null) {
            fromDateTimeChooser.setDate(new Date());
        } else {
            guestField.setPartySummary(data.getGuest());
            fromDateTimeChooser.setDate(data.getDateInterval().getFromDate());
            toDateTimeChooser.setDate(data.getDateInterval().getToDate());
            servicePointComboBox.setSelectedItem(data.getServicePoint());
        }
    }

    @Override
    protected void updateData() {
        validateParty();

        Date fromDate = fromDateTimeChooser.getDate();
        if (fromDate == null) {
            throw new FieldValidationException(I18n.i18n("GuestPresenceForm.NoDateFrom", "Please enter a valid date!"), fromDateTimeChooser);
        }
        Date endOfToday = DateUtils.getEndOfTheDay(new Date());
        if (fromDate.compareTo(endOfToday) > 0) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
                    I18n.i18n("GuestPresenceForm.StartDateInFutureMessage", "Start date in the future, save anyway?"),
                    I18n.i18n("GuestPresenceForm.StartDateInFutureTitle", "Start date in the future"),
                    MgOptionPane.OptionType.YES_NO_OPTION);
            if (answer == MgOptionPaneAnswer.NO) {
                throw new AbortActionException();
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        Date minusOneMonth = cal.getTime();
        if (fromDate.compareTo(minusOneMonth) < 0) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
                    I18n.i18n("GuestPresenceForm.StartDateOlderThanOneMonthMessage", "Start date is more than one month ago, save anyway?"),
                    I18n.i18n("GuestPresenceForm.StartDateOlderThanOneMonthTitle", "Old start date"),
                    MgOptionPane.OptionType.YES_NO_OPTION);
            if (answer == MgOptionPaneAnswer.NO) {
                throw new AbortActionException();
            }
        }
        Date toDate = toDateTimeChooser.getDate();
        if (toDate == null) {
            throw new FieldValidationException(I18n.i18n("GuestPresenceForm.NoDateTo", "Please enter a valid date!"), toDateTimeChooser);
        }

        if (data == null) {
            data = new GuestPresence();
        }
        data.setGuest(guestField.getPartySummary());
        DateTimeInterval interval = new DateTimeInterval(fromDate, toDate);
        data.setDateInterval(interval);
        data.setServicePoint((ServicePoint) servicePointComboBox.getSelectedItem());

        Transaction tx = session.beginTransaction();
        data.save(session);
        tx.commit();
    }

    private void validateParty() {

        PartySummary partySummary = guestField.getPartySummary();
        if (partySummary == null) {
            throw new BusinessException(I18n.i18n("GuestPresenceForm.NoPartySelected", "Guest can not be null. Please choose a guest!"));
        }

        Person person = HibernateUtils.convertProxyToObject(partySummary.getParty(), Person.class);
        session.refresh(person);

        String firstName = person.getFirstName();
        if (firstName == null) {
            throw new UserException(I18n.i18n("GuestPresencesForm.NoFirstname",
                    "Selected guest has no firstname entered.\n" +
                            "Firstname is a required data for a police report.\n" +
                            "Please edit this gues and enter the missing data."));
        }
        Date dateOfBirth = person.getBirthDate();
        if (dateOfBirth == null) {
            throw new UserException(I18n.i18n("GuestPresencesForm.NoDateBirth",
                    "Selected guest has no date of birth entered.\n" +
                            "Date of birth is a required data for a police report.\n" +
                            "Please edit this gues and enter the missing data."));
        }
        Country citizenship = person.getCitizenship();
        if (citizenship == null) {
            throw new UserException(I18n.i18n("GuestPresencesForm.NoCitizenship",
                    "Selected guest has no citizenship entered.\n" +
                            "Citizenship is a required data for a police report.\n" +
                            "Please edit this gues and enter the missing data."));
        }
        String placeOfBirth = person.getPlaceOfBirth();
        if (placeOfBirth == null) {
            throw new UserException(I18n.i18n("GuestPresencesForm.NoPlaceOfBirth",
                    "Selected guest has no place of birth entered.\n" +
                            "Place of birth is a required data for a police report.\n" +
                            "Please edit this gues and enter the missing data."));
        }

    }

    @Override
    public boolean isModified() {
        if (data == null) {
            return fromDateTimeChooser.isEntered() ||
                    guestField.getPartySummary() != null ||
                    servicePointComboBox.getSelectedItem() != null;
        } else {
            return ObjectUtils.isDifferent(fromDateTimeChooser.getDate(), data.getDateInterval().getFromDate()) ||
                    ObjectUtils.isDifferent(toDateTimeChooser.getDate(), data.getDateInterval().getToDate()) ||
                    ObjectUtils.isDifferent(guestField.getPartySummary(), data.getGuest()) ||
                    ObjectUtils.isDifferent(servicePointComboBox.getSelectedItem(), data.getServicePoint())
                    ;
        }
    }

    @Override
    protected GuestPresenceSummary createDataSummary() {
        return new GuestPresenceSummary(data);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Reported from:");
        mgLabel1.setZz_i18n("GuestPresenceForm.ReportedFrom");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fromDateTimeChooser = new JDateChooser();
        mainPanel.add(fromDateTimeChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Guest:");
        mgLabel2.setZz_i18n("GuestPresenceForm.Guest");
        mainPanel.add(mgLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        guestField = new JPartySummaryField();
        mainPanel.add(guestField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        toDateTimeChooser = new JDateChooser();
        mainPanel.add(toDateTimeChooser, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        reportedToLabel = new MgLabel();
        reportedToLabel.setText("Reported to:");
        reportedToLabel.setZz_i18n("GuestPresenceForm.ReportedTo");
        mainPanel.add(reportedToLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Service point:");
        mgLabel3.setZz_i18n("GuestPresenceForm.ServicePointLabel");
        mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        servicePointComboBox = new MgComboBox();
        mainPanel.add(servicePointComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
