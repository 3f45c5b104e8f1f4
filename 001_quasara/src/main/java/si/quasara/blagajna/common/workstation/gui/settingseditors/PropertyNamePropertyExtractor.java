package si.quasara.blagajna.common.workstation.gui.settingseditors;

import si.quasara.common.data.DataProvider;
import si.quasara.common.util.ReflectionUtils;

/**
 * Reads and writes one property of a settings entity, given by name or by a dotted path such as
 * "prepaidCardSettings.defaultMaxDailyCardUsages".
 */
public class PropertyNamePropertyExtractor implements DataProvider<Object> {

    private final String propertyName;

    public PropertyNamePropertyExtractor(String propertyName) {
        this.propertyName = propertyName;
    }

    public Object getData(Object target) {
        return ReflectionUtils.getValueFromPropertyPath(propertyName, target);
    }

    public void setData(Object target, Object data) {
        ReflectionUtils.setValueThroughPropertyPath(target, propertyName, data);
    }
}
