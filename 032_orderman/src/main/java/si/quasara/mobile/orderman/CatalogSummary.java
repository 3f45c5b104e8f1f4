/*
 * Builds, for one catalog, three lookups from a parent category id to its child products, comments
 * and subcategories. The constructor runs one HQL query for each kind and groups the rows into a
 * map. Rows are added in the order the query returns them, so each list keeps the query's sort
 * order. After construction the getters read only these maps and never touch the session.
 */
package si.quasara.mobile.orderman;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;

public class CatalogSummary {
  /**
   * Only categories with at least one matching product get a key, and each list is in mobileName
   * order.
   */
  private Map<Long, List<CatalogProduct>> categoryToProductListMap;
  private Map<Long, List<CatalogComment>> categoryToCommentListMap;
  /**
   * Root categories, whose parent is null, are excluded by the query, so they never appear in any
   * list here.
   */
  private Map<Long, List<CatalogCategory>> categoryToSubCategoryListMap;

  /**
   * The three queries run at once, so the session must be open at this point; the object holds no
   * reference to it afterwards.
   */
  public CatalogSummary(Catalog catalog, Session session) {
    categoryToProductListMap = getCatalogProductsByCategory(catalog, session);
    categoryToCommentListMap = getCommentsByCategory(catalog, session);
    categoryToSubCategoryListMap = getSubCategoriesByCategory(catalog, session);
  }

  private static Map<Long, List<CatalogProduct>> getCatalogProductsByCategory(Catalog catalog, Session session) {
    // Both the product and its parent category must be active and not deleted. The ORDER BY on
    // category id then mobileName is what sorts each grouped list.
    Query query = session.createQuery("SELECT cp.parentCatalogCategory.id, cp FROM CatalogProduct cp\n" +
        "WHERE cp.deleted = false AND cp.parentCatalogCategory.deleted = false AND " +
        "cp.parentCatalogCategory.active = true AND cp.active = true AND cp.parentCatalogCategory.catalog = :catalog\n" +
        "ORDER BY cp.parentCatalogCategory.id, cp.mobileName")
        .setParameter("catalog", catalog);

    Map<Long, List<CatalogProduct>> map = new HashMap<Long, List<CatalogProduct>>();

    // Each row follows the SELECT order: index 0 is the parent category id and index 1 is the
    // entity.
    for (Object[] row : (List<Object[]>)query.list()) {
      Long categoryId = (Long) row[0];
      CatalogProduct catalogProduct = (CatalogProduct) row[1];

      // The list is created the first time an id is seen. For example, rows (5,A), (5,B), (7,C)
      // give {5:[A,B], 7:[C]}.
      List<CatalogProduct> list = map.get(categoryId);
      if (list == null) {
        list = new ArrayList<CatalogProduct>();
        map.put(categoryId, list);
      }
      list.add(catalogProduct);
    }

    return map;
  }

  private static Map<Long, List<CatalogComment>> getCommentsByCategory(Catalog catalog, Session session) {
    Map<Long, List<CatalogComment>> categoryToCommentListMap = new HashMap<Long, List<CatalogComment>>();

    // Uses the same filters as the product query, but each list is sorted by comment name.
    Query query = session.createQuery("SELECT cc.parentCatalogCategory.id, cc FROM CatalogComment cc\n" +
        "WHERE cc.deleted = false AND cc.parentCatalogCategory.deleted = false AND " +
        "cc.parentCatalogCategory.active = true AND cc.active = true AND cc.parentCatalogCategory.catalog = :catalog\n" +
        "ORDER BY cc.parentCatalogCategory.id, cc.name")
        .setParameter("catalog", catalog);

    for (Object[] row : (List<Object[]>)query.list()) {
      Long categoryId = (Long) row[0];
      CatalogComment catalogComment = (CatalogComment) row[1];
      List<CatalogComment> list = categoryToCommentListMap.get(categoryId);

      if (list == null) {
        list = new ArrayList<CatalogComment>();
        categoryToCommentListMap.put(categoryId, list);
      }

      list.add(catalogComment);
    }

    return categoryToCommentListMap;
  }

  private static Map<Long, List<CatalogCategory>> getSubCategoriesByCategory(Catalog catalog, Session session) {
    // The IS NOT NULL condition drops top-level categories, and each list of children is sorted by
    // index.
    Query query = session.createQuery("SELECT cc.parentCatalogCategory.id, cc FROM CatalogCategory cc\n" +
        "WHERE cc.deleted = false AND cc.active = true AND cc.catalog = :catalog AND cc.parentCatalogCategory.id IS NOT NULL\n" +
        "ORDER BY cc.parentCatalogCategory.id, cc.index")
        .setParameter("catalog", catalog);

    Map<Long, List<CatalogCategory>> map = new HashMap<Long, List<CatalogCategory>>();

    for (Object[] row : (List<Object[]>)query.list()) {
      Long parentCategoryId = (Long) row[0];
      CatalogCategory catalogCategory = (CatalogCategory) row[1];

      List<CatalogCategory> list = map.get(parentCategoryId);
      if (list == null) {
        list = new ArrayList<CatalogCategory>();
        map.put(parentCategoryId, list);
      }
      list.add(catalogCategory);
    }

    return map;
  }

  /**
   * A known id returns the stored list itself, so a caller's changes to it show up in later calls.
   */
  public List<CatalogCategory> getSubCategories(Long categoryId) {
    return emptyIfNull(categoryToSubCategoryListMap.get(categoryId));
  }

  public List<CatalogProduct> getProducts(Long categoryId) {
    return emptyIfNull(categoryToProductListMap.get(categoryId));
  }

  public List<CatalogComment> getComments(Long categoryId) {
    return emptyIfNull(categoryToCommentListMap.get(categoryId));
  }

  /**
   * A fresh list is built for each miss, so a caller that adds to an empty result does not change
   * the summary.
   */
  private <E> List<E> emptyIfNull(List<E> list) {
    return list == null ? new ArrayList<E>() : list;
  }
}
