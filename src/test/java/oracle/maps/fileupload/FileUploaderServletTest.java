/*
 * Tests the layer upload servlet end to end by building multipart bodies by hand, posting them to
 * /upload and reading the JSON replies. Validation returns a layer configuration or a validator
 * message, and autofix fills in missing collection fields. Createindex writes tenant layers whose
 * readiness is polled through /tenant before list, match, suggest and getlayer are queried. Tenant
 * ids differ per test so the shared web app and catalog folders do not mix state. The last test
 * calls LayerValidator directly with a LayerConfig instead of going through HTTP.
 */
package oracle.maps.fileupload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Stream;

import oracle.maps.suggest.TestWebApp;
import oracle.maps.suggest.repo.LayerConfig;
import oracle.maps.suggest.util.LayerValidator;

import org.junit.jupiter.api.Test;

/**
 * Layer upload through real multipart requests to /upload of the started web app.
 */
class FileUploaderServletTest {

  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * Two points at opposite bbox corners with srs 8307; the expected map center [11.0,51.0] is the
   * bbox midpoint.
   */
  private static final String SHOPS = "{\"type\":\"FeatureCollection\",\"srs\":8307,\"bbox\":[10,50,12,52],\"features\":["
          + "{\"type\":\"Feature\",\"_id\":\"s1\",\"properties\":{\"code\":\"s1\",\"name\":\"Zorblax Mart\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[10,50]}},"
          + "{\"type\":\"Feature\",\"_id\":\"s2\",\"properties\":{\"code\":\"s2\",\"name\":\"Quixby Store\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[12,52]}}]}";
  /**
   * Projected srs 3857 with geodetic false; the expected universe bounds [-2,-2,4,4] equal this
   * bbox [0,0,2,2] widened by its width 2 on each side.
   */
  private static final String PARKS = "{\"type\":\"FeatureCollection\",\"srs\":3857,\"geodetic\":false,\"bbox\":[0,0,2,2],\"features\":["
          + "{\"type\":\"Feature\",\"_id\":\"p1\",\"properties\":{\"pid\":\"p1\",\"name\":\"Wumbleton Park\"},"
          + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[2,0],[2,2],[0,2],[0,0]]]}}]}";
  /**
   * A LineString with no srs or bbox, refused under the default geometry types and accepted once
   * validGeometryTypes lists LineString.
   */
  private static final String LINE = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"a\":\"x\"},"
          + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[1,1]]}}]}";

  /** Posts a multipart body of (name, file name or null for a plain field, content) triples. */
  private static HttpResponse<String> upload(String... parts) throws Exception {
    // The boundary must not occur inside any part's content; none of the test payloads contain it.
    String boundary = "FileUploaderServletTestBoundary";
    StringBuilder body = new StringBuilder();
    // Parts come in triples: a null file name makes a plain form field, otherwise a file part with
    // that name.
    for (int i = 0; i < parts.length; i += 3) {
      body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(parts[i]).append('"');
      if (parts[i + 1] != null) {
        body.append("; filename=\"").append(parts[i + 1]).append('"');
      }
      // A blank CRLF line separates a part's headers from its content, and the closing boundary
      // ends with an extra double dash.
      body.append("\r\n\r\n").append(parts[i + 2]).append("\r\n");
    }
    body.append("--").append(boundary).append("--\r\n");
    return TestWebApp.send(HttpRequest.newBuilder(URI.create(TestWebApp.baseUrl() + "/upload"))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
  }

  private static JsonNode json(HttpResponse<String> response, int status) throws Exception {
    // The status is checked before parsing so a mismatch shows the body in the failure message.
    assertEquals(status, response.statusCode(), response.body());
    return JSON.readTree(response.body());
  }

  private static String message(HttpResponse<String> response, int status) throws Exception {
    // A reply without a message field yields an empty string, since path returns a missing node
    // instead of null.
    return json(response, status).path("message").asText();
  }

  private static String validate(String fileName, String layer, String... extra) throws Exception {
    // Puts the validatelayer action and the layer file part ahead of any extra triples; the reply
    // is the configuration that createindex later takes as a config file.
    String[] parts = new String[extra.length + 6];
    System.arraycopy(new String[] {"action", null, "validatelayer", "layerFile", fileName, layer}, 0, parts, 0, 6);
    System.arraycopy(extra, 0, parts, 6, extra.length);
    return upload(parts).body();
  }

  private static long folders(Path dir) throws Exception {
    try (Stream<Path> files = Files.list(dir)) {
      // The stream is closed by try-with-resources so the directory handle is released.
      return files.count();
    }
  }

  @Test
  void validateLayerAnswersConfigurationOrValidatorMessage() throws Exception {
    // The layer name is taken from the file name without its .json suffix.
    JsonNode shops = json(upload("action", null, "validatelayer", "layerFile", "shops.json", SHOPS), 200);
    assertEquals("shops", shops.path("layer").asText());
    assertEquals("[11.0,51.0]", shops.path("mapCenter").toString());
    assertEquals("[\"_id\"]", shops.path("keyColumns").toString());
    assertEquals("[\"code\",\"name\"]", shops.path("infoColumns").toString());
    assertEquals("{\"code\":1.0,\"name\":1.0}", shops.path("boostValues").toString());
    assertEquals("elocation", shops.path("universe").asText());
    // A double underscore in the file name is expected to turn into the display name My Parks.
    JsonNode parks = json(upload("action", null, "validatelayer", "layerFile", "my__parks.json", PARKS), 200);
    assertEquals("My Parks", parks.path("displayName").asText());
    assertEquals("custom_universe", parks.path("universe").asText());
    assertEquals("{\"dn\":\"custom_universe\",\"srid\":3857,\"bounds\":[-2,-2,4,4],\"numberOfZoomLevels\":10}",
            parks.path("universes").path(0).toString());

    // No action field is sent, yet a configuration comes back; bbox corners with a third value
    // still give center [11.0,51.0], and the array property tags takes code's place among the info
    // columns.
    JsonNode odd = json(upload("layerFile", "odd.json", SHOPS.replace("[10,50,12,52]", "[10,50,0,12,52,0]")
            .replace("\"code\":\"s1\",", "\"tags\":[\"a\",\"b\"],")), 200);
    assertEquals("[11.0,51.0]", odd.path("mapCenter").toString());
    assertEquals("[\"tags\",\"name\"]", odd.path("infoColumns").toString());

    // SRS 4326 is refused by default and accepted only when validSRIDs lists it.
    String badSrs = SHOPS.replace("8307", "4326");
    assertEquals("Layer validation fail. Invalid geometry type on feature 1.", message(upload("layerFile", "l.json", LINE), 400));
    assertEquals("Layer validation fail. Invalid SRS type.", message(upload("layerFile", "s.json", badSrs), 400));
    assertEquals("Layer validation fail. No features parsed in input json.",
            message(upload("layerFile", "e.json", "{\"type\":\"FeatureCollection\",\"features\":[]}"), 400));
    // Extra fields widen the accepted geometry types or SRIDs, or narrow the accepted json types
    // so that a FeatureCollection is refused.
    assertTrue(validate("l.json", LINE, "validGeometryTypes", null, "Point,LineString").contains("\"layer\": \"l\""));
    assertTrue(validate("s.json", badSrs, "validSRIDs", null, "4326").contains("\"layer\": \"s\""));
    assertTrue(validate("s.json", SHOPS, "validTypes", null, "Feature").contains("Invalid json type."));
  }

  @Test
  void autofixAddsMissingLayerFields() throws Exception {
    // The input lacks type, srs, bbox and feature _id values, all of which autofix is expected to
    // add.
    JsonNode fixed = json(upload("action", null, "autofix", "layerFile", "raw.json",
            "{\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"Alpha\",\"n\":\"3\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,2]}},"
            + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Beta\",\"n\":\"4\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[3,5]}}]}"), 200);
    assertEquals("FeatureCollection", fixed.path("type").asText());
    assertEquals(8307, fixed.path("srs").asInt());
    // The bbox spans the points (1,2) and (3,5): minimums 1 and 2, maximums 3 and 5.
    assertEquals("[1.0,2.0,3.0,5.0]", fixed.path("bbox").toString());
    assertEquals("[\"name\",\"n\"]", fixed.path("attr_names").toString());
    // Generated keys number features from 1, so the second feature gets key_2.
    assertEquals("key_2", fixed.path("features").path(1).path("_id").asText());
  }

  @Test
  void createIndexServesTenantLayersThenDeletesOne() throws Exception {
    String tenant = "FileUploaderServletTest_a";
    String shopsConfig = validate("shops.json", SHOPS);
    String parksConfig = validate("parks.json", PARKS);
    // Createindex replies before indexing finishes, which is why readiness is polled next.
    assertEquals("Indexing request processed successfully.", message(upload("action", null, "createindex", "tenantId", null, tenant,
            "layerFile", "shops.json", SHOPS, "layerFile", "parks.json", PARKS,
            "configFile", "shops.config.json", shopsConfig, "configFile", "parks.config.json", parksConfig), 200));
    assertTrue(TestWebApp.awaitPing("/tenant", "READY", "tenantId", tenant).contains("READY"));
    JsonNode layers = JSON.readTree(TestWebApp.get("/tenant", "action", "list", "tenantId", tenant).body()).path("layers");
    assertEquals(Set.of("shops", "parks"), Set.of(layers.path(0).asText(), layers.path(1).asText()));
    // The tenant list also carries the base map layer cities alongside the uploaded ones.
    assertTrue(layers.toString().contains("\"cities\""), layers.toString());
    // Match data is a header line and one row, so the name column value Quixby Store maps to
    // feature s2.
    JsonNode match = JSON.readTree(TestWebApp.get("/tenant", "action", "match", "tenantId", tenant, "data", "name\nQuixby Store").body());
    assertEquals("s2", match.path("rows").path(0).path("geokey").asText());
    // The prefix wumb is enough to suggest Wumbleton Park, feature p1.
    JsonNode suggest = JSON.readTree(TestWebApp.get("/tenant", "action", "suggest", "tenantId", tenant, "data", "wumb").body());
    assertEquals("p1", suggest.path("results").path(0).path("geokey").asText());
    assertTrue(TestWebApp.get("/tenant", "action", "getlayer", "tenantId", tenant, "layer", "shops").body().contains("Zorblax Mart"));

    // A deleteLayer field on an existing tenant removes that layer; readiness is awaited again
    // before listing.
    assertEquals(200, upload("action", null, "createindex", "tenantId", null, tenant, "deleteLayer", null, "parks").statusCode());
    TestWebApp.awaitPing("/tenant", "READY", "tenantId", tenant);
    String list = TestWebApp.get("/tenant", "action", "list", "tenantId", tenant).body();
    assertTrue(list.contains("\"shops\"") && !list.contains("parks"), list);

    String copied = "FileUploaderServletTest_b";
    // A tenant created only with copybasemaps and no layer files still reaches READY.
    assertEquals(200, upload("action", null, "createindex", "tenantId", null, copied, "copybasemaps", null, "true").statusCode());
    assertTrue(TestWebApp.awaitPing("/tenant", "READY", "tenantId", copied).contains("READY"));
  }

  @Test
  void createIndexRefusesBadUploadsAndSkipsInvalidLayers() throws Exception {
    String tenant = "FileUploaderServletTest_c";
    // A layer without a matching config file is refused.
    assertEquals("Configuration files not found.",
            message(upload("action", null, "createindex", "tenantId", null, tenant, "layerFile", "shops.json", SHOPS), 400));
    // A layer file not ending in .json is refused, as is a config file name climbing out of the
    // folder with ../.
    assertEquals("Invalid file name specified.", message(upload("action", null, "createindex", "tenantId", null, tenant,
            "layerFile", "shops.txt", SHOPS, "configFile", "shops.config.json", "{}"), 400));
    assertEquals("Invalid file name specified.", message(upload("action", null, "createindex", "tenantId", null, tenant,
            "layerFile", "shops.json", SHOPS, "configFile", "../../shops.config.json", "{}"), 400));
    Path tenantFolder = TestWebApp.catalogs().resolve("tenants").resolve(tenant);
    assertEquals(0, folders(tenantFolder)); // a refused upload leaves no index folder to load on restart

    String failing = "FileUploaderServletTest_d";
    // The broken layer has no features; the request is accepted with 200 and the failure happens
    // during background indexing.
    assertEquals(200, upload("action", null, "createindex", "tenantId", null, failing, "layerFile", "shops.json", SHOPS,
            "layerFile", "broken.json", "{\"type\":\"FeatureCollection\"}",
            "configFile", "shops.config.json", "{}", "configFile", "broken.config.json", "{}").statusCode());
    Path failingFolder = TestWebApp.catalogs().resolve("tenants").resolve(failing);
    // Polls up to 600 times at 100 ms, about 60 seconds, for the failed index folder to be
    // removed.
    for (int i = 0; i < 600 && folders(failingFolder) > 0; i++) {
      Thread.sleep(100);
    }
    assertEquals(0, folders(failingFolder));
    assertFalse(TestWebApp.get("/tenant", "action", "list", "tenantId", failing).body().contains("shops"));
  }

  @Test
  void updateBaseMapsIndexesNewBaseMapLayer() throws Exception {
    // Writes straight into the shared basemaps folder so updatebasemaps has a new layer to pick
    // up.
    Files.writeString(TestWebApp.catalogs().resolve("basemaps").resolve("uploadtest_lakes.json"),
            "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"_id\":\"l1\",\"properties\":{\"name\":\"Frobnitz Lake\"},"
            + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[7,47]}}]}");
    assertEquals("Indexing request processed successfully.", message(upload("action", null, "updatebasemaps"), 200));
    TestWebApp.awaitPing("/suggest", "READY");
    String list = TestWebApp.get("/suggest", "action", "list").body();
    assertTrue(list.contains("\"uploadtest_lakes\"") && list.contains("\"cities\"") && list.contains("\"countries\""), list);
  }

  @Test
  void backgroundAutofixTakesFeatureKeyFromConfiguredKeyColumn() throws Exception {
    // The key column code holds the number 42, and the autofixed _id is expected to be its text
    // form "42".
    LayerConfig config = new LayerConfig("kiosks");
    config.setIdColumn("code");
    LayerValidator validator = new LayerValidator("{\"features\":[{\"type\":\"Feature\",\"properties\":{\"code\":42,\"name\":\"Kiosk\"},"
            + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,1]}}]}", config);
    assertEquals("42", JSON.readTree(validator.getNewLayerContents()).path("features").path(0).path("_id").asText());
  }
}
