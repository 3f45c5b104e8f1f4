/*
 * Copies barcode and weighed-inventory data from a fetched revision back onto local product types.
 * update walks the revision entries, skipping excluded ones, looks each product up by its numeric
 * POS ID, and patches its barcode and weighing flag. All of this happens inside one transaction
 * that is committed after the loop. Two sets of POS IDs record which products were already
 * changed, so later entries for the same product leave that part alone.
 */
package si.quasara.blagajna.inventory.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.cloud.inventory.revision.ecr.v1.Barcode;
import si.quasara.cloud.inventory.revision.ecr.v1.Revision;
import si.quasara.cloud.inventory.revision.ecr.v1.RevisionEntry;
import si.quasara.cloud.inventory.revision.ecr.v1.RevisionEntryType;
import si.quasara.common.collection.SetList;
import si.quasara.common.util.StringUtils;

public class ProductUpdater {
	
	public static final Logger LOG = Logger.getLogger(ProductUpdater.class);
	
	public void update(Revision revisionDto, Session session) {
		// IDs enter these sets only when a change is saved, so an entry that changed nothing does
		// not block later entries for the same product.
		Set<String> barcodePatchedProductIds = new HashSet<>();
		Set<String> weightedPatchedProductIds = new HashSet<>();
		
		Transaction tx = session.beginTransaction();
		
		for (RevisionEntry dtoEntry : revisionDto.getEntries()) {
			if (dtoEntry.getType() == RevisionEntryType.EXCLUDED) {
				continue;
			}
			// The POS ID must parse as a long; otherwise NumberFormatException ends the update
			// before the commit.
			ProductType productType = ProductTypeDAO.getInstance(session).findById(Long.parseLong(dtoEntry.getProductPosId()), false);
			if (!barcodePatchedProductIds.contains(dtoEntry.getProductPosId())) {
				patchBarcode(session, dtoEntry, productType, barcodePatchedProductIds);
			}
			if (!weightedPatchedProductIds.contains(dtoEntry.getProductPosId())) {
				patchWeightedFlag(session, dtoEntry, productType, weightedPatchedProductIds);
			}
		}
		
		tx.commit();
	}
	
	/**
	 * Keeps the product's primary barcode if present; otherwise the first revision barcode becomes
	 * the primary. Remaining revision barcodes not already among the additional barcodes are
	 * appended. Example: product barcode A, additional [C], revision barcodes [A, B, C] leaves
	 * primary A unchanged and gives additional [C, B].
	 */
	private void patchBarcode(Session session, RevisionEntry dtoEntry, ProductType productType, Set<String> barcodePatchedProductIds) {
		List<String> dtoProductBarcodes = dtoEntry.getProductBarcodes().stream().map(Barcode::getValue).collect(Collectors.toList());
		String productBarcode = StringUtils.emptyIfNull(productType.getBarcode());
		if (!StringUtils.isBlank(productBarcode)) {
			// if ProductType we want to update already has barcodes, we leave them that way
			dtoProductBarcodes.remove(productBarcode);
		} else if (!dtoProductBarcodes.isEmpty()) {
			// if ProductType has no barcodes set, use first DTO barcode as default
			String defaultBarcode = dtoProductBarcodes.get(0);
			applyNewBarcode(productType, defaultBarcode, session);
			dtoProductBarcodes.remove(defaultBarcode);
			barcodePatchedProductIds.add(dtoEntry.getProductPosId());
		}
		// if there are some barcodes left from DTO, add them to additional barcodes of ProductType (if they are not already inside)
		if (!dtoProductBarcodes.isEmpty()) {
			Set<String> newAdditionalBarcodes = new HashSet<>();
			// Collected into a set, so a barcode repeated in the revision is added once.
			for (String barcode : dtoProductBarcodes) {
				if (!productType.getAdditionalBarcodes().contains(barcode)) {
					newAdditionalBarcodes.add(barcode);
				}
			}
			if (!newAdditionalBarcodes.isEmpty()) {
				applyNewAdditionalBarcode(productType, newAdditionalBarcodes, session);
				barcodePatchedProductIds.add(dtoEntry.getProductPosId());
			}
		}
	}
	
	private void patchWeightedFlag(Session session, RevisionEntry dtoEntry, ProductType productType, Set<String> isWeightedPatchedProductIds) {
		boolean isWeightedDtoValue = dtoEntry.isWeighted();
		// Before a change is recorded, each entry compares against the current value. Once
		// recorded, later entries for the same product with the opposite flag are skipped.
		if (productType.isInventoryByWeighing() != isWeightedDtoValue) {
			LOG.info("Weighted flag changed for productType " + productType.getId() + " from " + productType.isInventoryByWeighing() + " to " + isWeightedDtoValue);
			productType.setInventoryByWeighing(isWeightedDtoValue);
			productType.save(session);
			isWeightedPatchedProductIds.add(dtoEntry.getProductPosId());
		}
	}
	
	private void applyNewBarcode(ProductType productType, String dtoProductBarcode, Session session) {
		LOG.info("Barcode changed for productType " + productType.getId() + " from " + productType.getBarcode() + " to " + dtoProductBarcode);
		productType.setBarcode(dtoProductBarcode);
		productType.save(session);
	}
	
	private void applyNewAdditionalBarcode(ProductType productType, Set<String> newAdditionalBarcodes, Session session) {
		LOG.info("Additional barcodes changed");
		// Copies the existing additional barcodes into a SetList before adding the new ones, then
		// sets that new list on the product.
		List<String> mergedBarcodes = new SetList<>(productType.getAdditionalBarcodes());
		mergedBarcodes.addAll(newAdditionalBarcodes);
		productType.setAdditionalBarcodes(mergedBarcodes);
		productType.save(session);
	}
}
