/*
 * Read-only contract exposing an id, a name and an hour-on-date flag.
 */
package si.quasara.blagajna.inventory.data;

public interface Resource
{
    Long getId();

    String getName();

    boolean isHourOnDateIncluded();
}
