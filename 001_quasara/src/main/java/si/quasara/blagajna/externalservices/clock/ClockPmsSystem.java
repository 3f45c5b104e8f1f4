/*
 * Sends a dispatch document's order lines as charges to the folio of an accommodation reservation,
 * and searches reservations. One lazily created instance holds a client and a charge template id
 * that is resolved once, at construction. Every service failure goes through handleServiceError,
 * which logs it, reports it outside development mode and always throws UserException, so callers
 * see failures as exceptions.
 */
package si.quasara.blagajna.externalservices.clock;

import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.AdvantikExceptionReportSubmitter;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.clock.service.dto.Booking;
import si.quasara.clock.service.dto.Charge;
import si.quasara.clock.service.dto.ChargeList;
import si.quasara.clock.service.dto.ChargeTemplate;
import si.quasara.clock.service.dto.Folio;
import si.quasara.common.UserException;

public class ClockPmsSystem {

  private static final Logger LOG = Logger.getLogger(ClockPmsSystem.class);

  private final ClockPmsServiceApiClient client = ClockPmsServiceProvider.getClient();
  private final Long chargeTemplateId;

  private ClockPmsSystem() {
    // The setting holds the template's text, not its id; it is compared with template texts with
    // leading and trailing spaces ignored, and no match leaves chargeTemplateId null.
    ChargeTemplate chargeTemplate = findChargeTemplate(OrganizationUnitSettings.getInstance().getClockChargeTemplateId());
    this.chargeTemplateId = chargeTemplate != null ? chargeTemplate.getId() : null;
  }

  private static class InstanceHolder {

    private static ClockPmsSystem instance;
  }

  /**
   * If the constructor throws, instance stays null and the next call tries again; synchronized
   * keeps two threads from building it at once.
   */
  public static synchronized ClockPmsSystem getInstance() {
    if (InstanceHolder.instance == null) {
      InstanceHolder.instance = new ClockPmsSystem();
    }
    return InstanceHolder.instance;
  }

  private ChargeTemplate findChargeTemplate(String chargeTemplateName) {
    try {
      return client.getChargeTemplates().stream().filter(t -> t.getText().trim().equals(chargeTemplateName.trim())).findFirst().orElse(null);
    } catch (Exception e) {
      handleServiceError(e);
      return null;
    }
  }

  public List<Booking> findReservations(String searchText) {
    try {
      return client.findBooking(searchText);
    } catch (Exception e) {
      handleServiceError(e);
      return Collections.emptyList();
    }
  }

  public void transferDispatchDocument(DispatchDocument dispatchDocument, Long reservationId) {
    sendDispatchDocument(dispatchDocument, reservationId, false);
  }

  public void voidDispatchDocument(DispatchDocument dispatchDocument) {
    // The reservation id is taken from the first order line only; with no lines or no id on that
    // line nothing is sent.
    String reservationId = getReservationId(dispatchDocument);
    if (reservationId != null) {
      // Long.parseLong runs outside the try in sendDispatchDocument, so a non-numeric id surfaces
      // as NumberFormatException, not as UserException.
      sendDispatchDocument(dispatchDocument, Long.parseLong(reservationId), true);
    }
  }

  private void sendDispatchDocument(DispatchDocument dispatchDocument, Long reservationId, boolean voided) {
    try {
      Folio folio = client.getFolio(reservationId);
      // When the reservation has no folio, the charges are skipped without any error.
      if (folio != null) {
        client.addCharges(folio.getId(), getChargeList(dispatchDocument.getOrderLines(), voided));
      }
    } catch (Exception e) {
      handleServiceError(e);
    }
  }

  private ChargeList getChargeList(List<OrderLine> orderLines, boolean voided) {
    ChargeList chargeList = new ChargeList();
    for (OrderLine orderLine : orderLines) {
      Charge charge = new Charge();
      charge.setServiceDate(orderLine.getCreatedTimestamp());
      // Without a resolved template the charge is assigned to the f&b revenue group instead.
      if (chargeTemplateId == null) {
        charge.setRevenueGroup("f&b");
      } else {
        charge.setChargeTemplateId(chargeTemplateId);
      }
      charge.setText(orderLine.getProductName());
      // Unit price is the doubly discounted gross line total divided by quantity, rounded HALF_UP
      // to two places, so 10.00 over 3 gives 3.33; a zero quantity makes divide throw, which ends
      // as UserException.
      charge.setPrice(orderLine.getGrossTotalWithBothDiscounts().getAmount().divide(orderLine.getQuantity().getAmount(), 2, RoundingMode.HALF_UP));
      charge.setTaxRate(orderLine.getTaxOnLine().getMathValue());
      charge.setCurrency(orderLine.getGrossUnitPrice().getCurrency().getCode());
      // voided lines are sent with a negative quantity to reverse the original charges
      charge.setQuantity(voided ?
          orderLine.getQuantity().getAmount().negate().intValue() :
          orderLine.getQuantity().getAmount().intValue()
      );
      chargeList.addCharge(charge);
    }
    return chargeList;
  }

  private String getReservationId(DispatchDocument dispatchDocument) {
    if (dispatchDocument.getOrderLines().isEmpty()) {
      return null;
    }
    return dispatchDocument.getOrderLines().get(0).getAccommodationReservationId();
  }

  private void handleServiceError(Exception ex) {
    LOG.error(ex);
    if (!Application.isDevelopmentMode()) {
      new AdvantikExceptionReportSubmitter().submitInBackground(ex, "Napaka pri komunikacija z ClockPms!", null);
    }
    // Only one level of cause is unwrapped, so the user message shows the underlying error when
    // the client has wrapped it.
    Throwable reason = ex.getCause() != null ? ex.getCause() : ex;
    throw new UserException(I18n.i18n("AccommodationReservationSystem.ServiceError", "A service error has occurred: {0}", reason.getLocalizedMessage()));
  }

}
