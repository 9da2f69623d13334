/*
 * Starts one embedded Jetty the first time any helper needs it, because every helper goes through
 * baseUrl(); all test classes in the JVM then share that server and its catalogs copy. get and
 * post build form-encoded requests, send runs them on one shared HttpClient, and awaitPing polls
 * an action until the answer holds a given text. A shutdown hook stops the server and deletes the
 * temporary copy when the JVM exits.
 */
package oracle.maps.suggest;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web application once per test run the way the container does: an embedded Jetty
 * on a loopback port serving a temporary copy of src/main/webapp, and sends real HTTP requests.
 */
public final class TestWebApp {

  /**
   * The server is null until the first baseUrl() call; it and the two paths below are set together
   * under the class lock.
   */
  private static Server server;
  private static Path webappRoot;
  private static String baseUrl;
  private static final HttpClient client = HttpClient.newHttpClient();

  private TestWebApp() {
  }

  /** Starts the web app if needed and returns its URL, e.g. http://127.0.0.1:PORT/mvsuggest */
  public static synchronized String baseUrl() throws Exception {
    if (server == null) {
      // Tests write tenant folders and indexes into the catalogs folder, so they work on a copy
      // and src/main/webapp stays untouched.
      webappRoot = Files.createTempDirectory("mvsuggest-webapp");
      copyTree(Paths.get("src/main/webapp"), webappRoot);
      server = new Server();
      ServerConnector connector = new ServerConnector(server);
      connector.setHost("127.0.0.1");
      // Port 0 lets the OS pick a free port; the real port is read after start.
      connector.setPort(0);
      server.addConnector(connector);
      WebAppContext ctx = new WebAppContext();
      ctx.setContextPath("/mvsuggest");
      ctx.setResourceBase(webappRoot.toString());
      // Classes are loaded from the test classpath first, so the web app and the tests share the
      // same static state, such as the repository loader.
      ctx.setParentLoaderPriority(true);
      server.setHandler(ctx);
      server.start();
      baseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/mvsuggest";
      // Cleanup runs at JVM exit rather than after each test class, because the server is shared
      // across classes.
      Runtime.getRuntime().addShutdownHook(new Thread(TestWebApp::stop));
    }
    return baseUrl;
  }

  /** The root folder of the running copy of the web app. */
  public static synchronized Path webappRoot() throws Exception {
    // Called so that webappRoot is set before it is returned.
    baseUrl();
    return webappRoot;
  }

  /** The running copy's WEB-INF/catalogs folder. */
  public static Path catalogs() throws Exception {
    return webappRoot().resolve("WEB-INF").resolve("catalogs");
  }

  /** GET of path (e.g. "/suggest") with form-encoded name/value pairs. */
  public static HttpResponse<String> get(String path, String... nameValues) throws Exception {
    // With no pairs the URL ends in a bare "?".
    return send(HttpRequest.newBuilder(URI.create(baseUrl() + path + "?" + form(nameValues))).GET());
  }

  /** POST of form-encoded name/value pairs to path. */
  public static HttpResponse<String> post(String path, String... nameValues) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(baseUrl() + path))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form(nameValues))));
  }

  public static HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Polls ping on path (with the extra name/value pairs, e.g. a tenant id) until its answer
   * contains expected, for at most a minute; returns the last answer.
   */
  public static String awaitPing(String path, String expected, String... nameValues) throws Exception {
    // action=ping goes first; for example ("/tenant", "READY", "tenantId", "x") sends
    // action=ping&tenantId=x.
    String[] params = new String[nameValues.length + 2];
    params[0] = "action";
    params[1] = "ping";
    System.arraycopy(nameValues, 0, params, 2, nameValues.length);
    String body = "";
    // At most 600 tries with 100 ms pauses; a timeout throws nothing, and the caller's assertion
    // on the returned body fails instead.
    for (int i = 0; i < 600 && !body.contains(expected); i++) {
      body = get(path, params).body();
      if (!body.contains(expected)) {
        Thread.sleep(100);
      }
    }
    return body;
  }

  public static String form(String... nameValues) {
    StringBuilder sb = new StringBuilder();
    // Pairs are read two at a time, so an unpaired trailing name is ignored: ("a", "1", "b") gives
    // a=1.
    for (int i = 0; i + 1 < nameValues.length; i += 2) {
      if (sb.length() > 0) {
        sb.append('&');
      }
      // Form encoding turns a space into '+', so "rio gr" is sent as rio+gr.
      sb.append(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8)).append('=')
              .append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
    }
    return sb.toString();
  }

  private static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        // Files.walk lists a folder before its contents, so each target folder exists before its
        // files are copied.
        Path target = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else {
          Files.copy(p, target);
        }
      }
    }
  }

  /**
   * Synchronized with baseUrl() so a late start cannot interleave with the shutdown.
   */
  private static synchronized void stop() {
    try {
      if (server != null) {
        server.stop();
      }
      try (Stream<Path> files = Files.walk(webappRoot)) {
        // Reverse order deletes children before their folder, since a folder can only be deleted
        // once it is empty; failed deletes are ignored.
        files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    } catch (Exception e) {
      // the run is over either way
    }
  }
}
