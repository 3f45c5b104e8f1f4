package si.quasara.payment.platform.ecr.client;

public class HostnameProvider {
    private static final String PRODUCTION_HOSTNAME = "https://service.example/";
    private static final String STAGING_HOSTNAME = "https://service-staging.example/";


    public static String getHostname(Environment environment) {
        switch (environment) {
            case PRODUCTION:
                return PRODUCTION_HOSTNAME;
            case STAGING:
                return STAGING_HOSTNAME;
        }
        throw new RuntimeException("Not implemented for environment " + environment);
    }
}
