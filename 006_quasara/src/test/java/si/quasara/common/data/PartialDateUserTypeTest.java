/*
 * Round-trips a PartialDate holding only a month and a year through PartialDateUserType. The
 * proxied PreparedStatement keeps the second argument of whatever call is made on it as the stored
 * string. The proxied ResultSet answers false to wasNull and returns that string for every other
 * call, so nullSafeGet reads back exactly what nullSafeSet wrote.
 */
package si.quasara.common.data;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import org.junit.Test;

public class PartialDateUserTypeTest {

    @Test
    public void aMonthAndYearComeBackAsSaved() throws Exception {
        PartialDate monthAndYear = new PartialDate();
        monthAndYear.set(Calendar.MONTH, Calendar.MARCH);
        monthAndYear.set(Calendar.YEAR, 2024);
        String[] stored = new String[1];
        PreparedStatement statement = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PreparedStatement.class}, (proxy, method, args) -> stored[0] = (String) args[1]);
        ResultSet resultSet = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ResultSet.class}, (proxy, method, args) -> "wasNull".equals(method.getName()) ? false : stored[0]);
        PartialDateUserType type = new PartialDateUserType();
        type.nullSafeSet(statement, monthAndYear, 1);
        assertEquals(monthAndYear, type.nullSafeGet(resultSet, new String[] {"time_rule"}, null));
    }
}
