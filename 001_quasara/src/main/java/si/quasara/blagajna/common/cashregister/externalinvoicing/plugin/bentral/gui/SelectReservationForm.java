/*
 * Shows a reservation picker: a table of reservation units with a filter form, an OK/Cancel pair
 * and a numeric keypad underneath. Choosing a row enables OK. Pressing OK or double-clicking a row
 * produces the command "AccommodationReservationSelected", and the events from both paths are
 * passed on to this panel's own action listeners. Callers then read the chosen reservation, its id
 * or its unit list through the getters, and all of them read the table form's current selection.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.bentral.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.bentral.dto.ReservationUnit;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.common.gui.keyboard.NumPadTextInputKeyboard;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class SelectReservationForm extends JPanel implements ActionComponent
{
   private ReservationsTableForm reservationsTableForm;

   public SelectReservationForm()
   {
      setLayout(new BorderLayout(10, 10));

      reservationsTableForm = new ReservationsTableForm();
      // The forwarding listener is bound to this panel, so table-form events such as the
      // double-click command can reach listeners registered through addActionListener below.
      reservationsTableForm.addActionListener(new ForwardingActionListener(this));
      add(reservationsTableForm);

      final JOkCancel okCancel = new JOkCancel();
      // OK uses the same command string as a row double-click, so listeners handle both gestures
      // with one branch.
      okCancel.setOkActionCommand("AccommodationReservationSelected");
      // OK starts disabled because no row is selected when the form opens.
      okCancel.setOkEnabled(false);
      // The view selection model is watched, so OK is enabled again on each change, including
      // turning it back off when the selection is cleared or filtered away.
      reservationsTableForm.getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(
         new ListSelectionListener()
      {
         @Override
         public void valueChanged(ListSelectionEvent e)
         {
            okCancel.setOkEnabled(reservationsTableForm.getSuperTable().getSelectedObject() != null);
         }
      });
      okCancel.addActionListener(new ForwardingActionListener(this));
      // The OK/Cancel pair is placed in the table's special action area and not in this panel's
      // BorderLayout.
      reservationsTableForm.getSuperTable().addSpecialActionButton(okCancel);

      // The keypad is wrapped at NORTH of its own panel, so it keeps its preferred height inside
      // the SOUTH slot.
      final JPanel numPadJPanel = new JPanel(new BorderLayout());
      NumPadTextInputKeyboard numPad = new NumPadTextInputKeyboard();
      numPadJPanel.add(numPad, BorderLayout.NORTH);
      add(numPadJPanel, BorderLayout.SOUTH);
   }

   @Override
   public void addActionListener(ActionListener actionListener)
   {
      // listenerList is the EventListenerList inherited from JComponent, and listeners are stored
      // under the ActionListener.class key.
      listenerList.add(ActionListener.class, actionListener);
   }

   public void removeActionListener(ActionListener actionListener)
   {
      listenerList.remove(ActionListener.class, actionListener);
   }

   /**
    * The unit property is split on commas without trimming, so "101,102" gives ["101", "102"] and
    * "101, 102" gives ["101", " 102"]. With no selection, or with a null or empty unit, the result
    * is a one-element list holding the fixed placeholder text. Both returned lists are fixed-size.
    */
   public List<String> getReservationUnits()
   {
      ReservationUnit selectedReservation = getSelectedReservation();
      if (selectedReservation == null || StringUtils.isEmptyOrNull(selectedReservation.getUnit()))
      {
         return Collections.singletonList("Nerazporejeno");
      }
      return Arrays.asList(selectedReservation.getUnit().split(","));
   }

   /**
    * Returns null when no row is selected.
    */
   public String getSelectedReservationId()
   {
      ReservationUnit selectedReservation = getSelectedReservation();
      return selectedReservation == null ? null : selectedReservation.getReservationId();
   }

   public ReservationUnit getSelectedReservation()
   {
      return reservationsTableForm.getSelectedData();
   }

   /**
    * Table form with no edit form, used only for listing and filtering reservation units.
    */
   private class ReservationsTableForm extends JTableAndEditForm<DummyForm<ReservationUnit>, ReservationUnit>
   {
      public ReservationsTableForm()
      {
         super(I18n.i18n("SelectReservationForm.Title", "Select reservation"), new JSuperTable(),
            new SelectReservationFilterForm(), false, false, false, false);
         disableExportingAndPrinting();
         setNavigationPanelVisible(false);
         getSuperTable().setTableColumnProviders(createTableColumnProviders());
         getSelectedData();

         getFilter().addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               // Only the "SearchNoShow" filter command is handled here. It reloads the table
               // through findReservations with the flag true on the list session.
               if ("SearchNoShow".equals(e.getActionCommand()))
               {
                  updateTable(((SelectReservationFilterForm) getFilter()).findReservations(getListSession(), true));
               }
            }
         });
      }

      @Override
      protected void showNoResultsMessageDialog()
      {
         MgOptionPane.showMessageDialog(this,
            si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Message", "No taken room found using search criteria."),
            si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Title", "Room not taken"),
            MgOptionPane.MessageType.INFORMATION_MESSAGE);
      }

      /**
       * A double-click fires the same command as the OK button.
       */
      @Override
      protected void handleRowDoubleClicked()
      {
         fireActionPerformed("AccommodationReservationSelected");
      }

      /**
       * Each provider takes a column id, a header, a value type and a property path. The
       * "roomNumber" column reads the "unit" property. Both date columns use a renderer with the
       * zero-padded short date format.
       */
      private List<? extends TableColumnProvider> createTableColumnProviders()
      {
         return Arrays.asList(
            new PropertyPathTableColumnProvider("roomNumber", I18n.i18n("SelectReservationForm.RoomNumberColumn", "Room number"), String.class, "unit"),
            new PropertyPathTableColumnProvider("guestName", I18n.i18n("SelectReservationForm.GuestNameColumn", "Name"), String.class, "guestName"),
            new PropertyPathTableColumnProvider("arrival", I18n.i18n("SelectReservationForm.ArrivalDateColumn", "Date of arrival"), Date.class,
               "arrivalDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
            new PropertyPathTableColumnProvider("departure", I18n.i18n("SelectReservationForm.DepartureDateColumn", "Date of departure"),
               Date.class, "departureDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)))
         );
      }

      @Override
      protected DummyForm<ReservationUnit> createEditForm()
      {
         return null;
      }
   }
}
