-- PackageTypeToInventoryEntryProductTypeMapping, read only: the product type whose stock a product
-- type is counted in. A product type kept by product type is counted as itself, one to one; a
-- package (kept by included product types, with exactly one component) as what its component is
-- counted in, times the included quantity, on the dates that the bills of material of both hold.
DROP TABLE package_type_inventory_entry_product_types;

CREATE OR REPLACE VIEW package_type_inventory_entry_product_types AS
WITH RECURSIVE mapping (id, package_type_id, inventory_entry_product_type_id, quantity, from_date, to_date, depth) AS (
    SELECT b.id::text, b.parent_product_type_id, b.parent_product_type_id, 1::numeric(19, 8), b.from_date, b.to_date, 0
    FROM bill_of_materials b
    WHERE b.inventory_keeping_method = 'INVENTORY_BY_PRODUCT_TYPE'
UNION ALL
    SELECT p.id || '_' || m.id, p.parent_product_type_id, m.inventory_entry_product_type_id,
        (c.quantity * m.quantity)::numeric(19, 8), greatest(p.from_date, m.from_date), least(p.to_date, m.to_date), m.depth + 1
    FROM mapping m
    JOIN bill_of_material_components c ON c.product_type_id = m.package_type_id
    JOIN bill_of_materials p ON p.id = c.bill_of_material_id
    WHERE p.inventory_keeping_method = 'INVENTORY_BY_INCLUDED_PRODUCT_TYPES'
      AND (SELECT count(*) FROM bill_of_material_components c1 WHERE c1.bill_of_material_id = p.id) = 1
      AND (p.from_date IS NULL OR m.to_date IS NULL OR p.from_date <= m.to_date)
      AND (p.to_date IS NULL OR m.from_date IS NULL OR p.to_date >= m.from_date)
      AND m.depth < 10
)
SELECT id, package_type_id, inventory_entry_product_type_id, quantity, from_date, to_date FROM mapping;
