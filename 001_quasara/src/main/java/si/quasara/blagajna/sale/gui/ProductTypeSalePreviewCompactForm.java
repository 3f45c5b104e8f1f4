/*
 * Sets up the shared sale-by-products preview as a per-day view. The customizer hides the filter's
 * optional controls, groups by days, starts with invoices only and asks for each product's rows to
 * be merged.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Collection;
import java.util.Collections;

import si.quasara.blagajna.common.I18n;

/**
 * Sale by days: the products preview grouped by days, one row per product and day, from invoices.
 */
public class ProductTypeSalePreviewCompactForm extends ProductTypeSalePreviewForm {

    public ProductTypeSalePreviewCompactForm() {
        super(I18n.i18n("ProductTypeSalePreviewCompactForm.Title", "Sale by days preview"), new CompactCustomizer());
    }

    private static class CompactCustomizer implements ProductTypeSalePreviewFilterForm.FilterCustomizer {

        @Override
        public boolean isProductTypeGroupsCheckBoxVisible() {
            // Hidden check boxes make the filter's isSpecifyBy getters return false whatever their
            // selection, so rows are never split by product group, sales agent or workstation.
            return false;
        }

        @Override
        public boolean isSalesAgentsCheckBoxVisible() {
            return false;
        }

        @Override
        public boolean isWorkstationsGroupsCheckBoxVisible() {
            return false;
        }

        @Override
        public boolean isGroupByTimeIntervalVisible() {
            return false;
        }

        @Override
        public boolean isDocumentTypeSelectorVisible() {
            return false;
        }

        @Override
        public ProductTypeSaleReportGroupIntervals getDefaultProductTypeSaleReportGroupInterval() {
            // The interval combo is hidden but getGroupByTimeInterval still reads it, so this
            // default stays in force.
            return ProductTypeSaleReportGroupIntervals.BY_DAYS;
        }

        @Override
        public boolean shouldMergeProducts() {
            return true;
        }

        @Override
        public Collection<ProductTypeSaleReport.Source> getDefaultDocumentDataSources() {
            return Collections.singleton(ProductTypeSalePreviewFilterForm.INVOICES);
        }
    }
}
