/*
 * Charges a touchscreen sales order to a hotel room. The user picks an occupancy in a modal
 * SelectBelegungsForm dialog. A payment with method code "roompm" is then added, carrying the
 * occupancy reference, and a dispatch document is issued with room, guest, guest id and termin id
 * written into its description. After issuing, a Leistung record is written through
 * LeistungsManager, and any failure there cancels the dispatch document. Cancelling or restoring a
 * room-transfer document writes a cancelled or restored Leistung only while BelegungsManager still
 * finds the guest in the occupancy file. The class also supplies the shared date format, file
 * encoding, output filename and file adapters that the managers use.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractRoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.FileReaderAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.FileWriterAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ReaderAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.WriterAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.DispatchDocumentDescription;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.gui.SelectBelegungsForm;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;

public class GastrodatPlugin extends AbstractRoomTransferPlugin
{
   private static final String GASTRODAT_EXTERNAL_PAYMENT_METHOD_CODE = "roompm";
   /**
    * SimpleDateFormat keeps mutable parsing state, so callers that share this instance through
    * getDateFormat must not use it from several threads at once.
    */
   private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
   /**
    * Encoding name passed to the reader adapter when the Belegung file is read.
    */
   private static final String FILE_ENCODING = "Cp1250";

   @Override
   protected WidgetI18n getSalesOrderButtonI18n()
   {
      return I18n.widgetI18n("GastrodatPlugin.ChargeToRoomButton", "Charge to room", "Charges the order to the customer's room.");
   }
   
   @Override
   public String getOrdermanActionText()
   {
      return I18n.i18n("GastrodatPlugin.ChargeToRoom.OrdermanActionText",  "Charge to room");
   }

   @Override
   public void handleSalesOrderButtonAction(final TouchScreenSalesOrderForm touchScreenSalesOrderForm)
   {
      // The dialog is modal, so setVisible blocks until the listener disposes it.
      final SelectBelegungsForm selectForm = new SelectBelegungsForm();
      final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm,
         I18n.i18n("SelectBelegungDialog.Title", "Select room"), true, selectForm);
      dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
      selectForm.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // Any other command, such as a cancel, only closes the dialog without charging the
            // order.
            if("BelegungSelected".equals(e.getActionCommand()))
            {
               handleBelegungSelected(touchScreenSalesOrderForm, selectForm.getSelectedData());
            }
            dialog.dispose();
         }
      });
      dialog.setVisible(true);
   }


   @Override
   public String getOrdermanStateClassName()
   {
      // Both class names are returned as plain strings for the Orderman side to load. Nothing
      // checks them here.
      return "si.quasara.mobile.orderman.state.GastrodatExternalInvoicingActionOrdermanState";
   }

   @Override
   public String getOrdermanSolActionClassName()
   {
      return "si.quasara.mobile.orderman.state.GastrodatOrdermanSolExternalInvoicingAction";
   }

   /**
    * No document mirroring is done for this plugin, and both mirroring hooks return without
    * action.
    */
   @Override
   public void handleDocumentMirroring(Document document, Session session, boolean voidDocument)
   {
   }

   @Override
   public void handleInternalDocumentsMirroring(SalesOrder order, Session session, boolean voidDocument)
   {
   }

   @Override
   public MgButton getAddOrderCommentButton()
   {
      MgButton button = new MgButton(I18n.i18n("GastrodatPlugin.AddOrderCommentButton", "Room\ncomment"), "roomComment");
      button.setToolTipText(I18n.i18n("GastrodatPlugin.AddOrderCommentButton.ToolTipText", "Opens a window, where you can select taken rooms and place comment on order."));
      return button;
   }

   @Override
   public void handleAddCommentToOrder(final OrderLinesTableHeaderPanel parent)
   {
      final SelectBelegungsForm selectForm = new SelectBelegungsForm();
      // The title key is reused here without default text. The default is supplied where
      // handleSalesOrderButtonAction looks up the same key.
      final MgDialog dialog = new MgDialog(parent, I18n.i18n("SelectBelegungDialog.Title"), true, selectForm);
      dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
      selectForm.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            if ("BelegungSelected".equals(e.getActionCommand()))
            {
               Belegung belegung = selectForm.getSelectedData();
               // The comment is the room number and the guest name joined by a comma, for example
               // "12, Guest".
               parent.setComment(belegung.getRoomNumber() + ", " + belegung.getGuestName());
            }
            dialog.dispose();
         }
      });
      dialog.setVisible(true);
   }

   /**
    * The order of steps matters. The payment is added before the dispatch process runs. The
    * description is filled in performBeforeCommit so it is stored with the document. The Leistung
    * is written only in performAtEnd, after the document exists, so a failure there cancels a
    * document that has already been issued.
    */
   private void handleBelegungSelected(final TouchScreenSalesOrderForm touchScreenSalesOrderForm, final Belegung selectedBelegung)
   {
      final Order order = touchScreenSalesOrderForm.getOrder();
      final Session session = touchScreenSalesOrderForm.getSession();
      final Money paymentTotal = touchScreenSalesOrderForm.getTotal();
      // The payment amount is the form's current order total, and it is referenced by the selected
      // occupancy's reference.
      addPaymentToOrder(selectedBelegung.getReference(), order, session, paymentTotal);
      TSSOFIssueDispatchDocumentProcess issueDispatchDocumentProcess = new TSSOFIssueDispatchDocumentProcess(touchScreenSalesOrderForm, true)
      {
         @Override
         protected void performBeforeCommit()
         {
            addRoomAndGuestToDescription(selectedBelegung, getDispatchDocument());
            super.performBeforeCommit();
         }

         @Override
         protected void performAtEnd()
         {
            createAndWriteLeistungsOrCancelDispatchDocument(selectedBelegung, getDispatchDocument());
            super.performAtEnd();
         }
      };
      issueDispatchDocumentProcess.execute();
   }
   
   /**
    * The existing description is kept inside the new formatted text.
    * handleDispatchDocumentCancellation and handleDispatchDocumentRestoration later rebuild a
    * DispatchDocumentDescription from the document to read the guest and termin ids back.
    */
   public void addRoomAndGuestToDescription(Belegung belegung, DispatchDocument dispatchDocument)
   {
      dispatchDocument.setDescription(new DispatchDocumentDescription(
         belegung.getRoomNumber(), belegung.getGuestName(),
         belegung.getGuestId(), belegung.getTerminId(),
         dispatchDocument.getDescription()).getFormattedDescription());
   }
   
   public void createAndWriteLeistungsOrCancelDispatchDocument(Belegung belegung, DispatchDocument dispatchDocument)
   {
      try
      {
         Leistung leistung = LeistungsManager.prepareLeistung(belegung, dispatchDocument.getOrderLines(), dispatchDocument);
         writeLeistungOrCancelDispatchDocument(dispatchDocument, leistung);
      }
      catch(UserException e)
      {
         cancelDispatchDocument(dispatchDocument);
         throw e;
      }
   }

   /**
    * Each of the three write failures cancels the dispatch document first, then throws a
    * BusinessException whose message is the localized text followed by the cause's message. Only
    * the first lookup gives the key's default text.
    */
   private void writeLeistungOrCancelDispatchDocument(DispatchDocument dispatchDocument, Leistung leistung)
   {
      try
      {
         LeistungsManager.writeLeistung(leistung);
      }
      catch (IOException e1)
      {
         cancelDispatchDocument(dispatchDocument);
         throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulSalesAction", "Program was unable to transfer data to Gastrodat. Dispatch document has been canceled.")
            + "\n" + e1.getLocalizedMessage());
      }
      catch (InterruptedException e)
      {
         cancelDispatchDocument(dispatchDocument);
         throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulSalesAction") + "\n" + e.getLocalizedMessage());
      }
      catch (RemoteFileManagerException_Exception e)
      {
         cancelDispatchDocument(dispatchDocument);
         throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulSalesAction") + "\n" + e.getLocalizedMessage());
      }
   }

   @Override
   public void handleDispatchDocumentCancellation(DispatchDocument document, JPanel owner)
   {
      // Documents that are not room transfers are left alone and the method returns at once.
      if (isRoomTransferDispatchDocument(document))
      {
         try
         {
            DispatchDocumentDescription dispatchDocumentDescription = new DispatchDocumentDescription(document);
            // The ids are parsed back from the stored description. If either is null,
            // isGuestPresent returns false and the message branch runs.
            if (BelegungsManager.isGuestPresent(dispatchDocumentDescription.getGuestIdAsInt(), dispatchDocumentDescription.getTerminId()))
            {
               LeistungsManager.writeLeistung(LeistungsManager.prepareCancelledLeistung(document));
            }
            else
            {
               // When the guest is gone, nothing is written, the message is shown and the method
               // returns normally.
               JOptionPane.showMessageDialog(owner, I18n.i18n("GastrodatPlugin.GuestIsNotPresentInBelegungFile", "Guest has already left. Data has not been transferred to Gastrodat."));
            }
         }
         catch (IOException e)
         {
            // Write failures are turned into a BusinessException that stops the cancellation.
            throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulCancellationAction", "Program was unable to transfer data to Gastrodat. Dispatch document has not been cancelled.")
               + "\n" + e.getLocalizedMessage());
         }
         catch (InterruptedException e)
         {
            throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulCancellationAction") + "\n" + e.getLocalizedMessage());
         }
         catch (RemoteFileManagerException_Exception e)
         {
            throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulCancellationAction") + "\n" + e.getLocalizedMessage());
         }
      }
   }

   @Override
   public void handleDispatchDocumentRestoration(DispatchDocument document, JPanel owner)
   {
      if (isRoomTransferDispatchDocument(document))
      {
         try
         {
            DispatchDocumentDescription dispatchDocumentDescription = new DispatchDocumentDescription(document);
            // Uses the same guest check as cancellation, but writes a restored Leistung instead.
            if (BelegungsManager.isGuestPresent(dispatchDocumentDescription.getGuestIdAsInt(), dispatchDocumentDescription.getTerminId()))
            {
               LeistungsManager.writeLeistung(LeistungsManager.prepareRestoredLeistung(document));
            }
            else
            {
               JOptionPane.showMessageDialog(owner, I18n.i18n("GastrodatPlugin.GuestIsNotPresentInBelegungFile", "Guest has already left. Data has not been transferred to Gastrodat."));
            }
         }
         catch (IOException e)
         {
            throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulRestorationAction", "Program was unable to transfer data to Gastrodat. Dispatch document has not been restored.")
               + "\n" + e.getLocalizedMessage());
         }
         catch (InterruptedException e)
         {
            throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulRestorationAction") + "\n" + e.getLocalizedMessage());
         }
         catch (RemoteFileManagerException_Exception e)
         {
            throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulRestorationAction") + "\n" + e.getLocalizedMessage());
         }
      }
   }

   /**
    * Returns the shared static instance, not a copy.
    */
   public static DateFormat getDateFormat()
   {
      return DATE_FORMAT;
   }

   static String getFileEncoding()
   {
      return FILE_ENCODING;
   }

   /**
    * The Leistung output filename is read from the settings on every call, so changes to the
    * settings are picked up.
    */
   public static String getOutputFileName()
   {
      return OrganizationUnitSettings.getInstance().getPmsServiceGastrodatLeistungFilename();
   }

   @Override
   public String getPaymentMethodCode()
   {
      return GASTRODAT_EXTERNAL_PAYMENT_METHOD_CODE;
   }

   /**
    * A new adapter is created on every call. BelegungsManager takes one for each read attempt.
    */
   static ReaderAdapter getReaderAdapter()
   {
      return new FileReaderAdapter();
   }
   
   static WriterAdapter getWriterAdapter()
   {
      return new FileWriterAdapter();
   }
}
