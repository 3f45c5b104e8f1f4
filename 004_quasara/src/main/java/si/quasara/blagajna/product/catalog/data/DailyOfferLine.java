/*
 * Maps one line of a daily offer, pointing at a required catalog product with an inherited
 * description.
 */
package si.quasara.blagajna.product.catalog.data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import si.quasara.common.FieldRequiredException;
import si.quasara.common.data.DescribedEntity;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;

@Entity
@I18nName("Daily offer line")
@I18nNamePlural("Daily offer lines")
public class DailyOfferLine extends DescribedEntity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    @ManyToOne(optional = false)
    @I18nName("Catalog product")
    private CatalogProduct catalogProduct;

    public DailyOfferLine() {
    }

    /**
     * Copies the product and description but not the id, so the copy becomes a new row. A source
     * without a product makes the copy throw.
     */
    public DailyOfferLine(DailyOfferLine dailyOfferLine) {
        setCatalogProduct(dailyOfferLine.getCatalogProduct());
        setDescription(dailyOfferLine.getDescription());
    }

    public CatalogProduct getCatalogProduct() {
        return catalogProduct;
    }

    public void setCatalogProduct(CatalogProduct catalogProduct) {
        // Null is rejected with a FieldRequiredException naming the field, matching the
        // non-optional mapping.
        if (catalogProduct == null) {
            throw new FieldRequiredException(DailyOfferLine.class, "catalogProduct");
        }
        this.catalogProduct = catalogProduct;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
