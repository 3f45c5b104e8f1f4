/*
 * Embeddable latitude and longitude pair stored in its owner's table and set only through the
 * constructor.
 */
package si.quasara.blagajna.party.data.common.address;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Latitude and longitude of an address, in degrees.
 */
@Embeddable
public class GeoLocation {

	/**
	 * Precision 12 with scale 8 allows four digits before the point and eight after.
	 */
	@Column(scale = 8, precision = 12)
	private Double latitude;

	@Column(scale = 8, precision = 12)
	private Double longitude;

	public GeoLocation() {
	}

	public GeoLocation(Double latitude, Double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}
}
