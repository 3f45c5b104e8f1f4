package si.quasara.blagajna.inventory.data;

/**
 * Interface implemented by database resources
 */
public interface Resource {

	/**
	 * Implementations expose their database id and a display name.
	 */
	public Long getId();

	public String getName();

	public boolean isHourOnDateIncluded();

}
