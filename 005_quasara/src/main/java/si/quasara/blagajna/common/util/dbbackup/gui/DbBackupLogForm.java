/*
 * Lists manual database backup events in a two-column table, one row per event. It is built on the
 * generic table-and-edit form and uses its own filter form.
 */
package si.quasara.blagajna.common.util.dbbackup.gui;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.data.event.ManualDatabaseBackupEvent;
import si.quasara.blagajna.user.data.User;

public class DbBackupLogForm extends JTableAndEditForm<DummyForm<ManualDatabaseBackupEvent> , ManualDatabaseBackupEvent> {

 public DbBackupLogForm() {
    // The columns come from a static method because they are needed in the super call, before this
    // instance exists. The meaning of the four false flags is set by the superclass.
    super(I18n.i18n("MenuBar.Sales.DBBackupLog.Text", "Database backup log"), new JSuperTable(getTableColumnProviders()), new DbBackupLogFilterForm(), false, false, false, false);
  }

  private static List<? extends TableColumnProvider> getTableColumnProviders() {
    // Each column reads a property path on the event. "timestamp" gives the backup time, and
    // "user.username" goes through the event's user to its name.
    return Arrays.asList(new PropertyPathTableColumnProvider(I18n.i18n("DatabaseBackupLogForm.Timestamp.ColumnName", "Backup time"), Date.class, "timestamp"),
    new PropertyPathTableColumnProvider(I18n.i18n("DatabaseBackupLogForm.User.ColumnName", "User"), User.class, "user.username"));
  }
}
