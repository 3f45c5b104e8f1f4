package si.quasara.fiscalisation.aut.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.EntityMultiComboBox;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.common.FieldValidationException;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.aut.dep.DepExport;

public class DepExportForm extends JPanel {
   private JPanel mainPanel;
   private JPanel topPanel;
   private JPanel bottomPanel;
   private JDateIntervalTimeHideableChooser dateIntervalField;
   private MgFileBrowseField fileBrowserField;
   private MgButton exportButton;
   private EntityMultiComboBox<Workstation> workstationComboBox;

   public DepExportForm() {
      super(new BorderLayout());
      $$$setupUI$$$();
      putClientProperty("title", I18n.i18n("MenuBar.Tools.FiscalisationAut.DepExport.Text", "DEP export"));

      add(mainPanel);

      workstationComboBox.setEntityClass(Workstation.class);
      workstationComboBox.setReturnEmptyCollectionWhenAllItemsSelected(false);
      workstationComboBox.setEntitySelected(Workstation.currentWorkstation(), true);
      fileBrowserField.setMode(JFileChooser.DIRECTORIES_ONLY);
      exportButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            validateFields();
            handleExport();
         }
      });
   }

   private void handleExport() {
      LongRunningTaskUtils.runTask(this, new LongRunningTask() {
         @Override
         public void run(ProgressCallBack progressCallBack) {
            File directory = fileBrowserField.getFile();
            Session session = HibernateUtils.createSession();
            try {
               Set<Workstation> workstations = workstationComboBox.getSelectedEntities(session);
               for (Workstation workstation : workstations) {
                  DepExport depExport = getDep(session, workstation, dateIntervalField.getDateTimeInterval());
                  writeExport(directory, workstation, depExport);
               }
            } finally {
               session.close();
            }
         }

         @Override
         public String getTitle() {
            return I18n.i18n("MenuBar.Tools.FiscalisationAut.DepExport.Text", "DEP export");
         }

         @Override
         public String getMajorText() {
            return I18n.i18n("DepExportForm.ProgressDialog.Message", "Exporting DEP...");
         }

         @Override
         public String getMinorText() {
            return null;
         }

         @Override
         public boolean isMinorTextVisible() {
            return false;
         }

         @Override
         public void performAfterCompletion() {
            MgOptionPane.showConfirmDialog(DepExportForm.this,
                    I18n.i18n("DepExportForm.ExportFinished.Message", "DEP export finished."),
                    I18n.i18n("MenuBar.Tools.FiscalisationAut.DepExport.Text", "DEP export"),
                    MgOptionPane.OptionType.OK_OPTION, MgOptionPane.MessageType.INFORMATION_MESSAGE);
         }
      });
   }

   @NotNull private DepExport getDep(Session session, Workstation workstation, DateTimeInterval interval) {
      List<String> jwsSignatures = getJwsSignatures(session, workstation, interval);
      return new DepExport(jwsSignatures);
   }

   private void validateFields() {
      validateFileChooserField();
      validateDateIntervalField();
   }

   private void validateDateIntervalField() {
      DateInterval dateInterval = dateIntervalField.getDateInterval();
      if (dateInterval.getFromDate() == null || dateInterval.getToDate() == null) {
         throw new FieldValidationException(I18n.i18n("DepExportForm.DateIntervalValidation.Failed", "You have to choose date interval for which you want to export DEP."), dateIntervalField);
      }
   }

   private void validateFileChooserField() {
      if (!fileBrowserField.getFile().isDirectory()) {
         throw new FieldValidationException(I18n.i18n("DepExportForm.FileBrowseFieldValidation.Failed", "You have to choose a directoty to which DEP will be exported."), fileBrowserField);
      }
   }

   private void writeExport(File directory, Workstation workstation, DepExport depExport) {
      String json = serialize(depExport);
      File file = new File(directory, getFilename(workstation));
      Writer writer = null;
      try {
         OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
         writer = new BufferedWriter(outputStreamWriter);
         writer.write(json);
         writer.close();
      } catch (IOException e) {
         e.printStackTrace();
         throw new UserException(I18n.i18n("DepExportForm.FileWriteFailed.Message", "Write to file failed.")
                 + "\n" + e.getMessage(),
                 e,
                 I18n.i18n("DepExportForm.FileWriteFailed.Message", "Write to file failed.")
                         + "\n" + e.getMessage());
      } finally {
         if (writer != null) {
            try {
               writer.close();
            } catch (IOException e) {
               // ignore
            }
         }
      }
   }

   private String getFilename(Workstation workstation) {
      SimpleDateFormat format = new SimpleDateFormat("ddMMyyyyHHmmss");
      Date fromDate = dateIntervalField.getFromDate();
      Date toDate = dateIntervalField.getToDate();
      return StringUtils.build("-", "dep-export", workstation.getNumberPrefix(), format.format(fromDate), format.format(toDate) + ".json");
   }

   private String serialize(DepExport depExport) {
      JsonSerDeserializer<DepExport> serializer = new JsonSerDeserializer<>();
      try {
         return serializer.toJson(depExport);
      } catch (JsonProcessingException e) {
         e.printStackTrace();
         throw new UserException(I18n.i18n("DepExportForm.JsonSerializationFailed.Message", "Cannot serialize DEP to JSON format."), e,
                 I18n.i18n("DepExportForm.JsonSerializationFailed.Message", "Cannot serialize DEP to JSON format."));
      }
   }

   private List<String> getJwsSignatures(Session session, Workstation workstation, DateTimeInterval interval) {
      List<String> jwsSignatures = new ArrayList<>();
      InvoiceDAO invoiceDao = InvoiceDAO.getInstance(session);
      List<Invoice> invoices = invoiceDao.find(interval, workstation);
      for (Invoice invoice : invoices) {
         String taxReference = invoice.getTaxReference();
         if (!StringUtils.isEmptyOrNull(taxReference)) {
            jwsSignatures.add(taxReference);
         }
      }
      return jwsSignatures;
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
      mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
      topPanel = new JPanel();
      topPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
      mainPanel.add(topPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      final MgLabel mgLabel1 = new MgLabel();
      mgLabel1.setText("Interval:");
      mgLabel1.setZz_i18n("DepExportForm.IntervalLabel");
      topPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      dateIntervalField = new JDateIntervalTimeHideableChooser();
      topPanel.add(dateIntervalField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final MgLabel mgLabel2 = new MgLabel();
      mgLabel2.setText("Output file:");
      mgLabel2.setZz_i18n("DepExportForm.FileBrowserLabel");
      topPanel.add(mgLabel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      fileBrowserField = new MgFileBrowseField();
      topPanel.add(fileBrowserField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      final MgLabel mgLabel3 = new MgLabel();
      mgLabel3.setText("Workstation:");
      mgLabel3.setZz_i18n("DepExportForm.WorkstationLabel");
      topPanel.add(mgLabel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      workstationComboBox = new EntityMultiComboBox<Workstation>();
      topPanel.add(workstationComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final Spacer spacer1 = new Spacer();
      mainPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      bottomPanel = new JPanel();
      bottomPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
      mainPanel.add(bottomPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      exportButton = new MgButton();
      exportButton.setText("Export");
      exportButton.setZz_i18n("DepExportForm.ExportButton");
      bottomPanel.add(exportButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
      final Spacer spacer2 = new Spacer();
      bottomPanel.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
      mgLabel3.setLabelFor(workstationComboBox);
   }

   /**
    * @noinspection ALL
    */
   public JComponent $$$getRootComponent$$$() {
      return mainPanel;
   }
}
