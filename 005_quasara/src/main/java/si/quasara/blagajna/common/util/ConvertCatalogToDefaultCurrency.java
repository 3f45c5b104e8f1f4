/*
 * Converts the gross price of each catalog product price that is not already in the organization
 * unit's currency into that currency, while a progress bar counts the products. The constructor
 * builds the label, bar and Close button, then queues run on the event thread so the work starts
 * after construction. run loads all products in one session, then a SwingWorker converts them in
 * the background within a single transaction that commits only if every product succeeds. The
 * progress field is shared between the worker and the progress-bar updates.
 */
package si.quasara.blagajna.common.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;

public class ConvertCatalogToDefaultCurrency extends JPanel implements ActionComponent {
    private JProgressBar progressBar;
    /**
     * Count of products processed so far. The worker increments it and queued event-thread tasks
     * copy it into the bar.
     */
    private int progress;
    private JClose close;

    public ConvertCatalogToDefaultCurrency() {
        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        mainPanel.setLayout(new BorderLayout(5, 5));
        Currency currency = OrganizationUnitSettings.getInstance().getCurrency();
        mainPanel.add(new MgLabel(I18n.i18n("ConvertCatalogToDefaultCurrency.Description", "Converting catalog prices to curency {0}:", currency.getCode())), BorderLayout.PAGE_START);
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
        progressBar.setStringPainted(true);
        mainPanel.add(progressBar, BorderLayout.CENTER);
        close = new JClose();
        close.addActionListener(new ForwardingActionListener(this, true));
        RightAlignedPanel rightAlignedPanel = new RightAlignedPanel(close);
        mainPanel.add(rightAlignedPanel, BorderLayout.PAGE_END);

        add(mainPanel);

        // Deferring run lets the constructor return and the panel be added before loading and
        // conversion begin.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ConvertCatalogToDefaultCurrency.this.run();
            }
        });
    }

    private void run() {
        final Session session = HibernateUtils.createSession();
        // Products are loaded on the calling thread before the worker starts, so the bar's maximum
        // is known. For example, 250 products give a range from 0 to 250.
        final List<CatalogProduct> catalogProducts = CatalogProductDAO.getInstance(session).findAll();
        final Currency currency = OrganizationUnitSettings.getInstance().getCurrency();
        progressBar.setMinimum(0);
        progressBar.setMaximum(catalogProducts.size());
        // Close stays disabled while the worker runs, and done enables it again.
        close.setEnabled(false);
        SwingWorker worker = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                Transaction tx = session.beginTransaction();
                try {
                    progress = 0;
                    for (CatalogProduct catalogProduct : catalogProducts) {
                        // Set only when at least one price changes, so products already fully in
                        // the target currency are not saved.
                        boolean save = false;
                        for (CatalogProductPrice catalogProductPrice : catalogProduct.getPrices()) {
                            Money grossPrice = catalogProductPrice.getGrossPrice();
                            if (!currency.equals(grossPrice.getCurrency())) {
                                // The exchanged amount is rounded to 2 decimals. In a product with
                                // three prices of which one is in another currency, only that one
                                // price is replaced, and the product is saved once.
                                catalogProductPrice.setGrossPrice(CurrencyConverter.exchange(grossPrice, currency).round(2));
                                save = true;
                            }
                        }
                        if (save) {
                            catalogProduct.save(session);
                        }
                        progress++;
                        // Swing components are updated only on the event thread, so each step
                        // posts the new count instead of setting the bar from the worker thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setValue(progress);
                            }
                        });
                    }
                    tx.commit();
                } catch (RuntimeException e) {
                    // A price that can not be exchanged, e.g. with no exchange rate, converts none.
                    tx.rollback();
                    throw e;
                } finally {
                    // The session is closed after commit or rollback, whichever happened.
                    session.close();
                }
                return null;
            }

            @Override
            protected void done() {
                // Close is enabled again after a conversion and after a failed one, which then
                // reaches the program's error handler on the event thread.
                close.setEnabled(true);
                try {
                    get();
                } catch (InterruptedException e) {
                    // get is called only from done, after the background work has finished, and
                    // any interruption is rethrown unchecked.
                    throw new RuntimeException(e);
                } catch (ExecutionException e) {
                    // A RuntimeException from doInBackground is rethrown as it is, and a checked
                    // cause is wrapped in a RuntimeException.
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                }
            }
        };
        worker.execute();
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Sends an event with this panel as source and the given command to every registered
     * ActionListener.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

}
