/*
 * Holds the nutrition values of one product type as a persisted entity and supports arithmetic on
 * them. add combines two records field by field and multiply scales one by a factor; each returns
 * a new unsaved instance and leaves both operands untouched. The constructor that takes a product
 * type links it and at once computes a transient item variant from it, which getItemVariant later
 * exposes. Energy is kept as a whole number, while the other nutrients are decimals with eight
 * fractional digits.
 */
package si.quasara.blagajna.product.data;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;

import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;

@Entity
@I18nName("Nutrition data")
@I18nNamePlural("Nutrition data")
public class NutritionData extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator="mggenerator")
	private Long id;

	/**
	 * The unique, non-null join column lets each product type have at most one nutrition row, and
	 * saving or refreshing this record cascades to the product type.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ org.hibernate.annotations.CascadeType.PERSIST,
			org.hibernate.annotations.CascadeType.SAVE_UPDATE,
			org.hibernate.annotations.CascadeType.REFRESH,
			org.hibernate.annotations.CascadeType.EVICT
	})
	@JoinColumn(unique = true, nullable = false)
	private ProductType productType;
	@Column(nullable = true)
	@I18nName("Energy")
	private Integer kcal;
	@Column(scale = 8, precision = 19, nullable = true)
	@I18nName("Proteins")
	private BigDecimal proteins;
	@Column(scale = 8, precision = 19, nullable = true)
	@I18nName("Lipids")
	private BigDecimal lipids;
	@Column(scale = 8, precision = 19, nullable = true)
	@I18nName("Carbohydrates")
	private BigDecimal carbohydrates;
	@Column(scale = 8, precision = 19, nullable = true)
	@I18nName("Sugars")
	private BigDecimal sugars;
	@Column(scale = 8, precision = 19, nullable = true)
	@I18nName("Fibers")
	private BigDecimal fibers;
	@Column(scale = 8, precision = 19, nullable = true)
	@I18nName("Ash")
	private BigDecimal ash;
	@Column(scale = 8, precision = 19, nullable = true)
	@I18nName("Water")
	private BigDecimal water;
	@Column(scale = 8, precision = 19, nullable = true)
	@I18nName("Vitamins")
	private BigDecimal vitamins;
	@Column(scale = 8, precision = 19, nullable = true)
	@I18nName("Minerals")
	private BigDecimal minerals;

	/**
	 * Not persisted. Only updateItemVariant fills it, so after a load from the database it stays
	 * null until that method is called.
	 */
	@Transient
	private NutritionData itemVariant;

	public NutritionData() {
		super();
	}

	public NutritionData(ProductType productType) {
		super();
		setProductType(productType);
		// Must run after setProductType, because updateItemVariant reads the product type and does
		// nothing while it is null.
		updateItemVariant();
	}

	public ProductType getProductType() {
		return productType;
	}

	public void setProductType(ProductType productType) {
		this.productType = productType;
	}

	public Integer getKcal() {
		return kcal;
	}

	public void setKcal(Integer kcal) {
		this.kcal = kcal;
	}

	public BigDecimal getProteins() {
		return proteins;
	}

	public void setProteins(BigDecimal proteins) {
		this.proteins = proteins;
	}

	public BigDecimal getLipids() {
		return lipids;
	}

	public void setLipids(BigDecimal lipids) {
		this.lipids = lipids;
	}

	public BigDecimal getCarbohydrates() {
		return carbohydrates;
	}

	public void setCarbohydrates(BigDecimal carbohydrates) {
		this.carbohydrates = carbohydrates;
	}

	public BigDecimal getSugars() {
		return sugars;
	}

	public void setSugars(BigDecimal sugars) {
		this.sugars = sugars;
	}

	public BigDecimal getFibers() {
		return fibers;
	}

	public void setFibers(BigDecimal fibers) {
		this.fibers = fibers;
	}

	public BigDecimal getAsh() {
		return ash;
	}

	public void setAsh(BigDecimal ash) {
		this.ash = ash;
	}

	public BigDecimal getWater() {
		return water;
	}

	public void setWater(BigDecimal water) {
		this.water = water;
	}

	public BigDecimal getVitamins() {
		return vitamins;
	}

	public void setVitamins(BigDecimal vitamins) {
		this.vitamins = vitamins;
	}

	public BigDecimal getMinerals() {
		return minerals;
	}

	public void setMinerals(BigDecimal minerals) {
		this.minerals = minerals;
	}

	public NutritionData getItemVariant() {
		// A null variant yields a new empty instance on every call rather than a stored one, so
		// changes to the returned object are lost when no variant has been computed.
		return itemVariant == null ? new NutritionData() : itemVariant;
	}

	public void updateItemVariant() {
		if (productType != null) {
			itemVariant = productType.calculateNutritions();
		}
	}

	public NutritionData add(NutritionData augend) {
		assert(augend != null): "augend should not be null";
		NutritionData data = new NutritionData();
		// Energy becomes null if either side lacks it, whereas the decimal nutrients below keep
		// the present value through addOrNull; for example, 100 kcal plus null gives null, but 2.5
		// g protein plus null gives 2.5 g.
		data.setKcal(getKcal() == null || augend.getKcal() == null ? null : getKcal() + augend.getKcal());
		data.setAsh(addOrNull(getAsh(), augend.getAsh()));
		data.setCarbohydrates(addOrNull(getCarbohydrates(), augend.getCarbohydrates()));
		data.setFibers(addOrNull(getFibers(), augend.getFibers()));
		data.setLipids(addOrNull(getLipids(), augend.getLipids()));
		data.setProteins(addOrNull(getProteins(), augend.getProteins()));
		data.setSugars(addOrNull(getSugars(), augend.getSugars()));
		data.setWater(addOrNull(getWater(), augend.getWater()));
		data.setVitamins(addOrNull(getVitamins(), augend.getVitamins()));
		data.setMinerals(addOrNull(getMinerals(), augend.getMinerals()));
		return data;
	}

	/**
	 * Treats null as a missing amount: it returns the other argument when one is null, null only
	 * when both are, and otherwise their exact BigDecimal sum.
	 */
	private BigDecimal addOrNull(BigDecimal augend1, BigDecimal augend2) {
		if (augend1 == null) {
			return augend2;
		}
		return augend2 == null ? augend1 : augend1.add(augend2);
	}

	public NutritionData multiply(BigDecimal multiplicand) {
		NutritionData data = new NutritionData();
		// Energy is scaled as a decimal and then truncated back to an int, so 3 kcal times 1.5
		// gives 4.5 and stores 4.
		data.setKcal(getKcal() == null ? null :
				new BigDecimal(getKcal()).multiply(multiplicand).intValue());
		data.setAsh(multiplyOrNull(multiplicand, getAsh()));
		data.setCarbohydrates(multiplyOrNull(multiplicand, getCarbohydrates()));
		data.setFibers(multiplyOrNull(multiplicand, getFibers()));
		data.setLipids(multiplyOrNull(multiplicand, getLipids()));
		data.setProteins(multiplyOrNull(multiplicand, getProteins()));
		data.setSugars(multiplyOrNull(multiplicand, getSugars()));
		data.setWater(multiplyOrNull(multiplicand, getWater()));
		data.setVitamins(multiplyOrNull(multiplicand, getVitamins()));
		data.setMinerals(multiplyOrNull(multiplicand, getMinerals()));
		return data;
	}

	/**
	 * Unlike addOrNull, any null argument makes the result null, so a nutrient missing from this
	 * record stays missing after scaling.
	 */
	private BigDecimal multiplyOrNull(BigDecimal multiplicand1, BigDecimal multiplicand2) {
		return multiplicand2 == null || multiplicand1 == null ? null : multiplicand2.multiply(multiplicand1);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
