/*
 * Gives every test in a subclass a backend server freshly loaded from seed.json before each test
 * and stops it after, so no test sees another's customers, codes or tokens. The port is read from
 * the app's login URL string, so the app's own network calls reach this server. Subclasses read
 * sent codes through the backend field. call and signIn talk to the server directly over HTTP.
 * failEveryCallWith swaps it for a server that answers everything with HTTP 500, and stopBackend
 * shuts that one down too.
 */
package com.calnovia.jaguar;

import static com.calnovia.jaguar.TestHelpers.app;
import static com.calnovia.jaguar.TestHelpers.prefs;

import android.net.Uri;
import backend.BackendStandIn;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the backend stand-in on the port that the app's URL strings name, fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {

  /**
   * Phone number of a customer the seed data already holds. Tests use it for the existing-account
   * paths, such as login, and sign-up being refused.
   */
  static final String DANA = "5551234567";

  BackendStandIn backend;
  private int port;
  private HttpServer failingServer;

  @Before
  public void startBackend() throws Exception {
    // Only the port is taken from the URL. The server binds the loopback address, so the app
    // reaches it only while that URL's host is loopback as well.
    port = Uri.parse(app().getString(R.string.login_url)).getPort();
    backend = BackendStandIn.start(port, Paths.get("stubs/backend/seed.json"));
  }

  @After
  public void stopBackend() {
    backend.stop();
    if (failingServer != null) {
      // A delay of 0 stops the server at once instead of waiting for open exchanges to finish.
      failingServer.stop(0);
    }
  }

  /** Puts a server in the stand-in's place that answers every call with this HTTP 500 body. */
  void failEveryCallWith(String json) throws IOException {
    // The port must be released first, because binding the same loopback port below would
    // otherwise fail with a bind error.
    backend.stop();
    failingServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    failingServer.createContext("/", exchange -> {
      byte[] body = json.getBytes(StandardCharsets.UTF_8);
      // Giving the length up front makes the reply carry a fixed Content-Length rather than a
      // chunked body.
      exchange.sendResponseHeaders(500, body.length);
      try (OutputStream os = exchange.getResponseBody()) {
        os.write(body);
      }
    });
    failingServer.start();
  }

  /** Calls the backend as the app would, and returns the parsed answer. */
  static JSONObject call(String method, String url, String token, String json) throws Exception {
    Request.Builder request = new Request.Builder().url(url);
    if (token != null) {
      request.header("Authorization", "Bearer " + token);
    }
    if (json != null) {
      // Without a body the builder keeps its default GET, so method has no effect when json is
      // null.
      request.method(method, RequestBody.create(MediaType.parse("application/json"), json));
    }
    try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
      // The body is parsed whatever the status, so error answers come back as JSON too. A body
      // that is not JSON throws JSONException.
      return new JSONObject(response.body().string());
    }
  }

  /** Logs a seeded customer in through the login and verification calls and stores what the app keeps. */
  String signIn(String phone) throws Exception {
    // This call must come first: it makes the server record a code for the phone, which codeSentTo
    // then reads for the verification call.
    call("POST", app().getString(R.string.login_url), null, "{\"phone\":\"" + phone + "\"}");
    JSONObject result = call("POST", app().getString(R.string.login_verification_url), null,
        "{\"phone\":\"" + phone + "\",\"token\":\"" + backend.codeSentTo(phone) + "\"}")
        .getJSONObject("result");
    prefs().setToken(result.getString("token"));
    prefs().setCustomerId(result.getString("user_id"));
    prefs().setIsRegistered(true);
    return result.getString("token");
  }
}
