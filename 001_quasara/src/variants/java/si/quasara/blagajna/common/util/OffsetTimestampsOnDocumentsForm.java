package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.order.gui.edit.SalesOrderSummary;
import si.quasara.common.ValidationException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public class OffsetTimestampsOnDocumentsForm extends JPanel implements ActionComponent {
   private JClose closeButton;
   private JPanel mainPanel;
   private MgButton changeButton;
   private MgIntegerField offsetSecondsIntegerField;

   public OffsetTimestampsOnDocumentsForm(List<SalesOrderSummary> orderSummaries) {
      $$$setupUI$$$();
      setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
      add(mainPanel);

      changeButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            if (offsetSecondsIntegerField.getValue() == null) {
               throw new ValidationException(I18n.i18n("OffsetTimestampsOnDocumentsForm.EnterSecondsMessage", "Please enter valid number for seconds!"));
            }
            new OffsetTimestampsOnDocumentsAction().offsetDocuments(orderSummaries, offsetSecondsIntegerField.getValue());
            MgOptionPane.showMessageDialog(OffsetTimestampsOnDocumentsForm.this, I18n.i18n("OffsetTimestampsOnDocumentsForm.SuccessMessage", "Offset done."));
            fireActionPerformed("Close");
         }
      });
      closeButton.addActionListener(new ForwardingActionListener(this, true, "Close"));
   }

   private class OffsetTimestampsOnDocumentsAction {
      private void offsetDocuments(List<SalesOrderSummary> orderSummaries, Integer offsetSeconds) {
         Session session = HibernateUtils.createSession();
         try {
            Transaction tx = session.beginTransaction();
            for (SalesOrderSummary orderSummary : orderSummaries) {
               SalesOrder order = orderSummary.getDataObject(session);
               order.setCreatedTimestamp(offsetTimestamp(offsetSeconds, order.getCreatedTimestamp()));
               order.setDateReceived(offsetTimestamp(offsetSeconds, order.getDateReceived()));
               order.setRequestedDeliveryTimestamp(offsetTimestamp(offsetSeconds, order.getRequestedDeliveryTimestamp()));
               for (OrderLine orderLine : order.getOrderLines()) {
                  orderLine.setCreatedTimestamp(offsetTimestamp(offsetSeconds, orderLine.getCreatedTimestamp()));
               }

               for (OrderEvent event : order.getEvents()) {
                  event.setTimestamp(offsetTimestamp(offsetSeconds, event.getTimestamp()));
               }

               for (CardEvent cardEvent : order.getCardEvents()) {
                  cardEvent.setTimestamp(offsetTimestamp(offsetSeconds, cardEvent.getTimestamp()));
               }
               for (Payment payment : order.getPayments()) {
                  payment.setTimestamp(offsetTimestamp(offsetSeconds, payment.getTimestamp()));
                  payment.save(session);
               }
               for (Document document : order.getDocuments()) {
                  document.setDocumentTimestamp(offsetTimestamp(offsetSeconds, document.getDocumentTimestamp()));
                  document.setEditedTimestamp(offsetTimestamp(offsetSeconds, document.getEditedTimestamp()));
                  if (document instanceof Invoice) {
                     Invoice invoice = (Invoice) document;
                     invoice.setEventTimestamp(offsetTimestamp(offsetSeconds, invoice.getEventTimestamp()));
                     invoice.setCreditNoteConfirmationDate(offsetTimestamp(offsetSeconds, invoice.getCreditNoteConfirmationDate()));
                     if (invoice.getDispatchDateInterval() != null) {
                        DateTimeInterval dispatchDateInterval = invoice.getDispatchDateInterval();
                        invoice.setDispatchDateInterval(new DateTimeInterval(
                              offsetTimestamp(offsetSeconds, dispatchDateInterval.getFromDate()),
                              offsetTimestamp(offsetSeconds, dispatchDateInterval.getToDate())));
                     }
                     invoice.save(session, true);
                  }
                  else {
                     document.save(session);
                  }
               }
               order.save(session);
            }
            InventoryUtils.recalculateInventory(session);
            tx.commit();
         }
         finally {
            session.close();
         }
      }

      private Date offsetTimestamp(Integer offsetSeconds, Date timestamp) {
         if (timestamp == null) {
            return null;
         }
         return DateUtils.addSeconds(timestamp, offsetSeconds);
      }
   }


   @Override
   public void addActionListener(ActionListener listener) {
      listenerList.add(ActionListener.class, listener);
   }

   public void removeActionListener(ActionListener listener) {
      listenerList.remove(ActionListener.class, listener);
   }

   protected void fireActionPerformed(String actionCommand) {
      ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
      for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
         actionListener.actionPerformed(actionEvent);
      }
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
      mainPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
      changeButton = new MgButton();
      changeButton.setActionCommand("OpenOrders");
      changeButton.setText("Apply change");
      changeButton.setZz_i18n("OffsetTimestampsOnDocuments.ApplyChange");
      mainPanel.add(changeButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      closeButton = new JClose();
      mainPanel.add(closeButton, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final MgLabel mgLabel1 = new MgLabel();
      mgLabel1.setText("Offset in seconds:");
      mgLabel1.setZz_i18n("OffsetTimestampsOnDocuments.OffsetInSeconds");
      mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      offsetSecondsIntegerField = new MgIntegerField();
      mainPanel.add(offsetSecondsIntegerField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final MgLabel mgLabel2 = new MgLabel();
      mgLabel2.setText("* enter negative value for back in time offset");
      mgLabel2.setZz_i18n("OffsetTimestampsOnDocuments.Instructions");
      mainPanel.add(mgLabel2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
   }

   /**
    * @noinspection ALL
    */
   public JComponent $$$getRootComponent$$$() {
      return mainPanel;
   }
}
