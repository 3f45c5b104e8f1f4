/*
 * Uploads a file to one of two fixed endpoints as a multipart HTTP POST. Each public method picks
 * the production or development URL and the form field name, pr_file or pl_file, then calls post.
 * post builds a new client per call, sends basic credentials plus a password form field alongside
 * the file, and fails if the reply is not 200.
 */
package si.quasara.blagajna.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

import si.quasara.common.UserException;

public class UploadCarrierClient {

    private final String DEV_URL = "http://development.example/carrier.cgi";
    private final String URL = "http://updates.example/advantik/carrier.cgi";

    public void postPartyRegistry(File file) {
        post(URL, file, "pr_file");
    }

    public void postPartyRegistryToDevServer(File file) {
        post(DEV_URL, file, "pr_file");
    }

    public void postProductLibrary(File file) {
        post(URL, file, "pl_file");
    }

    public void postProductLibraryToDevServer(File file) {
        post(DEV_URL, file, "pl_file");
    }

    private void post(String url, File file, String fileFieldName) {
        System.out.println("Uploading to " + url);
        HttpPost httpPost = new HttpPost(url);
        try {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(
                    AuthScope.ANY,
                    new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD")
            );
            // A new client is made per upload, and its connection manager is shut down in the
            // finally block, so no connections are kept between calls.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.setCredentialsProvider(credentialsProvider);

            HttpParams params = httpClient.getParams();
            // Sets only the connect timeout, 10000 ms or 10 seconds; no read timeout is set here.
            params.setParameter("http.connection.timeout", 10000);

            MultipartEntity multipartEntity = new MultipartEntity();
            FileBody uploadFilePart = new FileBody(file);
            // The password goes as an ordinary form field next to the file part, in addition to
            // the basic credentials registered above.
            multipartEntity.addPart("password", new StringBody("YOUR_UPLOAD_PASSWORD"));
            multipartEntity.addPart(fileFieldName, uploadFilePart);
            httpPost.setEntity(multipartEntity);

            try {
                HttpResponse response = httpClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200, including other 2xx codes, becomes a UserException; a
                // 500 reply, for example, yields a message with the URL and 500.
                if (statusCode != HttpStatus.SC_OK) {
                    throw new UserException(I18n.i18n("PartiesRegisterCreatorForm.UploadToURLFailed", "Upload to {0} failed: Status Code was {1}\n", new Object[]{url, Integer.valueOf(statusCode)}));
                }
            } finally {
                httpPost.releaseConnection();
                httpClient.getConnectionManager().shutdown();
            }
        } catch (FileNotFoundException e) {
            // I/O failures, including a missing file, are rethrown unchecked, so callers get a
            // RuntimeException rather than the localized UserException.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
