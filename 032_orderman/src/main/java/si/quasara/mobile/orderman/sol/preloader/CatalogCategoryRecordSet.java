/*
 * Builds a preloaded record set listing a catalog category's child categories, products and
 * comments, each shown as an icon and its mobile name. The set id is built from the category id,
 * and every record goes through one shared renderer instance.
 */
package si.quasara.mobile.orderman.sol.preloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.mobile.orderman.sol.gui.Icon;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.table.RecordSetRenderer;

public class CatalogCategoryRecordSet extends RecordSet<CatalogEntry>
{
    private CatalogCategory category;

    public CatalogCategoryRecordSet(CatalogCategory category)
    {
        super("CatalogCategory." + category.getId());
        
        // init receives the list built from the constructor argument, so it runs before the
        // category field is assigned; getName and toString read the field afterwards.
        init(findCatalogEntries(category),
                CatalogEntryRecordRenderer.INSTANCE,
                RecordDefinition.CATALOG_ENTRY);
        
        this.category = category;
        setPreloaded(true);
    }
    
    @Override
    public String getName()
    {
        return "Category: " + category.getName();
    }

    private List<CatalogEntry> findCatalogEntries(CatalogCategory category)
    {
        // The order of the addAll calls fixes the record order: categories first, then products,
        // then comments.
        List<CatalogEntry> list = new ArrayList();
        
        list.addAll(category.getChildCategories(false));
        list.addAll(category.getProducts(false, false));
        list.addAll(category.getComments(false));
        
        return list;
    }
    
    private static class CatalogEntryRecordRenderer
            implements RecordSetRenderer<CatalogEntry>
    {
        public static final CatalogEntryRecordRenderer INSTANCE
                = new CatalogEntryRecordRenderer();
        
        @Override
        public Object[] render(CatalogEntry e)
        {
            // A null entry renders as a folder with empty text instead of throwing.
            return new Object[] { getIcon(e), (e == null ? "" : e.getMobileName()) };
        }

        private Icon getIcon(CatalogEntry e)
        {
            if (e == null) return Icon.FOLDER;
            
            // Any entry that is neither a category nor a product gets the comment icon.
            if (e.isCategory()) return Icon.FOLDER;
            else
            if (e.isProduct()) return Icon.PRODUCT;
            else
            return Icon.COMMENT;
        }

        @Override
        public List<RecordDataType> getRecordDataTypes()
        {
            // The two types match render's two values in position: image first, then text.
            return Arrays.asList(RecordDataType.IMAGE,
                    RecordDataType.RAW_TEXT);
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "(" + category.getName() + ")";
    }
}
