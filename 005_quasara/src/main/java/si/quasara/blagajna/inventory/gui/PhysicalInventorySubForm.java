/*
 * Abstract BorderLayout panel for editing one PhysicalInventoryForm.TableRow: startEditing loads a
 * row into it, and stopEditing returns the edited row.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public abstract class PhysicalInventorySubForm extends JPanel
{
  protected PhysicalInventorySubForm()
  {
    super(new BorderLayout());
  }
  
  public abstract PhysicalInventoryForm.TableRow stopEditing();

  public abstract void startEditing(PhysicalInventoryForm.TableRow row);
}
