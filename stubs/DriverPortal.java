/*
 * Stand-in for the driver portal's upload endpoint (https://app.driver-portal.example), which
 * can't be had here: stores (prints) the readings of each upload with the right token, and
 * answers whether tracking goes on, which stops once a reading comes from after the shift's end.
 * java -cp json.jar stubs/DriverPortal.java KEYSTORE PASSWORD TOKEN SHIFT_END
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverPortal {
  private static boolean tracking = true;

  public static void main(String[] args) throws Exception {
    char[] password = args[1].toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(new FileInputStream(args[0]), password);
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    String bearer = "Bearer " + args[2];
    Instant shiftEnd = Instant.parse(args[3]);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/readings", exchange -> {
      int code = 401;
      JSONObject reply = new JSONObject().put("error", "unauthorized");
      if (bearer.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        try {
          String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
          JSONArray readings = new JSONObject(body).getJSONArray("readings");
          for (int i = 0; i < readings.length(); i++) {
            JSONObject reading = readings.getJSONObject(i);
            if (Instant.parse(reading.getString("recorded_at")).isAfter(shiftEnd)) tracking = false;
            System.out.println("portal stored: " + reading);
          }
          code = 200;
          reply = new JSONObject().put("data", new JSONObject().put("tracking", tracking));
        } catch (JSONException | DateTimeParseException e) {
          code = 400;
          reply = new JSONObject().put("error", e.getMessage());
        }
      }
      byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(code, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    System.out.println("portal: stand-in listening on https://127.0.0.1:443");
  }
}
