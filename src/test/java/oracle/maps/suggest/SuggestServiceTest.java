/*
 * Sends real HTTP requests to the shared TestWebApp and checks each /suggest action plus the
 * /tenant endpoint, once the global repository reports READY. Bodies are parsed by one Jackson
 * mapper, and texts() flattens a JSON array into strings for list assertions. Tenant tests use ids
 * prefixed with the class name, so their folders under catalogs/tenants are created fresh by the
 * test itself. The upload test builds a multipart body by hand, waits for the tenant to become
 * READY, and then searches across the tenant's layer and the base maps.
 */
package oracle.maps.suggest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import oracle.maps.suggest.repo.RepositoryLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The suggest service's actions through real HTTP requests to /suggest and /tenant of the
 * started web app.
 */
class SuggestServiceTest {

  /**
   * One mapper is shared; Jackson mappers may be used from many threads once configured.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  @BeforeAll
  static void globalRepositoryReady() throws Exception {
    TestWebApp.awaitPing("/suggest", "READY");
  }

  private static JsonNode json(HttpResponse<String> response) throws Exception {
    // A body that is not JSON throws here and fails the test.
    return JSON.readTree(response.body());
  }

  /**
   * With a null field, each element's own text is taken (for arrays of plain strings such as layer
   * lists); otherwise the named field of each object is taken, and an element without that field
   * throws.
   */
  private static List<String> texts(JsonNode array, String field) {
    List<String> values = new ArrayList<>();
    array.forEach(n -> values.add(field == null ? n.asText() : n.get(field).asText()));
    return values;
  }

