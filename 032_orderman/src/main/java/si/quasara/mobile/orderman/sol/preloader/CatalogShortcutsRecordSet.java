/*
 * Builds a preloaded record set from the shortcuts on the current workstation's first shortcut
 * page, keeping only shortcuts that point at a catalog entry. A TreeMap with PointComparator
 * orders them by their point key, lowest y first and then lowest x. Each record renders as an icon
 * chosen by the entry kind plus the shortcut text flattened onto one line.
 */
package si.quasara.mobile.orderman.sol.preloader;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.common.util.StringUtils;
import si.quasara.mobile.orderman.sol.gui.Icon;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.table.RecordSetRenderer;

public class CatalogShortcutsRecordSet extends RecordSet<CatalogShortcut>
{
    public CatalogShortcutsRecordSet()
    {
        // loadCatalogShortcuts is static because it runs as a super constructor argument, before
        // the instance exists.
        super("CatalogShortcuts", loadCatalogShortcuts(), 
                CatalogShortcutRecordRenderer.INSTANCE, 
                RecordDefinition.CATALOG_ENTRY);
        setPreloaded(true);
    }

    private static List<CatalogShortcut> loadCatalogShortcuts()
    {
        List<CatalogShortcut> list = new ArrayList();
        
        List<CatalogShortcutPage> pages 
                = Workstation.currentWorkstation().getCatalogShortcutPages();
        
        // With no pages the result is empty; only page 0 is read and any further pages are
        // ignored.
        if (!pages.isEmpty())
        {
            CatalogShortcutPage page = pages.get(0);
            
            // Two shortcuts whose points compare equal share one key, so the later one replaces
            // the earlier.
            Map<Point, CatalogShortcut> shortcuts = new TreeMap(new PointComparator());
            for (Map.Entry<Point, CatalogShortcut> entry : page.getCatalogShortcuts().entrySet())
            {
                // Shortcuts without a catalog entry are dropped and never become records.
                if (entry.getValue().getCatalogEntry() != null)
                {
                    shortcuts.put(entry.getKey(), entry.getValue());
                }
            }
            
            list.addAll(shortcuts.values());
        }
        
        for (CatalogShortcut s : list)
        {
            CatalogShortcutRecordRenderer.INSTANCE.render(s);
        }
        
        return list;
    }

    private static class CatalogShortcutRecordRenderer
            implements RecordSetRenderer<CatalogShortcut>
    {
        public static final CatalogShortcutRecordRenderer INSTANCE
                = new CatalogShortcutRecordRenderer();
        
        @Override
        public Object[] render(CatalogShortcut s)
        {
            // This icon stays when the shortcut has no entry, or its entry is not a category,
            // product or comment.
            Icon icon = Icon.CUSTOM_PROPERTY;
            
            if (s.getCatalogEntry() != null)
            {
                if (s.getCatalogEntry().isCategory())
                {
                    icon = Icon.FOLDER;
                }
                else
                if (s.getCatalogEntry().isProduct())
                {
                    icon = Icon.PRODUCT;
                }
                else
                if (s.getCatalogEntry().isComment())
                {
                    icon = Icon.COMMENT;
                }
            }
            
            return new Object[] { icon, 
                StringUtils.convertNewLinesToSpaces(s.getText()) };
        }

        @Override
        public List<RecordDataType> getRecordDataTypes()
        {
            return Arrays.asList(RecordDataType.IMAGE, RecordDataType.RAW_TEXT);
        }
    }
    
    private static class PointComparator implements Comparator<Point>
    {
        @Override
        public int compare(Point p1, Point p2)
        {
            // Example: (5,1) sorts before (0,2) because y is compared first; at equal y, (1,2)
            // sorts before (3,2) by x.
            if (p1.y < p2.y) return -1;
            
            if (p1.y == p2.y)
            {
                if (p1.x < p2.x) return -1;
                
                if (p1.x == p2.x) return 0;
                
                return 1;
            }
            
            return 1;
        }
    }
}
