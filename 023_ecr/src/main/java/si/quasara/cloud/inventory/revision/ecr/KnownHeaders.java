/*
 * Key names for the HMAC value and the organization unit ID headers.
 */
package si.quasara.cloud.inventory.revision.ecr;

public class KnownHeaders {

    public static final String HMAC_HEADER_KEY = "hmac-value";

    public static final String ORGANIZATION_UNIT_ID_KEY = "organization-unit-id";
}
