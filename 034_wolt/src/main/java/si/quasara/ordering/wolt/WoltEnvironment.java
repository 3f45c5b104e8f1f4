package si.quasara.ordering.wolt;

/**
 * Contains url prefixes for communication with wolt servers depending on whether we want to test or run it in production.
 */
public enum WoltEnvironment {

    /**
     * The host name is the base URL that the proxy's resource paths are resolved against.
     */
    PRODUCTION("https://pos-integration-service.wolt.com"),
    TEST("https://pos-integration-service.development.dev.woltapi.com");

    public static final String HOST_NAME_PROPERTY = "wolt.api.url";

    private final String hostName;

    WoltEnvironment(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return System.getProperty(HOST_NAME_PROPERTY, hostName);
    }
}
