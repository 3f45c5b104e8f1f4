/*
 * Redefines the view order_inventory_events_order_events_view, which turns dispatch and receipt
 * order events into inventory movement rows, one per event, inventory, inventory entry product
 * type and sales order type. The single executeUpdate sends two statements: CREATE OR REPLACE
 * VIEW, then an ALTER that gives the view to the admin role as owner. CREATE OR REPLACE keeps the
 * call valid whether or not the view already exists. Columns the view does not fill from orders
 * are typed NULLs, so every listed column still has a fixed type.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25051 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25051";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    /**
     * Rows are kept only for dispatch and receipt events. Receipts count only when the order's
     * purchase_order_type is non-null and not CONSIGNMENT_INVOICE. An event inside a sales
     * interval of the selling unit counts only when its order has an inventory revision. Package
     * type mappings are matched by event timestamp within their from/to dates, with open ends.
     * Groups whose line quantities sum to zero are dropped.
     */
    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // The id is '1_', then '1' for a zero or positive signed quantity and '2' for a negative
        // one, then 'oe' plus the event id, two underscores, the inventory id, the product type id
        // and the sales order type or 'null'. A dispatch event 5 moving 3 units gives -3, so its
        // id starts '1_2_oe5__'. Price and currency are NULL for dispatches. Otherwise the price
        // is net of tax (gross 12.20 at 22% gives 10.00), reduced by discount, raised by each
        // linked charge line's share of the goods it covers, divided by ptiep.quantity and
        // averaged over the summed line quantity.
        conn.createStatement().executeUpdate("CREATE OR REPLACE VIEW order_inventory_events_order_events_view AS \n" +
                " SELECT ((((((((('1_'::TEXT || \n" +
                "        CASE\n" +
                "            WHEN (\n" +
                "            CASE\n" +
                "                WHEN oe.discriminator = 'DispatchEvent'::ORDER_EVENT_DISCRIMINATOR THEN (-1)\n" +
                "                ELSE 1\n" +
                "            END::NUMERIC * sum(ol.quantity_amount * ptiep.quantity)) >= 0::NUMERIC THEN '1'::TEXT\n" +
                "            ELSE '2'::TEXT\n" +
                "        END) || '_'::TEXT) || ('oe'::TEXT || oe.id)) || '_'::TEXT) || '_'::TEXT) || ol.inventory_id) || '_'::TEXT) || ptiep.inventory_entry_product_type_id) || '_'::TEXT) || COALESCE(o.sales_order_type, 'null'::TEXT) AS id, \n" +
                "        CASE\n" +
                "            WHEN oe.discriminator = 'DispatchEvent'::ORDER_EVENT_DISCRIMINATOR OR ((oe.discriminator != 'ReceiptEvent'::ORDER_EVENT_DISCRIMINATOR) AND sum(ol.quantity_amount * ptiep.quantity) < 0::NUMERIC) THEN NULL::NUMERIC\n" +
                "            ELSE sum(ol.quantity_amount * (ol.gross_unit_price_amount / ((100::NUMERIC + COALESCE(ol.tax_percentage, 0::NUMERIC)) / 100::NUMERIC)) * (1::NUMERIC - COALESCE(ol.discount_percentage, 0.0) / 100::NUMERIC) * (1::NUMERIC + COALESCE(( SELECT sum(col.gross_unit_price_amount / ((100::NUMERIC + COALESCE(col.tax_percentage, 0::NUMERIC)) / 100::NUMERIC) * col.quantity_amount / (( SELECT sum(gol.gross_unit_price_amount / ((100::NUMERIC + COALESCE(gol.tax_percentage, 0::NUMERIC)) / 100::NUMERIC) * gol.quantity_amount) AS sum\n" +
                "                       FROM additional_order_line_charges aolc2\n" +
                "                  JOIN order_lines gol ON gol.id = aolc2.goods_order_line_id\n" +
                "                 WHERE aolc2.charge_order_line_id = col.id))) AS sum\n" +
                "               FROM additional_order_line_charges aolc\n" +
                "          JOIN order_lines col ON col.id = aolc.charge_order_line_id\n" +
                "         WHERE aolc.goods_order_line_id = ol.id), 0.0)) / ptiep.quantity) / sum(ol.quantity_amount)\n" +
                "        END::NUMERIC(19,8) AS actual_price_amount, \n" +
                "        CASE\n" +
                "            WHEN oe.discriminator = 'DispatchEvent'::ORDER_EVENT_DISCRIMINATOR OR ((oe.discriminator != 'ReceiptEvent'::ORDER_EVENT_DISCRIMINATOR) AND sum(ol.quantity_amount * ptiep.quantity) < 0::NUMERIC) THEN NULL::TEXT\n" +
                "            ELSE aggr_concat(ol.gross_unit_price_currency_code::TEXT)\n" +
                "        END::CHARACTER VARYING(3) AS actual_price_currency_code, \n" +
                "    (\n" +
                "        CASE\n" +
                "            WHEN oe.discriminator = 'DispatchEvent'::ORDER_EVENT_DISCRIMINATOR THEN (-1)\n" +
                "            ELSE 1\n" +
                "        END::NUMERIC(19,8) * sum(ol.quantity_amount * ptiep.quantity))::NUMERIC(19,8) AS amount, \n" +
                "    NULL::CHARACTER VARYING(3) AS currency, NULL::INTEGER AS inventory_group_id, \n" +
                "    ol.inventory_id, NULL::BIGINT AS inventory_revision_id, \n" +
                "    NULL::BIGINT AS inventory_transfer_id, \n" +
                "    NULL::BIGINT AS inventory_transfer_line_id, oe.id AS order_event_id, \n" +
                "    ptiep.inventory_entry_product_type_id::INTEGER AS product_type_id, \n" +
                "    NULL::INTEGER AS sales_interval_id, o.sales_order_type, oe.\"timestamp\", \n" +
                "    NULL::NUMERIC(19,8) AS total_inventory_amount, \n" +
                "    NULL::NUMERIC(19,8) AS total_inventory_value_amount, \n" +
                "    NULL::NUMERIC(19,8) AS unit_value_amount, NULL::BIGINT AS work_order_id, \n" +
                "    NULL::BIGINT AS work_order_line_id\n" +
                "   FROM order_lines ol\n" +
                "   JOIN order_events oe ON oe.id = ol.inventory_changing_event_id\n" +
                "   JOIN orders o ON o.id = oe.order_id\n" +
                "   LEFT JOIN sales_intervals si ON o.discriminator::TEXT = 'S'::TEXT AND si.organization_unit_id = o.vendor_party_id AND oe.\"timestamp\" >= si.from_date AND (si.to_date IS NULL OR oe.\"timestamp\" <= si.to_date)\n" +
                "   JOIN package_type_inventory_entry_product_types ptiep ON ptiep.package_type_id = ol.product_type_id AND oe.\"timestamp\" >= COALESCE(ptiep.from_date, '0001-01-01'::DATE) AND oe.\"timestamp\" <= COALESCE(ptiep.to_date, '9999-01-01'::DATE)\n" +
                "  WHERE (oe.discriminator = 'DispatchEvent'::ORDER_EVENT_DISCRIMINATOR OR o.purchase_order_type <> 'CONSIGNMENT_INVOICE'::TEXT) AND (oe.discriminator = ANY (ARRAY['DispatchEvent'::ORDER_EVENT_DISCRIMINATOR, 'ReceiptEvent'::ORDER_EVENT_DISCRIMINATOR])) AND (si.id IS NULL OR o.inventory_revision_id IS NOT NULL)\n" +
                "  GROUP BY oe.id, 'oe'::TEXT || oe.id, oe.discriminator, oe.\"timestamp\", ol.inventory_id, ptiep.inventory_entry_product_type_id, o.sales_order_type\n" +
                " HAVING sum(ol.quantity_amount) <> 0::NUMERIC;\n" +
                "\n" +
                "ALTER TABLE order_inventory_events_order_events_view\n" +
                "  OWNER TO admin;\n" +
                "\n");
    }
}
