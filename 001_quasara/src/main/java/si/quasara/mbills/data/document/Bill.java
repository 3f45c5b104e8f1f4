/*
 * The bill document that JAXB marshals to XML from its fields: a header, then items and taxes,
 * each wrapped in a parent element.
 */
package si.quasara.mbills.data.document;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The bill document uploaded to mBills and shown to the customer in the app.
 */
@XmlRootElement(name = "bill")
@XmlAccessorType(XmlAccessType.FIELD)
public class Bill {
	/**
	 * Created once and never replaced, so callers fill it through getHeader and that object's
	 * setters.
	 */
	@XmlElement(name = "header")
	private Header header = new Header();
	/**
	 * The getters return these lists live, so callers add items and taxes to them directly.
	 */
	@XmlElementWrapper(name = "items")
	@XmlElement(name = "item")
	private List<Item> items = new ArrayList<Item>();
	@XmlElementWrapper(name = "taxes")
	@XmlElement(name = "tax")
	private List<Tax> taxes = new ArrayList<Tax>();

	public Header getHeader() {
		return header;
	}

	public List<Item> getItems() {
		return items;
	}

	public List<Tax> getTaxes() {
		return taxes;
	}
}
