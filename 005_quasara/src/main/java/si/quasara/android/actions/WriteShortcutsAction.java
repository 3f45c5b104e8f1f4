/*
 * Exports, as CSV records, the shortcut buttons on every catalog shortcut page of the current
 * workstation. It writes one record per shortcut that points at a catalog entry. The workstation
 * is loaded with this method's own Hibernate session, which is closed in finally even if a write
 * fails.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.awt.Color;
import java.awt.Point;
import java.io.IOException;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteShortcutsAction extends WriteAction {


    public WriteShortcutsAction(CsvWriter csv) {
        super(csv);
    }


    @Override
    public void execute() throws IOException {
        Session session = HibernateUtils.createSession();
        try {
            for (CatalogShortcutPage page : Workstation.currentWorkstation(session).getCatalogShortcutPages()) {
                for (Map.Entry<Point, CatalogShortcut> entry : page.getCatalogShortcuts().entrySet()) {
                    CatalogShortcut shortcut = entry.getValue();
                    CatalogEntry catalogEntry = shortcut.getCatalogEntry();
                    // Shortcuts without a catalog entry produce no record at all, because every
                    // later column depends on that entry.
                    if (catalogEntry == null) {
                        continue;
                    }
                    csv.write(String.valueOf(page.getId()));
                    csv.write(page.getName());
                    csv.write(String.valueOf(shortcut.getId()));

                    String mobileName = catalogEntry.getMobileName();
                    // The shortcut's own text is used only when the entry's mobile name is empty.
                    // getMobileName must not return null here, because isEmpty would then throw
                    // NullPointerException.
                    csv.write(mobileName.isEmpty() ? shortcut.getText() : mobileName);

                    csv.write(String.valueOf(catalogEntry.getId()));
                    csv.write(shortcut.getType().name());

                    Color color = shortcut.getDisplayColor();
                    csv.write(color == null ? "" : String.valueOf(color.getRGB()));
                    // The map key is the shortcut's grid cell. getX and getY return double, and
                    // the casts turn them back into the int coordinates a Point holds, so cell (2,
                    // 3) is written as "2" and "3".
                    csv.write(String.valueOf((int) (entry.getKey().getLocation().getX())));
                    csv.write(String.valueOf((int) (entry.getKey().getLocation().getY())));

                    // The active flag is exported rather than filtered on, so inactive entries
                    // still reach the file and the reader decides whether to show them.
                    csv.write(String.valueOf(catalogEntry.isActive()));

                    csv.endRecord();
                }
            }
        } finally {
            session.close();
        }
    }

}
