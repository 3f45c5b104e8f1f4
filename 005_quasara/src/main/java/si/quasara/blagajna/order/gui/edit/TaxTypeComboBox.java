/*
 * Combo box of tax types loaded from the database and rendered by name. The constructor fills it
 * with selling or purchasing tax types, but only while the application is running; otherwise it
 * keeps its initial model. initOptions can later replace the list with all tax types, filtered by
 * the basic and composed flags. Both paths go through initModel, which preselects the only option
 * and hides the box when exactly one tax type is left.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class TaxTypeComboBox extends MgComboBox
{
    public TaxTypeComboBox()
    {
        // The no-argument form lists selling tax types.
        this(true);
    }

    public TaxTypeComboBox(boolean salesTaxes)
    {
        // When the application is not running, no database access happens and neither the renderer
        // nor the model is set.
        if (Application.isRunning())
        {
            Session session = HibernateUtils.createSession();
            try
            {
                setRenderer(MgListCellRenderer.createNameRenderer());
                List<TaxType> taxTypes = salesTaxes ? TaxTypeDAO.getInstance(session).findSelling() : TaxTypeDAO.getInstance(session).findPurchasing();
                initModel(taxTypes);
            }
            finally
            {
                session.close();
            }
        }
    }

    private void initModel(List<TaxType> taxTypes)
    {
        setModel(new DefaultComboBoxModel(taxTypes.toArray()));
        // With a single option there is nothing to choose, so it is selected and the box is
        // hidden. Nothing here makes the box visible again, so a later initModel call with several
        // options leaves it hidden.
        if (taxTypes.size() == 1)
        {
            setSelectedItem(taxTypes.get(0));
            setVisible(false);
        }
    }

    public TaxType getTaxType()
    {
        // Returns null when nothing is selected. The cast holds as long as the model is filled
        // only from TaxType lists.
        return (TaxType) getSelectedItem();
    }

    public void setTaxType(TaxType taxType)
    {
        setSelectedItem(taxType);
    }

    /**
     * Override default options created from the sales or purchase tax list.
     * @param includeBasicTaxTypes whether to include basic tax types
     * @param includeComposedTaxTypes whether to include composed tax types
     */
    public void initOptions(boolean includeBasicTaxTypes, boolean includeComposedTaxTypes)
    {
        Session session = HibernateUtils.createSession();
        try
        {
            setRenderer(MgListCellRenderer.createNameRenderer());
            // The list returned by findAll is pruned in place through its iterator, so it must be
            // modifiable.
            List<TaxType> taxTypes = TaxTypeDAO.getInstance(session).findAll();
            Iterator<TaxType> iterator = taxTypes.iterator();
            while (iterator.hasNext())
            {
                TaxType taxType = iterator.next();
                // A type that is both basic and composed is dropped if either flag is false. With
                // both flags false, only types that are neither basic nor composed remain.
                if ((!includeBasicTaxTypes && taxType.isBasic()) || (!includeComposedTaxTypes && taxType.isComposed()))
                {
                    // remove from collection
                    iterator.remove();
                }
            }
            initModel(taxTypes);
        }
        finally
        {
            session.close();
        }
    }

}
