/*
 * Checks a remote status endpoint and records the outcome in the shared Settings error counter.
 * The constructor sends a GET request carrying the business name, address and city as query
 * parameters. A non-200 status, an I/O failure or any body other than "OK" raises the counter,
 * while an "OK" body resets it. isError then compares the counter with a limit of 3.
 */
package si.quasara.blagajna.egost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;

import si.quasara.blagajna.egost.data.EGostGastrodatDataSource;

public class EGostStandaloneErrorChecker {

   private static final String ERROR_CHECK_URL = "http://updates.vendor.example/egost.cgi";
   private static final int ERROR_COUNTER_LIMIT = 3;
   private EGostGastrodatDataSource.Settings settings;

   public EGostStandaloneErrorChecker(EGostGastrodatDataSource.Settings settings) {
      this.settings = settings;
      // The request is made here, so creating the checker blocks until the server answers or the
      // request fails.
      checkForError();
   }

   private void checkForError() {
      HttpGet httpGet = new HttpGet(ERROR_CHECK_URL);
      httpGet.setURI(getUri(httpGet.getURI(), settings));
      CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
      // The same credentials are offered for whatever host and realm the server challenges with.
      credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("USERNAME", "PASSWORD"));
      DefaultHttpClient client = new DefaultHttpClient();
      client.setCredentialsProvider(credentialsProvider);
      try {
         HttpResponse httpResponse = client.execute(httpGet);
         int statusCode = httpResponse.getStatusLine().getStatusCode();
         if (statusCode != HttpStatus.SC_OK) {
            settings.increaseErrorCounter();
            return;
         }
         BufferedReader reader = new BufferedReader(new InputStreamReader(
                 httpResponse.getEntity().getContent(), "UTF-8"));
         String line;
         StringBuilder sb = new StringBuilder();
         // readLine drops line endings, so a body of "OK" followed by a newline still matches
         // below; "ok" or "OK " does not.
         while ((line = reader.readLine()) != null) {
            sb.append(line);
         }
         if ("OK".equals(sb.toString())) {
            settings.resetErrorCounter();
         } else {
            settings.increaseErrorCounter();
         }
      } catch (IOException e) {
         settings.increaseErrorCounter();
      } finally {
         // Runs on every path, including the early return for a bad status.
         httpGet.releaseConnection();
      }
   }

   private URI getUri(URI baseUri, EGostGastrodatDataSource.Settings settings) {
      try {
         return new URIBuilder(baseUri)
                 .addParameter("name", settings.getName())
                 .addParameter("address", settings.getAddress())
                 .addParameter("city", settings.getCity())
                 .build();
      } catch (URISyntaxException e) {
         throw new RuntimeException(e);
      }
   }

   public boolean isError() {
      System.out.println(settings.getErrorCounter());
      // A counter of exactly 3 still reports no error; only values of 4 or more return true.
      return settings.getErrorCounter() > ERROR_COUNTER_LIMIT;
   }
}
