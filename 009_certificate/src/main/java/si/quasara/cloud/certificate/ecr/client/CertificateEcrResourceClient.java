package si.quasara.cloud.certificate.ecr.client;

import java.util.concurrent.TimeUnit;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.internal.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

import si.quasara.cloud.certificate.Environment;
import si.quasara.cloud.certificate.ecr.client.resource.JavaxCertificateEcrResource;

/**
 * A client for one series of calls to the certificate service: built per use and closed after it.
 */
public class CertificateEcrResourceClient {

	public static final String BASIC_USER = "ecr";
	public static final String BASIC_PASS = "<basic-auth-password>";

	public static final long CONNECT_TIMEOUT_SECONDS = 5;
	public static final long READ_TIMEOUT_SECONDS = 10;

	private final ResteasyClient client;
	private final JavaxCertificateEcrResource javaxApi;

	/**
	 * The flag tells whether the caller is the maker's own party; the service tells parties apart by
	 * the tax number in each call, so the client needs nothing more of it.
	 */
	public CertificateEcrResourceClient(Environment environment, boolean quasaraParty) {
		this.client = new ResteasyClientBuilderImpl()
				.connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.register(new ResteasyJackson2Provider())
				.register(new BasicAuthentication(BASIC_USER, BASIC_PASS))
				.build();
		this.javaxApi = client.target(HostnameProvider.getHostname(environment))
				.proxy(JavaxCertificateEcrResource.class);
	}

	public JavaxCertificateEcrResource getJavaxApi() {
		return javaxApi;
	}

	public void close() {
		client.close();
	}
}
