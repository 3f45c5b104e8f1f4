package si.quasara.blagajna.common.util.export.storm;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.FieldValidationException;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.TextExporter;

public class ExportToStorm extends JPanel implements ActionComponent
  {
  private JPanel mainPanel;
  private OrganizationUnitComboBox orgUnitField;
  private MgTextField storeCode;
  private JDateChooser saleDateChooser;
  private JDateChooser stockDateChooser;
  private JClose closeButton;
  private MgButton saleExportButton;
  private MgButton stockExportButton;

  private String filePath;
  private String minorText;

  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
  private SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyMMdd");
  private SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

  private enum ExportType
    {
    SALE, STOCK;
    }

  public ExportToStorm()
    {
    $$$setupUI$$$();
    storeCode.setText( User.currentUser().getInternalProperties().getStormStoreCode());
    saleDateChooser.setDate(new Date());
    stockDateChooser.setDate(getLastSunday());
    saleExportButton.addActionListener(new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
        {
        if("ExportSales".equals(actionEvent.getActionCommand()))
          {
          if (!prepareForExport())
            return;
          if (saleDateChooser.getDate() == null)
            throw new FieldValidationException(I18n.i18n("ExportToStorm.InvalidSaleDate", "Please enter a valid sale date!"), saleDateChooser );
          handleExport( ExportType.SALE);
          }
        }
      });
    stockExportButton.addActionListener(new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
        {
        if("ExportStock".equals(actionEvent.getActionCommand()))
          {
          if (!prepareForExport())
            return;
          if (stockDateChooser.getDate() == null)
            throw new FieldValidationException(I18n.i18n("ExportToStorm.InvalidStockDate", "Please enter a valid stock date!"), stockDateChooser );
          handleExport( ExportType.STOCK);
          }
        }
      });
    closeButton.addActionListener(new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent e)
        {
        fireActionPerformed("Close");
        }
      });
    add(mainPanel);
    }

  private boolean prepareForExport()
    {
    final String storeCodeString = storeCode.getText();
    if( storeCodeString != null && !storeCodeString.isEmpty() )
      {
      User.currentUser().getInternalProperties().setStormStoreCode( storeCodeString );

      final JFileChooser fileChooser = new JFileChooser();

      fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fileChooser.setAcceptAllFileFilterUsed(false);
      int returnState = fileChooser.showOpenDialog(this);

      if (returnState == JFileChooser.APPROVE_OPTION)
        {
        filePath = fileChooser.getSelectedFile().getAbsolutePath();
        return true;
        }
      }
    else
      throw new FieldValidationException(I18n.i18n("ExportToStorm.InvalidCodeMessage", "Please enter a valid store code!"), storeCode );
    return false;
    }

  public void handleExport( final ExportType exportType)
    {
    LongRunningTaskUtils.runTask(this, new LongRunningTask()
    {
    @Override
    public void run(ProgressCallBack progressCallBack)
      {
      try
        {
        minorText = I18n.i18n("ExportToStorm.ExportingMessage", "Exporting Storm data");
        try
          {
          if (exportType ==  ExportType.SALE)
            exportSale( progressCallBack );
          else
            exportStock( progressCallBack );
          }
         catch( final FileNotFoundException e)
          {
          throw new UserException( e, I18n.i18n("ExportToStorm.FileNotFoundException", "File {0} not found!", filePath) );
          }
        }
       catch (UnsupportedEncodingException e)
        {
        throw new UserException(e , I18n.i18n("ExportToStorm.UnsupportedEncoding", "Encoding CP1250 is not supported!") );
        }
      }

    @Override
    public String getTitle()
      {
      return I18n.i18n("ExportToStorm.ExportingTitle", "Exporting...");
      }

    @Override
    public String getMajorText()
      {
      return I18n.i18n("ExportToStorm.ExportingMajorText", "Exporting data to Storm");
      }

    @Override
    public String getMinorText()
      {
      return minorText;
      }

    @Override
    public boolean isMinorTextVisible()
      {
      return true;
      }

    @Override
    public void performAfterCompletion()
      {
      MgOptionPane.showMessageDialog( ExportToStorm.this,
                                      I18n.i18n("ExportToStorm.ExportCompleteMessage", "Export of files for Storm complete!"),
                                      I18n.i18n("ExportToStorm.ExportCompleteTitle", "Export complete"),
                                      MgOptionPane.MessageType.INFORMATION_MESSAGE );
      }
    });
    }

  private void exportSale( final ProgressCallBack progressCallBack )
    throws FileNotFoundException, UnsupportedEncodingException
    {
    progressCallBack.updateProgress(0);
    final File file = new File(filePath + "/" +  storeCode.getText() + "_" + fileDateFormat.format( saleDateChooser.getDate()) + ".txt");
    final DateTimeInterval dateInterval = DateTimeInterval.wholeDay(saleDateChooser.getDate());
    final PrintWriter writer = new PrintWriter(file, "cp1250");
    try
      {
      final Session session = HibernateUtils.createSession();
      try
        {
        Query query = session.createQuery("SELECT i.documentTimestamp, o.salesAgent, pt.code, pt.barcode, pt.description, ol.netUnitPrice.amount, ol.quantity.amount FROM Invoice i JOIN i.orderLines ol" +
                                          " JOIN ol.productType pt JOIN i.order o LEFT JOIN o.vendorParty p WHERE i.cancelled = false " +
                                          ( orgUnitField.isEnabled() ?  "AND p = :orgUnit \n" : "" ) +
                                          DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateInterval, "i.documentTimestamp" ) );
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval );
        if (orgUnitField.isEnabled())
          query.setParameter("orgUnit", orgUnitField.getSelectedItem());
        final TextExporter exporter = new TextExporter();

        final List<Object[]> list = query.list();

        exporter.add("##Total_Lines:" + list.size(), 100);
        writer.print( exporter.getRowAsFixedLength() + "\r\n" );
        exporter.clear();
        for (Object[] row : list)
          {
          final Date documentTimestamp = (Date) row[0];
          final String salesClerk = ((PartySummary) row[1]).getFormattedName();
          final String productCode = (String) row[2];
          final String eanCode = (String) row[3];
          final String description = (String) row[4];
          BigDecimal price = (BigDecimal) row[5];
          final BigDecimal quantity = (BigDecimal) row[6];
          exporter.add(dateFormat.format(documentTimestamp), 20);
          exporter.add(timeFormat.format(documentTimestamp), 20);
          exporter.add(salesClerk, 30);
          exporter.add(productCode, 20);
          exporter.add(eanCode, 20);
          exporter.add(description, 50);
          price = price.setScale(2, BigDecimal.ROUND_HALF_UP);
          exporter.add(price.toString(), 10);
          final Integer quantityInt = quantity.intValue();
          exporter.add(quantityInt.toString(), 10);
          final BigDecimal value = price.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
          exporter.add(value.toString(), 10);
          writer.print(exporter.getRowAsFixedLength() + "\r\n");
          exporter.clear();
          }
        }
      finally
        {
        session.close();
        }
      }
    finally
      {
      writer.close();
      }
    }

  private void exportStock( final ProgressCallBack progressCallBack )
    throws FileNotFoundException, UnsupportedEncodingException
    {
    progressCallBack.updateProgress(0);
    final File file = new File(filePath + "/" +  "STOCK_" + storeCode.getText() + "_" + fileDateFormat.format( stockDateChooser.getDate()) + ".txt");
    final PrintWriter writer = new PrintWriter(file, "cp1250");
    try
      {
      final Session session = HibernateUtils.createSession();
      try
        {
        final Query query = session.createQuery(
                                                "SELECT pt.code, get_inventory_amount("
                                                + ( orgUnitField.isEnabled() ? ":orgUnit, " : "" ) +
                                                "pt.id, :ts), pt.description, pt.barcode FROM ProductType pt WHERE pt.deleted = false ORDER BY pt.code")
        .setParameter("ts", stockDateChooser.getDate());
        if (orgUnitField.isEnabled())
          query.setParameter("orgUnit", orgUnitField.getSelectedItem());

        final TextExporter exporter = new TextExporter();

        final List<Object[]> list = query.list();
        final int totalSize = list.size();
        int done = 0;
        for (Object[] row : list)
          {
          final String productCode = (String) row[0];
          final BigDecimal quantity = (BigDecimal) row[1];
          final String description = (String) row[2];
          final String eanCode = (String) row[3];
          exporter.add(productCode, 20);
          exporter.add(quantity.intValue() + "", 10);
          exporter.add(description, 50);
          exporter.add(eanCode, 20);
          writer.print(exporter.getRowAsFixedLength() + "\r\n");
          exporter.clear();
          progressCallBack.updateProgress(++done * 100 / totalSize );
          }
        }
      finally
        {
        session.close();
        }
      }
    finally
      {
      writer.close();
      }
    }

  private Date getLastSunday()
    {
    Calendar calendar = DateUtils.getCalendar();
    calendar.setTime( DateUtils.getEndOfTheDay(new Date()) );
    calendar.add(Calendar.DAY_OF_WEEK, - calendar.get(Calendar.DAY_OF_WEEK) + 1  );
    return calendar.getTime();
    }

  @Override
  public void addActionListener(ActionListener actionListener)
    {
    listenerList.add(ActionListener.class, actionListener);
    }

  public void removeActionListener(ActionListener actionListener)
    {
    listenerList.remove(ActionListener.class, actionListener);
    }

  protected void fireActionPerformed(String actionCommand)
    {
    ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
    for (ActionListener actionListener : listenerList.getListeners(ActionListener.class))
      {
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
  private void $$$setupUI$$$()
    {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(5, 3, new Insets(0, 0, 0, 0), -1, -1));
    final MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Store code:");
    mgLabel1.setZz_i18n("ExportToStorm.StoreCodeLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("Organization unit:");
    mgLabel2.setZz_i18n("ExportToStorm.OrgUnitLabel");
    mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel3 = new MgLabel();
    mgLabel3.setText("Sale on:");
    mgLabel3.setZz_i18n("ExportToStorm.SaleExportLabel");
    mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel4 = new MgLabel();
    mgLabel4.setText("Stock on:");
    mgLabel4.setZz_i18n("ExportToStorm.StockExportLabel");
    mainPanel.add(mgLabel4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    storeCode = new MgTextField();
    storeCode.setColumns(2);
    storeCode.setMaxLength(2);
    mainPanel.add(storeCode, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    orgUnitField = new OrganizationUnitComboBox();
    mainPanel.add(orgUnitField, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    saleExportButton = new MgButton();
    saleExportButton.setActionCommand("ExportSales");
    saleExportButton.setText("Export sales");
    saleExportButton.setZz_i18n("ExportToStorm.ExportSalesButton");
    mainPanel.add(saleExportButton, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    stockExportButton = new MgButton();
    stockExportButton.setActionCommand("ExportStock");
    stockExportButton.setText("Export stock");
    stockExportButton.setZz_i18n("ExportToStorm.ExportStockButton");
    mainPanel.add(stockExportButton, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    closeButton = new JClose();
    mainPanel.add(closeButton, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    saleDateChooser = new JDateChooser();
    mainPanel.add(saleDateChooser, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    stockDateChooser = new JDateChooser();
    mainPanel.add(stockDateChooser, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$()
    {
    return mainPanel;
    }
  }
