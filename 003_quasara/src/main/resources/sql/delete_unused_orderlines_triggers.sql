-- Order lines that belong to no order and no invoice, and that no document or event points at,
-- are left over from edited documents. MgTransaction and the replication daemon call this before
-- every commit; the count deleted is reported as a notice.
CREATE OR REPLACE FUNCTION delete_orphaned_orderlines() RETURNS void AS $$
DECLARE
    deleted_count integer;
BEGIN
    DELETE FROM order_lines ol
    WHERE ol.order_id IS NULL AND ol.invoice_id IS NULL
      AND NOT EXISTS (SELECT 1 FROM additional_order_line_charges c WHERE c.goods_order_line_id = ol.id OR c.charge_order_line_id = ol.id)
      AND NOT EXISTS (SELECT 1 FROM advance_payment_document_order_lines a WHERE a.orderline_id = ol.id)
      AND NOT EXISTS (SELECT 1 FROM dispatch_document_order_lines d WHERE d.order_line_id = ol.id)
      AND NOT EXISTS (SELECT 1 FROM membership_product_consumptions m WHERE m.order_line_id = ol.id)
      AND NOT EXISTS (SELECT 1 FROM order_events e WHERE e.original_line_id = ol.id OR e.new_line_id = ol.id OR e.order_line_id = ol.id)
      AND NOT EXISTS (SELECT 1 FROM quotation_order_lines q WHERE q.orderline_id = ol.id)
      AND NOT EXISTS (SELECT 1 FROM received_invoice_order_lines r WHERE r.order_line_id = ol.id)
      AND NOT EXISTS (SELECT 1 FROM voided_invoice_order_lines v WHERE v.order_line_id = ol.id);
    GET DIAGNOSTICS deleted_count = ROW_COUNT;
    IF deleted_count > 0 THEN
        RAISE NOTICE 'Deleted % orphaned order lines', deleted_count;
    END IF;
END;
$$ LANGUAGE plpgsql;
