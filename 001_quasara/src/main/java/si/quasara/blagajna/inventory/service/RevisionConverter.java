/*
 * Maps a local inventory revision to the DTOs of the inventory revision service and writes a
 * received revision back into the local one. Outgoing, toCreateDto turns each entry into a
 * RevisionEntry carrying the entry's local id, product data, barcodes, department and counts, and
 * marks it INCLUDED. Incoming, apply matches each non-excluded DTO entry to a local entry by that
 * id. It creates a new entry when there is no match and overwrites the counts, all in one
 * transaction on the caller's session. An unknown product rolls back the whole update.
 */
package si.quasara.blagajna.inventory.service;

import java.util.LinkedHashSet;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.inventory.data.Department;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.cloud.inventory.revision.ecr.v1.Barcode;
import si.quasara.cloud.inventory.revision.ecr.v1.CreateRevision;
import si.quasara.cloud.inventory.revision.ecr.v1.Revision;
import si.quasara.cloud.inventory.revision.ecr.v1.RevisionEntry;
import si.quasara.cloud.inventory.revision.ecr.v1.RevisionEntryType;
import si.quasara.common.BusinessException;

/**
 * Converts between a local inventory revision and the revision of the inventory revision service.
 * Local ids travel as the POS ids of the service's revision, its entries and their products.
 */
public class RevisionConverter {

	/**
	 * Ids are written with String.valueOf, so the revision and its inventory need ids; a null id
	 * would be sent as the text "null". The session argument is not used here.
	 */
	public CreateRevision toCreateDto(InventoryRevision revision, Session session) {
		CreateRevision dto = new CreateRevision();
		dto.setPosId(String.valueOf(revision.getId()));
		dto.setInventoryPosId(String.valueOf(revision.getInventory().getId()));
		dto.setInventoryName(revision.getInventory().getName());
		dto.setDescription(revision.getDescription());
		dto.setTimestamp(revision.getTimestamp());
		for (InventoryRevisionEntry entry : revision.getEntries()) {
			dto.getEntries().add(toDto(entry));
		}
		return dto;
	}

	private RevisionEntry toDto(InventoryRevisionEntry entry) {
		ProductType productType = entry.getProductType();
		Department department = entry.getDepartment();
		RevisionEntry dto = new RevisionEntry();
		// An entry without an id gets no POS id. An entry returned by the service with no POS id
		// therefore never matches a local entry in apply and is added as new.
		dto.setPosId(entry.getId() == null ? null : String.valueOf(entry.getId()));
		dto.setProductPosId(String.valueOf(productType.getId()));
		dto.setProductName(productType.getName());
		// Insertion order is kept, so the main barcode comes first, followed by the additional
		// ones.
		LinkedHashSet<Barcode> barcodes = new LinkedHashSet<>();
		// A null or empty main barcode is left out, but each additional barcode is added as it is.
		if (productType.getBarcode() != null && !productType.getBarcode().isEmpty()) {
			barcodes.add(new Barcode(productType.getBarcode()));
		}
		for (String barcode : productType.getAdditionalBarcodes()) {
			barcodes.add(new Barcode(barcode));
		}
		dto.setProductBarcodes(barcodes);
		dto.setMetric(productType.getMetric() == null ? null : productType.getMetric().getCode());
		dto.setWeighted(productType.isInventoryByWeighing());
		// An entry without a department is sent as one that may contain open containers.
		dto.setContainsOpenContainers(department == null || department.isContainsOpenContainers());
		dto.setNumberOfFullContainers(entry.getNumberOfFullContainers());
		dto.setNumberOfOpenContainers(entry.getNumberOfOpenContainers());
		// Add-ons count as in use exactly when a number of add-ons is set, 0 included.
		dto.setAddOnsInUse(entry.getNumberOfAddOns() != null);
		dto.setNumberOfAddOns(entry.getNumberOfAddOns());
		dto.setWeightOfOpenContainers(entry.getWeightOfOpenContainers());
		dto.setBaseQuantityAmount(entry.getQuantityAmount());
		dto.setAdditionalQuantityAmount(entry.getAdditionalAmount());
		dto.setPackagingWeight(entry.getPackagingWeight());
		// The department id sent here is the value findDepartment looks up when the revision comes
		// back.
		if (department != null) {
			dto.setDepartmentId(String.valueOf(department.getId()));
			dto.setDepartmentName(department.getName());
		}
		// Every outgoing entry is INCLUDED; only the service can mark one EXCLUDED.
		dto.setType(RevisionEntryType.INCLUDED);
		return dto;
	}

	/**
	 * Writes the counts of the service's revision into the local one, in one transaction. Entries
	 * counted on the terminal for products the local revision does not have are added to it.
	 */
	public void apply(Revision response, InventoryRevision revision, Session session) {
		// The caller owns the session and closes it. A RuntimeException rolls back the transaction
		// and is rethrown, so no partial update is committed.
		Transaction tx = session.beginTransaction();
		try {
			for (RevisionEntry dto : response.getEntries()) {
				// An excluded entry leaves its local entry unchanged; nothing is removed.
				if (dto.getType() == RevisionEntryType.EXCLUDED) {
					continue;
				}
				InventoryRevisionEntry entry = findEntry(revision, dto);
				if (entry == null) {
					// An unknown department id gives a null department. An unknown product throws,
					// which rolls back all entries applied so far.
					entry = new InventoryRevisionEntry(revision, findDepartment(revision, dto.getDepartmentId()), findProductType(session, dto));
					revision.addEntry(entry);
				}
				// The five count fields are overwritten as received, nulls included. The base
				// quantity sent by toDto is not read back.
				entry.setNumberOfFullContainers(dto.getNumberOfFullContainers());
				entry.setNumberOfOpenContainers(dto.getNumberOfOpenContainers());
				entry.setNumberOfAddOns(dto.getNumberOfAddOns());
				entry.setWeightOfOpenContainers(dto.getWeightOfOpenContainers());
				entry.setAdditionalAmount(dto.getAdditionalQuantityAmount());
			}
			revision.save(session);
			tx.commit();
		} catch (RuntimeException e) {
			tx.rollback();
			throw e;
		}
	}

	private static InventoryRevisionEntry findEntry(InventoryRevision revision, RevisionEntry dto) {
		for (InventoryRevisionEntry entry : revision.getEntries()) {
			// Ids are compared as text, the same form toDto sends them in, and entries without an
			// id never match.
			if (entry.getId() != null && String.valueOf(entry.getId()).equals(dto.getPosId())) {
				return entry;
			}
		}
		return null;
	}

	private static Department findDepartment(InventoryRevision revision, String departmentId) {
		// A missing id and an id not found among the inventory's departments both give no
		// department.
		if (departmentId == null) {
			return null;
		}
		for (Department department : revision.getInventory().getDepartments()) {
			if (String.valueOf(department.getId()).equals(departmentId)) {
				return department;
			}
		}
		return null;
	}

	private static ProductType findProductType(Session session, RevisionEntry dto) {
		ProductType productType = null;
		try {
			productType = ProductTypeDAO.getInstance(session).findById(Long.parseLong(dto.getProductPosId()), false);
		} catch (NumberFormatException e) {
			// An id that is not a number is reported below as an unknown product.
		}
		// A non-numeric id and an id with no product end here alike, and the message names the
		// product by the name received.
		if (productType == null) {
			throw new BusinessException(I18n.i18n("RevisionConverter.UnknownProduct", "Unknown product {0} in the received revision.", dto.getProductName()));
		}
		return productType;
	}
}
