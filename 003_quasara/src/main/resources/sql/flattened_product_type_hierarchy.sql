-- ProductTypeGroupsFlattenedView: each product type with its group and up to four parent groups,
-- level1 being the top of the hierarchy.
CREATE OR REPLACE VIEW product_type_groups_flattened_view AS
SELECT pt.id::int8 AS id,
       coalesce(g5.id, g4.id, g3.id, g2.id, g1.id) AS level1_id,
       CASE WHEN g5.id IS NOT NULL THEN g4.id WHEN g4.id IS NOT NULL THEN g3.id WHEN g3.id IS NOT NULL THEN g2.id WHEN g2.id IS NOT NULL THEN g1.id END AS level2_id,
       CASE WHEN g5.id IS NOT NULL THEN g3.id WHEN g4.id IS NOT NULL THEN g2.id WHEN g3.id IS NOT NULL THEN g1.id END AS level3_id,
       CASE WHEN g5.id IS NOT NULL THEN g2.id WHEN g4.id IS NOT NULL THEN g1.id END AS level4_id,
       CASE WHEN g5.id IS NOT NULL THEN g1.id END AS level5_id,
       pt.id AS product_type_id
FROM product_types pt
LEFT JOIN product_type_groups g1 ON g1.id = pt.product_type_group_id
LEFT JOIN product_type_groups g2 ON g2.id = g1.parent_product_type_group_id
LEFT JOIN product_type_groups g3 ON g3.id = g2.parent_product_type_group_id
LEFT JOIN product_type_groups g4 ON g4.id = g3.parent_product_type_group_id
LEFT JOIN product_type_groups g5 ON g5.id = g4.parent_product_type_group_id;
