/*
 * Lists Bentral reservations in a JFilter. Each query reads the guest field, asks
 * BentralReservationSystem for current or for canceled and no-show reservations, and turns each
 * into one ReservationUnit row; the Hibernate session the filter passes is never used. The
 * constructor must build the widgets before initFilter receives filterButtonsPanel. getList always
 * asks for current reservations, while the no-show button only hands its click to a
 * ForwardingActionListener on this form, and findReservations is public, taking the
 * canceled-or-no-show choice as a flag.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.bentral.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.bentral.dto.ReservationListItem;
import si.quasara.bentral.dto.ReservationUnit;
import si.quasara.bentral.dto.Unit;
import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.externalservices.bentral.BentralReservationSystem;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.StringUtils;

/**
 * Finds Bentral reservations by the guest's name typed in: Search lists the current ones, the
 * no-show button ("SearchNoShow") the canceled and no-show ones. Each reservation is one row with
 * its units joined by commas.
 */
public class SelectReservationFilterForm extends JFilter<ReservationUnit> {

    private JPanel filterButtonsPanel;
    private MgTextField searchTextField;
    private JPanel mainPanel;

    public SelectReservationFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        // Must run first: it creates mainPanel and filterButtonsPanel, which are null until then.
        setupUI();
        add(mainPanel);
        initFilter(filterButtonsPanel);
    }

    @Override
    protected Collection<ReservationUnit> getList(Session session, Integer maxResults) {
        // maxResults goes unused, so the row count is whatever Bentral returns.
        return findReservations(session, false);
    }

    public List<ReservationUnit> findReservations(Session session, boolean canceledOrNoShow) {
        // Trimmed, so a blank field sends null instead of an empty or spaced name.
        String guest = searchTextField.getText().trim();
        List<ReservationUnit> reservationUnits = new ArrayList<>();
        for (ReservationListItem reservation : BentralReservationSystem.getInstance()
                .findReservations(guest.isEmpty() ? null : guest, canceledOrNoShow)) {
            List<String> units = new ArrayList<>();
            // A reservation without units still gets a row, with its unit built from an empty
            // list.
            if (reservation.getUnits() != null) {
                for (Unit unit : reservation.getUnits()) {
                    // The room, apartment or house name, not the charged item's name; units A1 and
                    // A2 become one comma-joined unit string.
                    units.add(unit.getUnitName());
                }
            }
            // A missing guest gives a null name rather than a NullPointerException.
            reservationUnits.add(new ReservationUnit(reservation.getId(), StringUtils.build(units, ","),
                    reservation.getGuest() == null ? null : reservation.getGuest().getName(),
                    reservation.getArrivalDate(), reservation.getDepartureDate()));
        }
        return reservationUnits;
    }

    private void setupUI() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1));
        filterButtonsPanel = new JPanel();
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 2, 1, 1, 6, 0, 0, 0, null, null, null, 0, false));
        final MgButton noShowButton = new MgButton(I18n.widgetI18n("Bentral.SelectReservationFilterForm.NoShowButton", "No-show", "Canceled and no-show reservations."), "SearchNoShow");
        noShowButton.addActionListener(new ForwardingActionListener(this));
        mainPanel.add(noShowButton, new GridConstraints(0, 3, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        final MgLabel guestLabel = new MgLabel();
        guestLabel.setText("Guest:");
        guestLabel.setZz_i18n("Bentral.SelectReservationFilterForm.GuestLabel");
        mainPanel.add(guestLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        searchTextField = new MgTextField();
        mainPanel.add(searchTextField, new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
        // Ties the label to the field for its mnemonic and for assistive tools, which read the
        // label as the field's name.
        guestLabel.setLabelFor(searchTextField);
    }
}
