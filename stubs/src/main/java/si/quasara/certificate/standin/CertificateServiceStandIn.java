package si.quasara.certificate.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the maker's certificate service, from the files of one folder: the trusted CA
 * bundle {@code cacerts.jks} with {@code cacerts.password}, a tax number's fiscal certificate
 * {@code <tax number>.p12} with {@code <tax number>.password} (as the program uploads it, or as
 * {@code FiscalCertificate} writes it) and the payment terminals' chain {@code adyen.pem}. A bundle
 * or chain is given with its MD5 checksum, 304 when the client already holds that checksum; a fiscal
 * certificate only when it is valid to a later day than the client gives, else an empty pack; 404 for
 * a file that the folder lacks.
 * <p>
 * Start: {@code java -cp stubs/target/classes:$CP si.quasara.certificate.standin.CertificateServiceStandIn <port> <folder>}
 * and the program with {@code -Dquasara.certificateService.hostname=http://127.0.0.1:<port>/}.
 */
public class CertificateServiceStandIn {

    private static final String JSON = "/rest/json/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final File folder;

    public CertificateServiceStandIn(File folder) {
        this.folder = folder;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String parameter = query == null ? null : URLDecoder.decode(query.substring(query.indexOf('=') + 1), StandardCharsets.UTF_8);
        byte[] answer = null;
        int status = 404;
        try {
            if (path.equals(JSON + "trustedCaCertificatesBundle") || path.equals(JSON + "claimAdyenCertificateChain")) {
                String name = path.endsWith("Bundle") ? "cacerts" : "adyen";
                File file = new File(folder, name + (name.equals("cacerts") ? ".jks" : ".pem"));
                if (file.exists()) {
                    byte[] content = Files.readAllBytes(file.toPath());
                    if (md5(content).equals(parameter)) {
                        status = 304;
                    } else {
                        answer = pack(content, password(name), true);
                    }
                }
            } else if (path.startsWith(JSON + "claimCertificate2/")) {
                String taxNumber = path.substring((JSON + "claimCertificate2/").length());
                File file = new File(folder, taxNumber + ".p12");
                if (file.exists()) {
                    byte[] content = Files.readAllBytes(file.toPath());
                    Date validTo = validTo(content, password(taxNumber));
                    // the client gives a day: a certificate is new to it when it is valid to a later day
                    SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
                    if (parameter != null && day.format(validTo).compareTo(day.format(new SimpleDateFormat("dd.MM.yyyy").parse(parameter))) <= 0) {
                        answer = "{}".getBytes(StandardCharsets.UTF_8);
                    } else {
                        answer = pack(content, password(taxNumber), false);
                    }
                    System.out.println("Certificate of " + taxNumber + " (valid to " + validTo + ") asked for after " + parameter + ": "
                            + (answer.length == 2 ? "none newer" : "given"));
                }
            } else if (path.startsWith(JSON + "uploadCertificate/") && "PUT".equals(exchange.getRequestMethod())) {
                String taxNumber = path.substring((JSON + "uploadCertificate/").length());
                JsonNode pack = mapper.readTree(exchange.getRequestBody());
                Files.write(new File(folder, taxNumber + ".p12").toPath(), pack.path("certFile").binaryValue());
                Files.write(new File(folder, taxNumber + ".password").toPath(), pack.path("password").asText().getBytes(StandardCharsets.UTF_8));
                System.out.println("Certificate of " + taxNumber + " stored");
                answer = mapper.writeValueAsBytes(pack);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
        }
        if (answer != null) {
            status = 200;
            System.out.println(path + " given");
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
        if (answer != null) {
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    private String password(String name) throws IOException {
        File file = new File(folder, name + ".password");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
    }

    private byte[] pack(byte[] content, String password, boolean withChecksum) throws Exception {
        ObjectNode pack = mapper.createObjectNode()
                .put("certFile", Base64.getEncoder().encodeToString(content)).put("password", password);
        if (withChecksum) {
            pack.putObject("checksum").put("algorithm", "MD5").put("value", md5(content));
        }
        return mapper.writeValueAsBytes(pack);
    }

    private static Date validTo(byte[] content, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(content), password.toCharArray());
        Date validTo = null;
        for (String alias : Collections.list(store.aliases())) {
            Date notAfter = ((X509Certificate) store.getCertificate(alias)).getNotAfter();
            validTo = validTo == null || notAfter.after(validTo) ? notAfter : validTo;
        }
        return validTo;
    }

    private static String md5(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new CertificateServiceStandIn(new File(args[1]))::handle);
        server.start();
        System.out.println("Certificate service stand-in at http://127.0.0.1:" + args[0] + "/ serving " + args[1]);
    }
}
