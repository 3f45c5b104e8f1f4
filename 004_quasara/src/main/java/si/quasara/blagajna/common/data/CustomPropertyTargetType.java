/*
 * Lists the kinds of records that custom properties can belong to. Labels are looked up under keys
 * such as "CustomPropertyTargetType.USER".
 */
package si.quasara.blagajna.common.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum CustomPropertyTargetType implements Localized {
    PRODUCT_TYPE,
    PRODUCT_TYPE_IN_GROUP,
    USER,
    ROLE,
    PERSON,
    ORGANIZATION,
    
    SALES_ORDER,
    PURCHASE_ORDER,
    ORDER_LINE;

    @Override
    public String toLocalizedString() {
        return I18n.i18n("CustomPropertyTargetType." + name());
    }
    
    /**
     * Builds a new mutable list in declaration order without PRODUCT_TYPE_IN_GROUP, which leaves 8
     * of the 9 constants.
     */
    public static List<CustomPropertyTargetType> getSelectableTargetTypes() {
	List<CustomPropertyTargetType> all = new ArrayList<CustomPropertyTargetType>();
	all.addAll(Arrays.asList(values()));
	
	// cannot select this
	all.remove(CustomPropertyTargetType.PRODUCT_TYPE_IN_GROUP);
	
	return all;
    }
}
