/*
 * Exercises map cache administration through HTTP calls to /mcadmin, plus direct checks of the
 * CSRF token and origin rules using dynamic proxies in place of servlet objects. Two tests change
 * shared static state, the security role flag and MCSServlet.server, and put it back in finally
 * blocks so later tests see a running, unsecured server. Each test creates cache instances under
 * its own data source name (ci, tt, cc) so tests sharing one web app do not disturb each other's
 * instances.
 */
package oracle.lbs.mapcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.util.CSRFTokenUtils;
import oracle.maps.suggest.TestWebApp;

import org.junit.jupiter.api.Test;

/**
 * Map cache administration through real HTTP requests to /mcadmin of the started web app.
 */
class AdminServletTest {

  /**
   * Sends the alternating name and value arguments as request parameters and returns only the
   * response body.
   */
  private static String admin(String... nameValues) throws Exception {
    return TestWebApp.get("/mcadmin", nameValues).body();
  }

  @Test
  void refusedWhileServerNotRunningOrSecurityEnforced() throws Exception {
    // Baseline first: with security off and the server present, status carries no error element,
    // so the refusals below come from the changed state.
    assertFalse(admin("request", "status").contains("<error>"));
    MapperConfig.setEnforceSecurityRoleFlag(true);
    try {
      assertTrue(admin("request", "status").contains(MSBundle.getMsg("MAPVIEWER-06037")));
    } finally {
      MapperConfig.setEnforceSecurityRoleFlag(false);
    }
    // The live server is kept so it can be restored; a null static field makes the servlet answer
    // as if no server were running.
    MapCacheServer running = MCSServlet.server;
    MCSServlet.server = null;
    try {
      assertTrue(admin("request", "status").contains(MSBundle.getMsg("MAPVIEWER-06036")));
    } finally {
      MCSServlet.server = running;
    }
  }

