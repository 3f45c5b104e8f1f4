/*
 * Table-and-edit form for reservation types, sorted by name ascending and edited through
 * ReservationTypeForm. Its table is filled at construction with all types found through the list
 * session.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import java.io.Serializable;
import java.util.Arrays;

import javax.swing.SortOrder;

import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.inventory.dao.ReservationTypeDAO;
import si.quasara.blagajna.inventory.data.ReservationType;

public class ReservationTypesForm extends JTableAndEditForm<ReservationTypeForm, ReservationType> {

  public ReservationTypesForm() {
    super(ReservationTypeForm.class, ReservationType.class,
        Arrays.asList(new Serializable[]{"name", SortOrder.ASCENDING}));
    updateTable(ReservationTypeDAO.getInstance(getListSession()).findAll());
  }
}
