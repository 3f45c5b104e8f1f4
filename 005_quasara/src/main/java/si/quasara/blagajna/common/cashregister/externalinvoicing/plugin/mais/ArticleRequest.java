/*
 * A Fidelity ARTICLE request that JAXB marshals as a "transaction" root element holding a
 * reference and one "article" element.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "transaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class ArticleRequest extends AbstractReferenceRequest {

    @XmlElement(name = "article")
    private Article article;

    public ArticleRequest() {
    }

    /**
     * The reference comes from the given request's transaction counter; the article must be set
     * separately.
     */
    public ArticleRequest(ReferenceHolderRequest referenceRequest) {
        super(referenceRequest, FidelityCommand.ARTICLE);
    }

    public Article getArticle() {
        return article;
    }

    public void setArticle(Article article) {
        this.article = article;
    }
}