  @Test
  void csrfTokenAndOriginRules() {
    // Every HttpSession method answers "t0ken", so whichever attribute the token check reads
    // yields that value.
    HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpSession.class}, (p, m, a) -> "t0ken");
    assertTrue(CSRFTokenUtils.validateCSRFTokenFromHeader(request(session, "X-CSRF-Token", "t0ken")));
    assertFalse(CSRFTokenUtils.validateCSRFTokenFromHeader(request(session, "X-CSRF-Token", "other")));
    // Without a session the check must fail even though the header carries the matching value.
    assertFalse(CSRFTokenUtils.validateCSRFTokenFromHeader(request(null, "X-CSRF-Token", "t0ken")));
    assertTrue(CSRFTokenUtils.sameOrigin(request(null, "Origin", "http://example.org:8080")));
    assertTrue(CSRFTokenUtils.sameOrigin(request(null, "Referer", "http://example.org/admin.html")));
    // An Origin naming another host is expected to refuse the request even when the Referer points
    // at the server's own host.
    assertFalse(CSRFTokenUtils.sameOrigin(request(null, "Origin", "http://example.net",
            "Referer", "http://example.org/")));
    // With neither Origin nor Referer present the request is expected to count as cross-origin.
    assertFalse(CSRFTokenUtils.sameOrigin(request(null)));
  }

  /** A request to host example.org with the given session and headers. */
  private static HttpServletRequest request(HttpSession session, String... headers) {
    // Headers arrive as name, value pairs; an odd count would throw on headers[i + 1].
    Map<Object, String> h = new HashMap<>();
    for (int i = 0; i < headers.length; i += 2) {
      h.put(headers[i], headers[i + 1]);
    }
    // Every method besides getSession and getServerName is answered by looking up its first
    // argument in the header map, which suits getHeader; a method with no arguments would get a
    // null array and throw.
    return (HttpServletRequest) Proxy.newProxyInstance(AdminServletTest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getSession")
                    ? session : m.getName().equals("getServerName") ? "example.org" : h.get(a[0]));
  }

  @Test
  void cacheInstances() throws Exception {
    // Two instances are made so one can go offline while the other stays online, showing the state
    // is held per instance.
    admin("request", "create_cache_instance", "dataSource", "ci", "mapSourceName", "a");
    admin("request", "create_cache_instance", "dataSource", "ci", "mapSourceName", "b");
    assertTrue(admin("request", "take_offline", "dataSource", "ci", "mapSourceName", "a")
            .contains("Succeeded!"));
    String status = admin("request", "status");
    assertTrue(status.contains("<cache_instance name=\"ci.a\" state=\"offline\"/>"), status);
    assertTrue(status.contains("<cache_instance name=\"ci.b\" state=\"online\"/>"), status);
    // Redefining brings ci.a back online, as the next status check expects, while removal drops
    // ci.b from the status entirely.
    admin("request", "redefine_cache_instance", "dataSource", "ci", "mapSourceName", "a");
    admin("request", "remove_cache_instance", "dataSource", "ci", "mapSourceName", "b");
    status = admin("request", "status");
    assertTrue(status.contains("<cache_instance name=\"ci.a\" state=\"online\"/>"), status);
    assertFalse(status.contains("ci.b"), status);
    assertTrue(admin("request", "restart").contains("Succeeded!"));
  }

  @Test
  void tileTasks() throws Exception {
    admin("request", "create_cache_instance", "dataSource", "tt", "mapSourceName", "a");
    String submitted = admin("request", "prefetch_tiles", "dataSource", "tt", "mapSourceName", "a");
    // The request id is read from the submit reply and drives every later task call.
    Matcher m = Pattern.compile("<request_id>(\\d+)</request_id>").matcher(submitted);
    assertTrue(submitted.contains("<request_status>Submitted</request_status>") && m.find(), submitted);
    String id = m.group(1);
    // The calls run in order: stop, then status must read stopped, then resume and restart each
    // succeed.
    assertTrue(admin("request", "stop_task", "adminRequestId", id).contains("Succeeded."));
    assertTrue(admin("request", "task_status", "adminRequestId", id).contains("state=\"stopped\""));
    assertTrue(admin("request", "resume_task", "adminRequestId", id).contains("Succeeded."));
    assertTrue(admin("request", "restart_task", "adminRequestId", id).contains("Succeeded."));
    // Status can also be looked up by layer; after restart the task is listed as running under
    // layer tt.a.
    assertTrue(admin("request", "task_status", "dataSource", "tt", "mapSourceName", "a")
            .contains("<tile_admin_task id=\"" + id + "\" request_type=\"2\" tile_layer=\"tt.a\" state=\"running\"/>"));
    assertTrue(admin("request", "remove_task", "adminRequestId", id).contains("Succeeded."));
    // A second removal of the same id finds nothing, showing the first one deleted the task.
    assertTrue(admin("request", "remove_task", "adminRequestId", id).contains("Request not found!"));
    // The zip URL is expected to begin with the layer name tt.a followed by an underscore.
    assertTrue(admin("request", "zip_tiles", "dataSource", "tt", "mapSourceName", "a")
            .contains("<zipped_cache_url>zipped_cache/tt.a_"));
  }

  @Test
  void clientConfig() throws Exception {
    admin("request", "create_cache_instance", "dataSource", "cc", "mapSourceName", "a");
    admin("request", "create_cache_instance", "dataSource", "cc", "mapSourceName", "b");
    // Format 1 yields the XML form; format 0 with a callback id yields the JavaScript form checked
    // next.
    String xml = admin("request", "client_config", "mapSourceList", "cc.a,cc.b",
            "clientConfigFormat", "1", "requestURL", "http://h/mcserver");
    assertTrue(xml.startsWith("<map_tile_server_response>\n<map_cache_config url=\"http://h/mcserver\">\n"
            + "<map_source name=\"cc.a\" online=\"true\"/>\n<map_source name=\"cc.b\" online=\"true\"/>"), xml);
    // The full response is kept here because the Content-Type header is checked as well as the
    // body.
    HttpResponse<String> js = TestWebApp.get("/mcadmin", "request", "client_config",
            "mapSourceList", "cc.a,cc.b", "clientConfigFormat", "0", "requestURL", "http://h/mcserver",
            "jsCallBackId", "cb", "partNumber", "2");
    assertTrue(js.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
    // The JSON config is wrapped as an escaped string literal in a call to the function named by
    // jsCallBackId, with partNumber as the second argument.
    assertEquals("cb(\"{\\\"url\\\": \\\"http://h/mcserver\\\", \\\"mapSources\\\": [{\\\"name\\\": \\\"cc.a\\\", "
            + "\\\"online\\\": true}, {\\\"name\\\": \\\"cc.b\\\", \\\"online\\\": true}]}\", 2);", js.body().trim());
  }

  @Test
  void errorsComeBackAsErrorElement() throws Exception {
    // An unknown instance is reported inside an error element, naming it as
    // dataSource.mapSourceName.
    assertTrue(admin("request", "take_offline", "dataSource", "no", "mapSourceName", "such")
            .contains("<error>Unknown cache instance: no.such</error>"));
  }
}
