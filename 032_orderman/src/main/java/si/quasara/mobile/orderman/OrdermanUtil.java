/*
 * Turns a product catalog into Orderman list-file commands by walking the category tree from the
 * root, one GuiCommand per category. Each list is named C plus a three-digit number. A running
 * counter is passed through the recursion, so every category gets its own number when its parent
 * lists it. During the walk the code fills two maps owned by the caller: category id to list name,
 * and list name plus entry position to the product or comment at that position. Within a list,
 * sub-list entries come first, then products, then comments, and the positions follow that order.
 */
package si.quasara.mobile.orderman;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.gui.touchscreen.productselector.catalog.CatalogUtils;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.data.CatEntry;
import si.quasara.mobile.orderman.util.Escape;

public class OrdermanUtil {

    private static final Logger LOG = Logger.getLogger(OrdermanUtil.class);
    /**
     * Matches each run of one or more whitespace characters, which removeWhitespace replaces with
     * a single space.
     */
    public static final Pattern REGEX = Pattern.compile("[\\s]+");

    /**
     * Starts at the root with index 0 and counter 0, so the root list is always C000; the
     * CatalogSummary built here answers every child, product and comment lookup during the walk.
     */
    public static int createCatalogList(List<GuiCommand> commandList, int ordermanID, Catalog catalog, Map<String, CatEntry> productMap, Map<Long, String> categoryMap, String caption, Session session) {
        return createCatalogListFromCategory(commandList, ordermanID, catalog.getRootCatalogCategory(), new CatalogSummary(catalog, session), productMap, categoryMap, caption, 0, 0);
    }

    private static int createCatalogListFromCategory(List<GuiCommand> commandList,
            int ordermanID,
            CatalogCategory category,
            CatalogSummary catalogSummary,
            Map<String, CatEntry> productMap,
            Map<Long, String> categoryMap,
            String cname,
            int myindex,
            int iCounter) {
        GuiCommand cmd = new GuiCommand(ordermanID);

        // List names carry exactly three digits, so a larger index would not fit the C000 pattern.
        if (myindex > 999) {
            throw new RuntimeException("Number of CatalogCategories is greater than 999! (myindex value)!");
        }
        String listName = getListName(myindex);
        LOG.debug("LIST: " + listName + " " + cname);
        cmd.addEscape(Escape.listfile_open(listName, cname));
        cmd.setDescription(cname + " - " + listName);

        Long categoryId = category.getId();
        // zapolni child-e
        Map<Integer, CatalogCategory> counterToChildCategoryMap = new HashMap<>();
        // Every child takes its list number here, before any child is expanded: a root with
        // children A and B names them C001 and C002.
        for (CatalogCategory subCategory : catalogSummary.getSubCategories(category.getId())) {
            iCounter++;
            cmd.addEscape(Escape.listfile_subListEntry(subCategory.getName(), getListName(iCounter)));
            counterToChildCategoryMap.put(iCounter, subCategory);
        }

        categoryMap.put(categoryId, listName);
        // With 2 children and 3 products, product keys run from C000-2 to C000-4, and the comments
        // start at C000-5.
        int myListProducts = addCatalogProducts(cmd, catalogSummary.getProducts(category.getId()), productMap, listName, counterToChildCategoryMap.size());
        addCatalogComments(cmd, catalogSummary.getComments(category.getId()), productMap, listName, myListProducts + counterToChildCategoryMap.size());
        cmd.addEscape(Escape.listfile_close());
        commandList.add(cmd);

        for (Map.Entry<Integer, CatalogCategory> entry : counterToChildCategoryMap.entrySet()) {
            CatalogCategory childCategory = entry.getValue();
            // The counter returned by each child replaces iCounter, so later descendants continue
            // from the highest number used so far. Child captions have their whitespace runs
            // collapsed.
            iCounter = createCatalogListFromCategory(commandList, ordermanID, childCategory, catalogSummary, productMap, categoryMap, OrdermanUtil.removeWhitespace(childCategory.getName()), entry.getKey(), iCounter);
        }
        return iCounter;
    }

    private static String getListName(int categoryIndex) {
        return "C" + String.format("%03d", categoryIndex);
    }

    private static String removeWhitespace(String name) {
        return REGEX.matcher(name).replaceAll(" ");
    }

    private static void addCatalogComments(GuiCommand cmd, List<CatalogComment> catalogComments, Map<String, CatEntry> productMap, String cname, int startId) {
        int n = 0;
        // Each comment takes the next position counted from startId.
        List<CatalogComment> sortedComments = new ArrayList<>(catalogComments);
        CatalogUtils.sortCatalogEntries(sortedComments);
        for (CatalogComment catalogComment : sortedComments) {
            String name = catalogComment.getName();
            cmd.addEscape(Escape.listfile_entry(name));
            productMap.put(cname + "-" + (startId + n++), new CatEntry(catalogComment));
        }
    }

    private static int addCatalogProducts(GuiCommand cmd, List<CatalogProduct> products, Map<String, CatEntry> productMap, String cname, int startId) {
        String name;
        int n = 0;
        // The sort runs on a copy, so the list passed in keeps its order.
        List<CatalogProduct> sortedProducts = new ArrayList<>(products);
        CatalogUtils.sortCatalogEntries(sortedProducts);
        boolean showPrice = Workstation.currentWorkstation().isShowProductPriceInCatalog();
        for (CatalogProduct product : sortedProducts) {
            name = product.getMobileName();
            CatalogProductPrice activeCatalogProductPrice = product.getActivePrice(new RuleContext());
            // Price and currency are appended only when the workstation enables catalog prices and
            // an active price with a gross amount exists.
            if (showPrice && activeCatalogProductPrice != null && activeCatalogProductPrice.getGrossPrice() != null) {
                name += " " + activeCatalogProductPrice.getGrossPrice().toLocalizedAmountString() + activeCatalogProductPrice.getGrossPrice().getCurrency().toLocalizedString();
            }
            cmd.addEscape(Escape.listfile_entry(name));
            productMap.put(cname + "-" + (startId + n++), new CatEntry(product));
        }
        // The count lets the caller place the comments after the products.
        return n;
    }

    public static void createEmptyCatalogList(List<GuiCommand> catalogGuiCommandList, int ordermanID) {
        GuiCommand cmd = new GuiCommand(ordermanID);
        cmd.addEscape(Escape.listfile_open("C000", I18n.i18n("Orderman.CatalogIsEmpty", "Catalog is empty!")));
        cmd.addEscape(Escape.listfile_close());
        catalogGuiCommandList.add(cmd);
    }

    private static class CatalogProductComparator implements Comparator<CatalogProduct> {

        @Override
        public int compare(CatalogProduct o1, CatalogProduct o2) {
            String n1 = o1.getMobileName();
            String n2 = o2.getMobileName();
            // use locale comparator
            Collator collator = Collator.getInstance();
            // PRIMARY strength compares base letters only, so names that differ just in case or
            // accents compare equal.
            collator.setStrength(Collator.PRIMARY);
            return collator.compare(n1, n2);
        }
    }
}
