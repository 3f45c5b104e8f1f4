/*
 * Listener told about a catalog entry just before that entry is deleted.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.util.EventListener;

import si.quasara.blagajna.product.catalog.data.CatalogEntry;

public interface CatalogEntryFormListener extends EventListener
{
  void beforeEntryDeleted(CatalogEntry catalogEntry);
}
