/*
 * Shows product type groups in a combo box, with a leading null entry for "no group" drawn as a
 * blank, and indents groups in the open list by their level. The constructor installs the renderer
 * and loads the list only while Application.isRunning(). refresh() reads every group through a
 * short-lived Hibernate session and replaces the whole model. Callers read and set the selection
 * as a ProductTypeGroup.
 */
package si.quasara.blagajna.product.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.product.dao.ProductTypeGroupDAO;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class ProductTypeGroupComboBox extends MgComboBox {

    public ProductTypeGroupComboBox() {
        setRenderer(new MgListCellRenderer<ProductTypeGroup>() {
            @Override
            public String getDisplayedText(ProductTypeGroup productTypeGroup, int index) {
                // The null entry added first by refresh() lands here and shows as a single space.
                if (productTypeGroup == null) return " ";
        
                // Swing renders the closed box's selected value with index -1, so only the open
                // list is indented, by four spaces per level; for example, level 2 gives eight
                // spaces before the name.
                String padding = index == -1 ? "" : StringUtils.leftPad("", 4 * productTypeGroup.getLevel(), ' ');
                return padding + productTypeGroup.getName(); 
            }
        });
        
        // Without a running application no session is opened and the box keeps its empty default
        // model.
        if (Application.isRunning()){
            refresh();
        }
    }

    public void refresh() {
        Session session = HibernateUtils.createSession();
        try {
            List<ProductTypeGroup> groups = new ArrayList<>();
            
            // The null goes first so that "no group" can be chosen and is the default selection of
            // the new model.
            groups.add(null);
            groups.addAll(ProductTypeGroupDAO.getInstance(session).findAll());
            
            setModel(new DefaultComboBoxModel<>(groups.toArray()));
            if(groups.isEmpty()){
                setVisible(false);
            }
        } finally {
            // Closed in finally so the session is released even when findAll throws; the model
            // keeps the groups already loaded.
            session.close();
        }
    }

    public ProductTypeGroup getProductTypeGroup() {
        // Returns null when the blank first entry is selected.
        return (ProductTypeGroup) getSelectedItem();
    }

    public void setProductTypeGroup(ProductTypeGroup productTypeGroup) {
        // A non-null argument selects the model item equal to it, so the group must match one of
        // the loaded groups by equals; null selects the blank entry.
        setSelectedItem(productTypeGroup);
    }

}
