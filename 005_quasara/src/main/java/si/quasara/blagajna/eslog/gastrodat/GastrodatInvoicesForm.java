/*
 * Lists invoice snapshots in a filterable table and lets the user export the selected row as an
 * e-invoice. The constructor builds the table from the column providers and attaches
 * GastrodatInvoicesFilterForm for filtering. It then registers a row action button whose listener
 * hands the selected snapshot to EslogExporter.
 */
package si.quasara.blagajna.eslog.gastrodat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.util.export.zdavp2f.GastrodatInvoiceSnapshot;
import si.quasara.blagajna.eslog.EslogExporter;
import si.quasara.common.gui.mgwidget.MgButton;

public class GastrodatInvoicesForm extends JTableAndEditForm<DummyForm<GastrodatInvoiceSnapshot>, GastrodatInvoiceSnapshot>
{
  /**
   * The row action button; it is added to the table's row actions at the end of the constructor.
   */
  private final MgButton exportEslogInvoice = new MgButton(I18n.widgetI18n("GastrodatInvoicesForm.EInvoiceButton", "EInvoice"));

  public GastrodatInvoicesForm()
  {
    super(
      I18n.i18n("GastrodatInvoicesForm.Title", "Gastrodat invoices"),
      new JSuperTable(getTableColumnProviders()),
      new GastrodatInvoicesFilterForm(),
      false,
      false,
      false,
      false
    );

    exportEslogInvoice.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        GastrodatInvoiceSnapshot selectedData = getSelectedData();
        // With no row selected, a click does nothing.
        if (selectedData == null)
        {
          return;
        }

        // The form is passed to the exporter together with the snapshot, and export() is called
        // directly from the listener.
        new EslogExporter(GastrodatInvoicesForm.this, selectedData).export();
      }
    });

    getSuperTable().addRowActionButton(exportEslogInvoice);
  }

  private static List<? extends TableColumnProvider> getTableColumnProviders()
  {
    // Each column reads a snapshot property by path (invoiceId, invoiceTimestamp, purchaserName,
    // purchaserVatId and totalGrossAmount) and declares the class of the value it shows.
    return Arrays.asList(
      new PropertyPathTableColumnProvider(I18n.i18n("GastrodatInvoicesForm.NumberColumn", "Number"), Long.class, "invoiceId"),
      new PropertyPathTableColumnProvider(I18n.i18n("GastrodatInvoicesForm.DateColumn", "Date"), Date.class, "invoiceTimestamp"),
      new PropertyPathTableColumnProvider(I18n.i18n("GastrodatInvoicesForm.PurchaserColumn", "Purchaser"), String.class, "purchaserName"),
      new PropertyPathTableColumnProvider(I18n.i18n("GastrodatInvoicesForm.PurchaserVatIdColumn", "Purchaser VAT ID"), String.class, "purchaserVatId"),
      new PropertyPathTableColumnProvider(I18n.i18n("GastrodatInvoicesForm.TotalGrossColumnColumn", "Total gross"), BigDecimal.class, "totalGrossAmount")
    );
  }
}
