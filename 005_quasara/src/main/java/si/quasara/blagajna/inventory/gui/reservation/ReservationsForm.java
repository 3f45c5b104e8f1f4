/*
 * Table-and-edit form for reservation summaries, with a localized title, a ReservationsTable and a
 * filter form. createEditForm returns a new ReservationForm on each call.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.inventory.data.ReservationSummary;

public class ReservationsForm extends JTableAndEditForm<ReservationForm, ReservationSummary> {

  public ReservationsForm() {
    super(I18n.i18n("ReservationsForm.Title", "Reservations"), new ReservationsTable(),
        new ReservationsFilterForm (), true, true, true, false);
  }

  @Override
  protected ReservationForm createEditForm() {
    return new ReservationForm ();
  }
}
