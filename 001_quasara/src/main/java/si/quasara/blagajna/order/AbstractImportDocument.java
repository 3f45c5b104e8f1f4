/*
 * Gathers the header and lines of a supplier document taken from an outside source before it
 * becomes a receipt document. Callers fill it through the setters and addLine. The line list is
 * created once and only grows, and getLines hands out that same list, so changes made through it
 * show in the document.
 */
package si.quasara.blagajna.order;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.order.receiptimport.ReceiptDocumentImportLine;

/**
 * A supplier's document read from outside (a code reader or a cloud service), to be imported as a
 * receipt document: its number and dates, the supplier and the lines.
 */
public abstract class AbstractImportDocument {
	private String documentId;
	private String documentNumber;
	private Date documentDate;
	private Date serviceDate;
	private String supplierName;
	private String supplierVatId;
	private String address;
	private String zipCode;
	/** The post (city) of the supplier's address. */
	private String post;
	private String comment;
	/**
	 * Final and never null: a document with no lines has an empty list, not null.
	 */
	private final List<ReceiptDocumentImportLine> lines = new ArrayList<ReceiptDocumentImportLine>();

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getDocumentNumber() {
		return documentNumber;
	}

	public void setDocumentNumber(String documentNumber) {
		this.documentNumber = documentNumber;
	}

	public Date getDocumentDate() {
		return documentDate;
	}

	public void setDocumentDate(Date documentDate) {
		this.documentDate = documentDate;
	}

	public Date getServiceDate() {
		return serviceDate;
	}

	public void setServiceDate(Date serviceDate) {
		this.serviceDate = serviceDate;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public String getSupplierVatId() {
		return supplierVatId;
	}

	public void setSupplierVatId(String supplierVatId) {
		this.supplierVatId = supplierVatId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	/**
	 * Returns the value set through setPost.
	 */
	public String getCity() {
		return post;
	}

	public void setPost(String post) {
		this.post = post;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * This is the live list, not a copy, so adding through it has the same effect as addLine.
	 */
	public List<ReceiptDocumentImportLine> getLines() {
		return lines;
	}

	/**
	 * Duplicates are kept, and lines stay in the order they were added.
	 */
	public void addLine(ReceiptDocumentImportLine line) {
		lines.add(line);
	}
}
