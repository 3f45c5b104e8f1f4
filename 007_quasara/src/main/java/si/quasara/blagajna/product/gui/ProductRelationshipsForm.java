/*
 * Shows a product type's relationships as a table that mixes the relationships stored on the
 * product with derived "is component of" rows. The derived rows are built from the bills of
 * material that are valid now and list this product as a component. updateForm fills the table
 * from a product type. updateData later copies back only the rows that report themselves
 * persistable. Rows that are not persistable can't open an edit form, and deleting a row only
 * removes it from the list.
 */
package si.quasara.blagajna.product.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.ProductLinkTableCellRenderer;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.ProductRelationship;
import si.quasara.blagajna.product.data.ProductRelationshipType;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.Deletable;
import si.quasara.common.hibernate.HibernateUtils;

public class ProductRelationshipsForm extends JTableAndEditForm<ProductRelationshipForm, ProductRelationship> {
  /**
   * Catalogs are kept here and handed to every existing edit form whenever they are set.
   */
  private Collection<Catalog> catalogs;

  public ProductRelationshipsForm() {
    super(
      "ProductRealtionships",
      new JSuperTable(),
      false,
      false,
      false,
      false);
    // The column providers are set after the super call because the anonymous renderer refers to
    // this form, which Java does not allow inside the super constructor arguments.
    getSuperTable().setTableColumnProviders(createTableColumnProviders());
  }

  private List<? extends TableColumnProvider> createTableColumnProviders() {
    return new ArrayList<TableColumnProvider>(Arrays.asList(
      new PropertyPathTableColumnProvider(
        "type",
        I18n.i18n("ProductRelationship.type", "Type"),
        String.class,
        "type"),
      new PropertyPathTableColumnProvider(
        "ProductName",
        I18n.i18n("ProductRelationship.targetProductType", "Product Name"),
        String.class,
        "targetProductType.name",
        new ProductLinkTableCellRenderer<ProductRelationship>() {
          @Override
          protected Long getProductTypeId(ProductRelationship row) {
            return row.getTargetProductType().getId();
          }

          @Override
          protected void productTypeUpdated(ProductRelationship row, ProductType editData) {
            // After the linked product type is edited, the table is redrawn from its current
            // rows, so rows not yet written back are kept.
            ProductRelationshipsForm.this.updateTable(new ArrayList<ProductRelationship>(ProductRelationshipsForm.this.getListModel().getList()));
          }
        }),
      new PropertyPathTableColumnProvider(
        "Comment",
        I18n.i18n("ProductRelationship.comment", "Comment"),
        String.class,
        "comment")
    ));
  }

  @Override
  protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
    // Deleting a row does no database work; the row just leaves the list, and the change reaches
    // the product only through updateData.
    return true;
  }

  /**
   * Only edit forms that already exist receive the new catalogs in this loop.
   */
  public void setCatalogs(Collection<Catalog> catalogs) {
    this.catalogs = catalogs;
    for (ProductRelationshipForm form : getEditForms()) {
      form.setCatalogs(catalogs);
    }
  }

  public void updateForm(ProductType data) {
    // A null product type gives an empty table.
    updateTable(combineActualProductRelationshipsAndVodiZalogoZa(data));
  }

  /**
   * Stored relationships come first, followed by the derived component rows.
   */
  private Collection<ProductRelationship> combineActualProductRelationshipsAndVodiZalogoZa(ProductType data) {
    ArrayList<ProductRelationship> list = new ArrayList<>();
    if (data != null) {
      list.addAll(data.getRelatedProducts());
      list.addAll(createInventoryKeepingRelationships(data));
    }
    return list;
  }

  private Collection<? extends ProductRelationship> createInventoryKeepingRelationships(ProductType componentProductType) {
    Session session = HibernateUtils.createSession();
    try {
      // The coalesce calls treat a missing from or to date as open-ended, so a bill whose dates
      // are both null matches any moment. "any indices" matches bills whose component map has the
      // given product type as a key, and bills whose parent product type is deleted are left out.
      String hql = "" +
        "SELECT pt, bom " +
        "FROM BillOfMaterial bom JOIN bom.parentProductType pt " +
        "WHERE :now BETWEEN coalesce(bom.dateInterval.fromDate, '1900-1-1') AND coalesce(bom.dateInterval.toDate, '9999-1-1') " +
        "AND :component = any indices(bom.components) " +
        "AND pt.deleted = false";
      Query q = session.createQuery(hql);
      q.setParameter("now", new Date());
      q.setParameter("component", componentProductType);
      List<ProductRelationship> list = new ArrayList<>();
      for (Object[] row : (List<Object[]>) q.list()) {
        ProductType packageProductType = (ProductType) row[0];
        BillOfMaterial bom = (BillOfMaterial) row[1];

        // The quantity is looked up by the same product type that the query matched as a map key,
        // so it is the amount of this product inside the parent.
        BigDecimal quantity = bom.getComponents().get(componentProductType);
        String comment = I18n.i18n("ProductRelationshipsForm.IsComponentOfComment", "The associated product contains {0} of this product.", new Quantity(quantity, componentProductType.getMetric()));

        // Each derived row points from this component to the parent product type, with a comment
        // naming the quantity it contains.
        list.add(new ProductRelationship(ProductRelationshipType.IS_COMPONENT_OF, componentProductType, packageProductType, comment));
      }
      return list;
    } finally {
      session.close();
    }
  }

  public void updateData(ProductType data) {
    // Only persistable rows are copied into the product's relationship collection, so the derived
    // component rows in the table are never written back.
    List<ProductRelationship> saveableProductRelationships = extractPersistableProductRelationships(getListModel().getList());
    CollectionUtils.updateCollection(saveableProductRelationships, data.getRelatedProducts());
    for (ProductRelationship productRelationship : data.getRelatedProducts()) {
      // Every kept relationship is re-pointed at the product being saved, which also covers rows
      // that were newly added in the table.
      productRelationship.setSourceProductType(data);
    }
  }

  private List<ProductRelationship> extractPersistableProductRelationships(List<ProductRelationship> list) {
    List<ProductRelationship> resultList = new ArrayList<ProductRelationship>();
    for (ProductRelationship productRelationship : list) {
      if (productRelationship.isPersistable()) {
        resultList.add(productRelationship);
      }
    }
    return resultList;
  }

  @Override
  protected boolean mayOpenEditForm(ProductRelationship productRelationship) {
    // A null argument is let through so that a new row can still be opened.
    return productRelationship == null || productRelationship.isPersistable();
  }
}