  private static HttpResponse<String> getLayer(String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestWebApp.baseUrl()
            + "/suggest?action=getlayer&layer=cities"));
    // headers() rejects an empty array, so the builder is used as it is when no name/value pairs
    // are given.
    return TestWebApp.send(headers.length == 0 ? request : request.headers(headers));
  }

  @Test
  void startCopiesAndIndexesTheBaseMaps() throws Exception {
    // awaitPing returns the last ping body, which is the READY answer here.
    JsonNode ping = JSON.readTree(TestWebApp.awaitPing("/suggest", "READY"));
    assertEquals("global", ping.get("repository_name").asText());
    // last_indexed must be an ISO-8601 UTC timestamp to the second: a four-digit year, two-digit
    // fields, a 'T' separator and a trailing Z.
    assertTrue(ping.get("last_indexed").asText().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
    // The walk stream is closed by try-with-resources; the match proves that start copied the
    // base-map layers into the global folder.
    try (Stream<java.nio.file.Path> files = Files.walk(TestWebApp.catalogs().resolve("global"))) {
      assertTrue(files.anyMatch(p -> p.endsWith("cities.json")));
    }
    // The list action's layers array holds plain strings, hence the null field.
    assertTrue(texts(json(TestWebApp.get("/suggest", "action", "list")).get("layers"), null)
            .containsAll(List.of("cities", "countries")));
  }

  @Test
  void getLayerGzipNotModifiedAndNotFound() throws Exception {
    HttpResponse<String> plain = getLayer();
    assertEquals(200, plain.statusCode());
    assertEquals("cities", json(plain).get("collectionName").asText());
    // A request without Accept-Encoding gets an uncompressed body.
    assertTrue(plain.headers().firstValue("Content-Encoding").isEmpty());

    // The body is read as raw bytes so the gzip stream can be decompressed and compared with the
    // plain body, byte for byte as UTF-8.
    HttpResponse<InputStream> zipped = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
            TestWebApp.baseUrl() + "/suggest?action=getlayer&layer=cities"))
            .header("Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofInputStream());
    assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").orElse(null));
    try (InputStream in = new GZIPInputStream(zipped.body())) {
      assertEquals(plain.body(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    // the Last-Modified sent back unchanged, as browsers do, is not older than the file
    String lastModified = plain.headers().firstValue("Last-Modified").orElseThrow();
    assertEquals(304, getLayer("If-Modified-Since", lastModified).statusCode());
    // A date long before the file's modification time gets the full 200 answer.
    assertEquals(200, getLayer("If-Modified-Since", "Fri, 05 Dec 2014 20:19:51 GMT").statusCode());
    // An unparseable date does not count as a condition, so the full layer is sent.
    assertEquals(200, getLayer("If-Modified-Since", "yesterday").statusCode());

    // An unknown layer name and a missing layer parameter both give 404.
    assertEquals(404, TestWebApp.get("/suggest", "action", "getlayer", "layer", "nosuch").statusCode());
    assertEquals(404, TestWebApp.get("/suggest", "action", "getlayer").statusCode());
  }

  @Test
  void getLayerConfig() throws Exception {
    JsonNode config = json(TestWebApp.get("/suggest", "action", "getlayerconfig", "layer", "cities"));
    assertEquals("cities", config.get("layer").asText());
    assertEquals("_id", config.get("keyColumns").get(0).asText());
    assertEquals(404, TestWebApp.get("/suggest", "action", "getlayerconfig", "layer", "nosuch").statusCode());
    HttpResponse<String> noLayer = TestWebApp.get("/suggest", "action", "getlayerconfig");
    // The error body also carries a status field equal to the HTTP status.
    assertEquals(404, noLayer.statusCode());
    assertEquals(404, json(noLayer).get("status").asInt());
  }

  @Test
  void suggest() throws Exception {
    // Matching ignores case: "PAR" finds Paris first, with its geo key among the results.
    JsonNode par = json(TestWebApp.get("/suggest", "action", "suggest", "data", "PAR")).get("results");
    assertEquals("Paris", par.get(0).get("name").asText());
    assertTrue(texts(par, "geokey").contains("2988507"));

    // Same action by form POST; resultsNumber caps the results at 2, and every name starts with
    // the typed "l" in upper case.
    JsonNode two = json(TestWebApp.post("/suggest", "action", "suggest", "data", "l", "resultsNumber", "2"));
    assertEquals(2, two.get("results").size());
    assertTrue(texts(two.get("results"), "name").stream().allMatch(n -> n.startsWith("L")));

    // matchLayer restricts results to one layer, so the distinct layer names reduce to just
    // countries.
    JsonNode countries = json(TestWebApp.get("/suggest", "action", "suggest", "data", "s", "matchLayer", "countries"));
    assertTrue(texts(countries.get("results"), "name").contains("Spain"));
    assertEquals(List.of("countries"), texts(countries.get("results"), "layer").stream().distinct().toList());

    // Blank data and missing data are both rejected with 400.
    assertEquals(400, TestWebApp.get("/suggest", "action", "suggest", "data", " ").statusCode());
    assertEquals(400, TestWebApp.get("/suggest", "action", "suggest").statusCode());
  }

  @Test
  void getOntology() throws Exception {
    JsonNode ontology = json(TestWebApp.get("/suggest", "action", "getontology"));
    // subClassOf is a tree rooted at Place; containedIn nests Continent above WorldRegion.
    JsonNode place = ontology.get("subClassOf").get(0);
    assertEquals("Place", place.get("name").asText());
    assertTrue(texts(place.get("children"), "name").containsAll(List.of("Country", "City", "Postcode")));
    JsonNode continent = ontology.get("containedIn").get(0).get("children").get(0);
    assertEquals("Continent", continent.get("name").asText());
    assertEquals("WorldRegion", continent.get("children").get(0).get("name").asText());
  }

  @Test
  void errorAnswersAndCallback() throws Exception {
    HttpResponse<String> unknown = TestWebApp.get("/suggest", "action", "bogus");
    assertEquals(400, unknown.statusCode());
    assertEquals(400, json(unknown).get("status").asInt());
    // /suggest refuses a tenantId with 403; a request with no action is 400 for both GET and POST.
    assertEquals(403, TestWebApp.get("/suggest", "action", "ping", "tenantId", "acme").statusCode());
    assertEquals(400, TestWebApp.get("/suggest").statusCode());
    assertEquals(400, TestWebApp.post("/suggest").statusCode());

    // With callback the answer is JSONP: the JSON is wrapped as cb(...); and the content type is
    // application/javascript.
    HttpResponse<String> ping = TestWebApp.get("/suggest", "action", "ping", "callback", "cb");
    assertTrue(ping.body().startsWith("cb(") && ping.body().endsWith(");"), ping.body());
    assertTrue(ping.headers().firstValue("Content-Type").orElse("").startsWith("application/javascript"));
    // The < and > are dropped from the callback name, leaving cb, and errors are wrapped the same
    // way.
    assertEquals("cb({\"status\":400,\"message\":\"Invalid action specified.\"});",
            TestWebApp.get("/suggest", "action", "bogus", "callback", "c<b>").body());
  }

  @Test
  void tenantEndpointFallsBackToBaseMaps() throws Exception {
    String id = "SuggestServiceTest_empty";
    // The tenant's folder must not exist yet; the first ping creates it and reports EMPTY
    // REPOSITORY.
    assertFalse(Files.exists(TestWebApp.catalogs().resolve("tenants").resolve(id)));
    JsonNode ping = json(TestWebApp.get("/tenant", "action", "ping", "tenantId", id));
    assertEquals(id, ping.get("repository_name").asText());
    assertEquals("EMPTY REPOSITORY", ping.get("status").asText());
    assertTrue(Files.isDirectory(TestWebApp.catalogs().resolve("tenants").resolve(id)));

    // A tenant with no layers of its own still lists, suggests from and serves the base-map
    // layers.
    assertTrue(texts(json(TestWebApp.get("/tenant", "action", "list", "tenantId", id)).get("layers"), null)
            .containsAll(List.of("cities", "countries")));
    assertEquals("Paris", json(TestWebApp.get("/tenant", "action", "suggest", "data", "par", "tenantId", id))
            .get("results").get(0).get("name").asText());
    assertEquals("countries", json(TestWebApp.get("/tenant", "action", "getlayer", "layer", "countries",
            "tenantId", id)).get("collectionName").asText());

    // A missing tenantId gives 400, while "bad-id" and a blank id give 404.
    assertEquals(400, TestWebApp.get("/tenant", "action", "ping").statusCode());
    assertEquals(404, TestWebApp.get("/tenant", "action", "ping", "tenantId", "bad-id").statusCode());
    assertEquals(404, TestWebApp.get("/tenant", "action", "ping", "tenantId", " ").statusCode());
  }

  /**
   * A tenant's own layer is searched together with the base maps; names starting with the typed
   * text come first, repeated spaces in the text or in a name do no harm.
   */
  @Test
  void suggestOverTenantAndBaseMaps() throws Exception {
    String id = "SuggestServiceTest_towns";
    // Three towns, one with a double space in its name, so whitespace handling is tested on the
    // indexed side too.
    String layer = "{\"type\": \"FeatureCollection\", \"collectionName\": \"towns\", \"srs\": 8307, \"features\": ["
            + town("t1", "Grande Rio") + "," + town("t2", "Rio Grande") + "," + town("t3", "Saint  Denis") + "]}";
    // The single name column is boosted and mapped to the city ontology class.
    String config = "{\"layer\": \"towns\", \"keyColumns\": [\"_id\"], \"infoColumns\": [\"name\"],"
            + " \"boostValues\": {\"name\": 1.0}, \"numberColumns\": [], \"geoNameIdColumns\": [],"
            + " \"ontologyMappings\": {\"name\": [\"city\"]}}";
    // Each part is "--boundary", a Content-Disposition naming the field (plus a filename for file
    // parts), a blank line, the content and a CRLF; the body ends with "--boundary--".
    String b = "SuggestServiceTestBoundary";
    StringBuilder body = new StringBuilder();
    // Each row holds a field name, a filename (null for a plain field) and the content.
    String[][] parts = {{"action", null, "createindex"}, {"tenantId", null, id},
        {"layerFile", "towns.json", layer}, {"configFile", "towns.config.json", config}};
    for (String[] p : parts) {
      body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(p[0])
              .append(p[1] == null ? "" : "\"; filename=\"" + p[1]).append("\"\r\n\r\n").append(p[2]).append("\r\n");
    }
    body.append("--").append(b).append("--\r\n");
    assertEquals(200, TestWebApp.send(HttpRequest.newBuilder(URI.create(TestWebApp.baseUrl() + "/upload"))
            .header("Content-Type", "multipart/form-data; boundary=" + b)
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))).statusCode());
    // The upload answers before the tenant is indexed, so this waits for the tenant's READY.
    assertTrue(TestWebApp.awaitPing("/tenant", "READY", "tenantId", id).contains("READY"));

    // "Grande Rio" matches "rio gr" in more ways, so it scores higher
    assertEquals(List.of("Rio Grande", "Grande Rio"), texts(json(TestWebApp.get("/tenant", "action", "suggest",
            "data", "rio gr", "tenantId", id)).get("results"), "name"));
    // A double space in the query still finds the name that has a double space.
    assertEquals("Saint  Denis", json(TestWebApp.get("/tenant", "action", "suggest", "data", "saint  de",
            "tenantId", id)).get("results").get(0).get("name").asText());
    // Base-map cities stay searchable through the tenant, so "par" still finds Paris.
    assertTrue(texts(json(TestWebApp.get("/tenant", "action", "suggest", "data", "par", "tenantId", id))
            .get("results"), "name").contains("Paris"));
    // Restricted to the base-map cities layer, "rio" matches nothing; the towns are only in the
    // tenant's layer.
    assertTrue(texts(json(TestWebApp.get("/tenant", "action", "suggest", "data", "rio", "matchLayer", "cities",
            "tenantId", id)).get("results"), "name").isEmpty());
    // each search over both repositories gives back its hold on the base maps' reader
    assertEquals(1, RepositoryLoader.getGlobalRepository().getDefaultRepository().getIndexManager()
            .getAutoCompleteIndexReader().getRefCount());
  }

  /**
   * The name is put into the JSON unescaped, so it must not contain quotes or backslashes.
   */
  private static String town(String id, String name) {
    return "{\"type\": \"Feature\", \"_id\": \"" + id + "\", \"properties\": {\"name\": \"" + name
            + "\"}, \"geometry\": {\"type\": \"Point\", \"coordinates\": [1, 1]}}";
  }
}
