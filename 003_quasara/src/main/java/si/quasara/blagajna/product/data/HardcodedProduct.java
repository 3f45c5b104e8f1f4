/*
 * Describes a built-in product whose fields are fixed at construction, except the export code. The
 * constructor validates the type, name, description and barcode before it stores anything. It then
 * saves the barcode with BARCODE_PREFIX placed in front, so every barcode read back carries that
 * prefix.
 */
package si.quasara.blagajna.product.data;

import si.quasara.common.util.StringUtils;

/**
 * Data about hardcoded products.
 */
public class HardcodedProduct {

	private static final String BARCODE_PREFIX = "MGHP";

	private ProductTypeType type;
	private String name;
	private String description;
	private String barcode;
	private String code;
	private String exportcode;
	private boolean selling;

	protected HardcodedProduct(ProductTypeType type, String name, String description,
			String barcode, String code, String exportcode, boolean selling) {
		validate(type, name, description, barcode);
		this.type = type;
		this.name = name;
		this.description = description;
		// Validation checks only the raw suffix, while comparisons and map keys elsewhere use this
		// prefixed value.
		this.barcode = BARCODE_PREFIX + barcode;
		this.code = code;
		this.exportcode = exportcode;
		this.selling = selling;
	}

	private void validate(ProductTypeType type, String name, String description, String barcode) {
		if (type == null) {
			throw new AssertionError("product type type should be set");
		}
		if (StringUtils.isEmptyOrNull(name)) {
			throw new AssertionError("name should not be blank");
		}
		// Only null is rejected here, so an empty description passes, unlike name and barcode,
		// which must also be non-empty.
		if (description == null) {
			throw new AssertionError("description should not be null");
		}
		if (StringUtils.isEmptyOrNull(barcode)) {
			throw new AssertionError("barcode is main identifier for hardcoded products and must be set");
		}
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Always must be set, as it is used as reference for comparison.
	 */
	public String getBarcode() {
		return barcode;
	}

	public String getCode() {
		return code;
	}

	public ProductTypeType getType() {
		return type;
	}

	public String getExportcode() {
		// An empty or null export code falls back to the code, so setExportcode(null) restores the
		// default.
		return StringUtils.isEmptyOrNull(exportcode) ? code : exportcode;
	}

	public void setExportcode(String exportcode) {
		this.exportcode = exportcode;
	}

	public boolean isSelling() {
		return selling;
	}
}
