package si.quasara.blagajna.common;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.order.gui.selectors.JLookupTableField;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;

public class DatabaseSelectorDialog extends JDialog {
   private JPanel contentPane;
   private MgComboBox databaseNameComboBox;
   private JLookupTableField databaseHostnameField;
   private JTextField errorLabel;
   private JLabel loadingIndicator;
   private JOkCancel okCancel;
   private MgLabel databaseHostnameLabel;

   private SwingWorker worker;
   private String databaseHostname;
   private int databasePort;

   public DatabaseSelectorDialog(String databaseHostname, int databasePort) {
      this.databaseHostname = databaseHostname;
      this.databasePort = databasePort;
      $$$setupUI$$$();

      setTitle("V conf datoteki ni vpisan database.hostname");
      setContentPane(contentPane);
      setModal(true);
      getRootPane().setDefaultButton(okCancel.getOkButton());
      databaseHostnameField.setPreferredSize(new Dimension(800, 20));
      errorLabel.setText("");
      errorLabel.setBorder(null);
      loadingIndicator.setVisible(false);
      okCancel.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            if ("OK".equals(e.getActionCommand())) {
               dispose();
            }
            else {
               System.exit(0);
            }
         }
      });
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      if (databaseHostname == null) {
         databaseHostnameField.setColumns(50);
         databaseHostnameField.setName("DatabaseSelectorField");
         databaseHostnameField.setLookupFieldModel(new DatabaseLookupFieldModel());
         databaseHostnameField.setTableColumnProviders(Arrays.asList(
            new PropertyPathTableColumnProvider<QuasaraCustomerDatabaseManager.CustomerDatabase>("Stranka", String.class, "partyName"),
            new PropertyPathTableColumnProvider<QuasaraCustomerDatabaseManager.CustomerDatabase>("Opomba", String.class, "comment"),
            new PropertyPathTableColumnProvider<QuasaraCustomerDatabaseManager.CustomerDatabase>("Servisni IP", String.class, "ip")
         ));
         databaseHostnameField.setActionCommand("DatabaseHostnameSelected");
         databaseHostnameField.addActionListener(new DatabaseHostnameFieldActionListener());

         databaseHostnameLabel.setVisible(false);
      }
      else {
         databaseHostnameLabel.setText(databaseHostname + ":" + databasePort);

         databaseHostnameField.setVisible(false);

         loadDatabases(databaseHostname, databasePort);
      }
   }

   public void showDialog() {
      pack();
      setLocationRelativeTo(null);
      setVisible(true);
   }

   public QuasaraCustomerDatabaseManager.CustomerDatabase getSelectedDatabaseOption() {
      return (QuasaraCustomerDatabaseManager.CustomerDatabase) databaseHostnameField.getSelectedItem();
   }

   public String getDatabaseHostname() {
      if (databaseHostnameLabel.isVisible()) {
         return databaseHostname;
      }
      return getSelectedDatabaseOption() == null ? null : getSelectedDatabaseOption().getIp();
   }

   public String getDatabaseName() {
      return (String) databaseNameComboBox.getSelectedItem();
   }

   private void loadDatabases(final String databaseHostIp, final int databasePort) {
      loadingIndicator.setVisible(true);

      worker = new SwingWorker() {
         @Override
         protected Object doInBackground() throws Exception {
            try {
               return QuasaraCustomerDatabaseManager.getAdvantikDatabaseNames(databaseHostIp, databasePort);
            } catch (SQLException ex) {
               ex.printStackTrace();
               return ex;
            }
         }

         @Override
         protected void done() {
            loadingIndicator.setVisible(false);
            try {
               Object object = get();

               if (object instanceof Exception) {
                  Exception exception = (Exception) object;
                  errorLabel.setText(exception.getMessage());
                  errorLabel.setCaretPosition(0);
               }
               else {
                  databaseNameComboBox.addItems((Collection) object);
               }
            }
            catch (InterruptedException e) {
            }
            catch (ExecutionException e) {
               errorLabel.setText(String.valueOf(e.getCause()));
               errorLabel.setCaretPosition(0);
            }
            catch (CancellationException e) {
            }
         }
      };

      worker.execute();
   }


    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        contentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        okCancel = new JOkCancel();
        panel1.add(okCancel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        contentPane.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Server:");
        panel2.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel2.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel3.setOpaque(false);
        panel2.add(panel3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        databaseNameComboBox = new MgComboBox();
        panel3.add(databaseNameComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        loadingIndicator = new JLabel();
        loadingIndicator.setIcon(new ImageIcon(getClass().getResource("/icons24/loading_transparent.gif")));
        loadingIndicator.setText("");
        panel3.add(loadingIndicator, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        errorLabel = new JTextField();
        errorLabel.setForeground(new Color(-65536));
        errorLabel.setOpaque(false);
        errorLabel.setText("Label");
        panel3.add(errorLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Baza:");
        panel2.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(panel4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        databaseHostnameField = new JLookupTableField();
        panel4.add(databaseHostnameField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        databaseHostnameLabel = new MgLabel();
        databaseHostnameLabel.setText("Label");
        panel4.add(databaseHostnameLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    private class DatabaseHostnameFieldActionListener implements ActionListener {
       private long lastHiddenTimestamp = System.currentTimeMillis();

       public void actionPerformed(ActionEvent e) {
          if (!e.getActionCommand().equals("DatabaseHostnameSelected") || wasListenerCalledAMomentAgo()) {
              return;
          }

          errorLabel.setText(" ");
          databaseNameComboBox.removeAllItems();
          if (worker != null) {
             worker.cancel(true);
             worker = null;
          }

          QuasaraCustomerDatabaseManager.CustomerDatabase option = getSelectedDatabaseOption();
          if (option == null) {
             return;
          }

          loadDatabases(option.getIp(), databasePort);
          lastHiddenTimestamp = System.currentTimeMillis();
       }

       public boolean wasListenerCalledAMomentAgo() {
          return lastHiddenTimestamp + 60 > System.currentTimeMillis();
       }
    }

}
