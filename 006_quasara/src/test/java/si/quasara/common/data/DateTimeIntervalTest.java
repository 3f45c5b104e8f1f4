/*
 * Checks that DateTimeInterval.Hql builds a BETWEEN condition for a one-day interval under its own
 * parameter prefix, and that setQueryParameters binds exactly the two parameters that condition
 * names.
 */
package si.quasara.common.data;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Query;
import org.junit.Test;

public class DateTimeIntervalTest {

    @Test
    public void aSingleIntervalWithItsOwnNameSetsTheParametersThatItsConditionNames() {
        DateTimeInterval interval = new DateTimeInterval(new Date(0), new Date(86400000));
        Set<String> set = new HashSet<>();
        // Every call on this proxy adds its first argument to set as a parameter name. Both
        // branches of the ternary return the proxy, so chained setter calls keep working.
        Query query = (Query) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Query.class},
                (proxy, method, args) -> set.add((String) args[0]) ? proxy : proxy);
        DateTimeInterval.Hql.setQueryParameters(query, interval, "created");
        assertEquals(" AND (o.createdTimestamp BETWEEN :createdFrom AND :createdTo)",
                DateTimeInterval.Hql.createDateIntervalCondition("AND", interval, "o.createdTimestamp", "created"));
        assertEquals(new HashSet<>(Arrays.asList("createdFrom", "createdTo")), set);
    }
}
