-- A product's purchase price from the suppliers' price lists valid at a moment, in a currency; of
-- one supplier when given. The list valid from the latest date wins; null when no list has it.
CREATE OR REPLACE FUNCTION get_suppliers_purchase_price_from_list(product_type bigint, supplier bigint, at timestamp, currency_code text) RETURNS numeric AS $$
BEGIN
    RETURN (SELECT l.gross_unit_price_amount FROM supplier_pricelist_lines l
        JOIN supplier_pricelists pl ON pl.id = l.supplier_price_list_id
        WHERE l.product_type_id = $1 AND ($2 IS NULL OR pl.supplier_id = $2)
          AND (pl.valid_from_date IS NULL OR pl.valid_from_date <= $3)
          AND (pl.valid_to_date IS NULL OR pl.valid_to_date >= $3::date)
          AND l.gross_unit_price_currency_code = $4 AND l.gross_unit_price_amount IS NOT NULL
        ORDER BY pl.valid_from_date DESC NULLS LAST, l.id DESC LIMIT 1);
END;
$$ LANGUAGE plpgsql STABLE;
