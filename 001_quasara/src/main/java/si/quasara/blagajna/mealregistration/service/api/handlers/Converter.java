/*
 * Turns a stored daily offer and the user's meal registration for that day into the API's
 * DailyOffer DTO. It marks which line holds the registered product and whether the offer can still
 * be changed. The listing and update handlers both use it, so their responses have the same shape.
 */
package si.quasara.blagajna.mealregistration.service.api.handlers;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.mealregistration.service.api.dto.DailyOffer;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.DailyOfferLine;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class Converter {

    @NotNull
    static DailyOffer convert(si.quasara.blagajna.product.catalog.data.DailyOffer dailyOffer, MealRegistration registration) {
        DailyOffer dto = new DailyOffer(dailyOffer.getId(), dailyOffer.getDate(), dailyOffer.getFullName());
        // A null registration means the user has no registration for that day, so no line gets
        // marked as selected.
        CatalogProduct catalogProduct = registration == null ? null : registration.getCatalogProduct();
        // The offer is editable only when it has not been consumed and its date is strictly after
        // the current instant.
        dto.setEditable((registration == null || !registration.isConsumed()) && dailyOffer.getDate().after(new Date()));
        for (DailyOfferLine dailyOfferLine : dailyOffer.getLines()) {
            // Matching uses equals on the catalog product, so if two lines carry the same product,
            // both are marked selected.
            boolean selected = catalogProduct != null && dailyOfferLine.getCatalogProduct().equals(catalogProduct);
            dto.addLine(convert(dailyOfferLine, selected));
        }
        return dto;
    }

    static si.quasara.blagajna.mealregistration.service.api.dto.DailyOfferLine convert(DailyOfferLine dailyOfferLine, boolean selected) {
        return new si.quasara.blagajna.mealregistration.service.api.dto.DailyOfferLine(dailyOfferLine.getId(),
                ObjectUtils.coalesce(StringUtils.nullIfEmpty(dailyOfferLine.getDescription()), dailyOfferLine.getCatalogProduct().getButtonText()), selected);
    }
}
