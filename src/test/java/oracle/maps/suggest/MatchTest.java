/*
 * Checks the match action, which pairs rows of a delimited report with features of base map
 * layers, over HTTP to /suggest and /tenant, plus direct calls to Services, RepositoryLoader and
 * MGUtil.filterLayer. Every POST gets action=match prepended, and replies are read as JSON rows
 * carrying a geokey and a layer. The global repository must report READY before any test runs,
 * since matching reads its loaded layers.
 */
package oracle.maps.suggest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.maps.suggest.bi.BIEntry;
import oracle.maps.suggest.bi.BIReport;
import oracle.maps.suggest.repo.Layer;
import oracle.maps.suggest.repo.RepositoryLoader;
import oracle.maps.suggest.util.MGUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The match action and filtered layers through real HTTP requests to /suggest and /tenant of the
 * started web app, matched against the shipped base maps (layers cities and countries).
 */
class MatchTest {

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String CITIES = "city,country\nParis,France\nMadrid,Spain\nLyon,France";
  /**
   * Keys accepted for a row that only pins down Spain: the country key ES or one of two city ids,
   * Madrid's 3117735 among them.
   */
  private static final Set<String> SPAIN = Set.of("ES", "3117735", "3128760");

  @BeforeAll
  static void globalRepositoryReady() throws Exception {
    // Runs once before all tests; waiting here keeps every test from racing the repository load.
    TestWebApp.awaitPing("/suggest", "READY");
  }

  private static HttpResponse<String> post(String path, String... nameValues) throws Exception {
    List<String> params = new ArrayList<>(List.of("action", "match"));
    params.addAll(List.of(nameValues));
    return TestWebApp.post(path, params.toArray(new String[0]));
  }

  private static JsonNode match(String... nameValues) throws Exception {
    return JSON.readTree(post("/suggest", nameValues).body());
  }

  /** The given field of every row, e.g. "geokey". */
  private static List<String> rows(JsonNode match, String field) {
    List<String> values = new ArrayList<>();
    // An unmatched row has a JSON null field, which asText turns into the string "null".
    match.get("rows").forEach(row -> values.add(row.get(field).asText()));
    return values;
  }

  @Test
  void matchByNamesRanksLayersMarksColumnsAndIsCached() throws Exception {
    // measureColumn marks the country column as a measure and includeMBR adds each row's bounding
    // box.
    String body = post("/suggest", "data", CITIES, "measureColumn", "country", "includeMBR", "true").body();
    JsonNode match = JSON.readTree(body);
    // Geokeys come back in input row order: Paris, Madrid, Lyon.
    assertEquals(List.of("2988507", "3117735", "2996944"), rows(match, "geokey"));
    assertEquals(List.of("cities", "cities", "cities"), rows(match, "layer"));
    // A point's MBR has equal minimum and maximum corners.
    assertEquals("[2.3522,48.8566,2.3522,48.8566]", match.at("/rows/0/mbr").toString());
    assertEquals("8307", match.at("/rows/0/mbr_srid").asText());
    JsonNode best = match.at("/matchinfo/layers/0");
    assertEquals("cities", best.get("name").asText());
    assertEquals("Point", best.get("gtype").asText());
    assertEquals(12, best.get("size").asInt());
    assertEquals(3, best.get("matches").asInt());
    assertTrue(best.get("score").asDouble() > 0);
    JsonNode columns = match.at("/matchinfo/columns");
    assertEquals("city", columns.at("/0/name").asText());
    assertTrue(columns.at("/0/is_geo").asBoolean());
    assertTrue(columns.at("/0/is_measure").isMissingNode());
    assertTrue(columns.at("/1/is_measure").asBoolean());
    assertFalse(match.get("filterKey").asText().isEmpty());
    assertEquals("cities", match.at("/templates/0/layer").asText());

    // An equal request built in code yields the same match id, so the cached response is fetched
    // directly; the repeated POST must return the identical body.
    MGRequest same = new MGRequest();
    same.setData(CITIES);
    same.setMeasureColumn("country");
    same.setIncludeMBR(true);
    assertEquals(body, RepositoryLoader.getMatchResponse(same.getMatchId()).getMatchResponse());
    assertEquals(body, post("/suggest", "data", CITIES, "measureColumn", "country", "includeMBR", "true").body());
  }

  @Test
  void columnOfCityNamesIsTaggedByIntrospection() throws Exception {
    // No column is named city, so the tag comes from the values; the numeric column is tagged
    // content.
    JsonNode match = match("data", "place,sales\nParis,10\nBerlin,20\nRome,5");
    assertEquals("city", match.at("/matchinfo/columns/0/taggedTo").asText());
    assertEquals("content", match.at("/matchinfo/columns/1/taggedTo").asText());
    assertEquals(List.of("2988507", "2950159", "3169070"), rows(match, "geokey"));
  }

  @Test
  void layerCountryAndColumnOptionsSteerTheMatch() throws Exception {
    // Italy alone matches the country layer; matchLayer forces cities and gives Rome's key
    // 3169070, and skipLayer countries does the same.
    assertEquals("countries", rows(match("data", "place\nItaly"), "layer").get(0));
    assertEquals("3169070", rows(match("data", "place\nItaly", "matchLayer", "cities"), "geokey").get(0));
    assertEquals("cities", rows(match("data", "place\nItaly", "skipLayer", "countries"), "layer").get(0));
    // geoNameColumns takes either a column name or an index, choosing which column is matched.
    assertEquals("ES", rows(match("data", "a,b\nParis,Spain", "geoNameColumns", "b"), "geokey").get(0));
    assertEquals("2988507", rows(match("data", "a,b\nParis,Spain", "geoNameColumns", "0"), "geokey").get(0));

    // A name found nowhere leaves layer "null"; adding countryColumn or matchCountry falls back to
    // a Spain key.
    assertEquals("null", rows(match("data", "place,land\nNowhere,Spain", "geoNameColumns", "place"), "layer").get(0));
    assertTrue(SPAIN.contains(rows(match("data", "place,land\nNowhere,Spain", "geoNameColumns", "place",
            "countryColumn", "land"), "geokey").get(0)));
    assertTrue(SPAIN.contains(rows(match("data", "place\nNowhere", "matchCountry", "Spain"), "geokey").get(0)));
  }

  @Test
  void filterColumnsRestrictByOntologyTagOrAlias() throws Exception {
    // Unfiltered, Nowhere is unmatched; the filter key nation names no column, so it is resolved
    // by tag or alias to restrict matching to Spain.
    assertEquals(List.of("null", "2988507"), rows(match("data", "place\nNowhere\nParis"), "geokey"));
    JsonNode match = match("data", "place\nNowhere\nParis", "filterColumns", "{\"nation\":[\"Spain\"]}");
    assertTrue(SPAIN.contains(rows(match, "geokey").get(0)));
    assertEquals("2988507", rows(match, "geokey").get(1));
  }

  /** An embedding program's report may hold null for a missing cell. */
  @Test
  void nullCellOfAReportIsMissing() throws Exception {
    // The report is built in code and processed without HTTP; processRequest writes geokeys back
    // into its entries.
    BIReport report = new BIReport();
    report.setColumnNames(new String[] {"city", "country"});
    for (String[] row : new String[][] {{"Paris", "France"}, {"Madrid", null}}) {
      BIEntry entry = new BIEntry();
      entry.setValues(row);
      report.addData(entry);
    }
    MGRequest mgr = new MGRequest();
    mgr.setFormattedData(report);
    new Services().processRequest(mgr);
    assertEquals("2988507", report.getData().get(0).getGeoKey());
    // Madrid still matches though its country cell is null.
    assertEquals("3117735", report.getData().get(1).getGeoKey());
  }

  @Test
  void matchByGeonameIdColumn() throws Exception {
    // A column named gnid is picked up without naming it as the id column.
    assertEquals(List.of("2988507", "3117735"), rows(match("data", "gnid,value\n2988507,1\n3117735,2"), "geokey"));
    JsonNode match = match("data", "code,value\n2988507,1", "geoNameIdColumn", "code");
    assertEquals("2988507", rows(match, "geokey").get(0));
    assertEquals("cities", rows(match, "layer").get(0));
    // an id that is no integer leaves its row unmatched
    match = match("data", "code,value\n2988507,1\nn/a,2", "geoNameIdColumn", "code");
    assertEquals(List.of("2988507", "null"), rows(match, "geokey"));
  }

  @Test
  void matchByLonLatColumnsDecimalOrDegreesMinutesSeconds() throws Exception {
    // Columns named lat and lon are detected; geokeys are written lat,lon, so -3.70 appears as
    // -3.7.
    JsonNode match = match("data", "lat,lon\n48.85,2.35\n40.41,-3.70");
    assertEquals(List.of("48.85,2.35", "40.41,-3.7"), rows(match, "geokey"));
    assertEquals(List.of("LatLong", "LatLong"), rows(match, "layer"));
    // Degrees, minutes and seconds: 48°51'24"N is 48 + 51/60 + 24/3600 = 48.856667, and S or W
    // make the value negative.
    match = match("data", "lat,lon\n48\u00b051'24\"N,2\u00b021'03\"E\nS 40 25 0,W 3 42 0", "lonLatColumns", "lat,lon");
    double[][] expected = {{48.856667, 2.350833}, {-40.416667, -3.7}};
    for (int i = 0; i < 2; i++) {
      String[] latLon = rows(match, "geokey").get(i).split(",");
      assertEquals(expected[i][0], Double.parseDouble(latLon[0]), 1e-5);
      assertEquals(expected[i][1], Double.parseDouble(latLon[1]), 1e-5);
    }
    // With lon given first the geokey is still lat,lon; 40°25' is 40.416668 in the reply.
    match = match("data", "lon,lat\n2\u00b021'E,48\u00b051'N\n3\u00b042'W,40\u00b025'N", "lonLatColumns", "lon,lat");
    assertEquals(List.of("48.85,2.35", "40.416668,-3.7"), rows(match, "geokey"));
  }

  @Test
  void getLayerWithFilterKeyReturnsOnlyMatchedFeatures() throws Exception {
    // The filter key from a match restricts getlayer to features matched by it.
    String key = match("data", "city\nParis\nMadrid").get("filterKey").asText();
    JsonNode cities = JSON.readTree(TestWebApp.get("/suggest", "action", "getlayer", "layer", "cities", "filterKey", key).body());
    assertEquals("cities", cities.get("collectionName").asText());
    List<String> ids = new ArrayList<>();
    cities.get("features").forEach(f -> ids.add(f.get("_id").asText()));
    assertEquals(List.of("2988507", "3117735"), ids);
    // No row matched a country, so the countries layer comes back with zero features.
    assertEquals(0, JSON.readTree(TestWebApp.get("/suggest", "action", "getlayer", "layer", "countries",
            "filterKey", key).body()).get("features").size());
  }

  @Test
  void tenantWithoutLayersMatchesTheBaseMaps() throws Exception {
    // A tenant without layers of its own falls back to the base maps.
    JsonNode match = JSON.readTree(post("/tenant", "tenantId", "MatchTest_empty", "data", "city\nParis").body());
    assertEquals("2988507", rows(match, "geokey").get(0));
    assertEquals("Point", match.at("/matchinfo/layers/0/gtype").asText());
  }

  @Test
  void reportFromDataUrlWithDelimiterAndNoRowsRefused(@TempDir Path dir) throws Exception {
    // CRLF line ends and a semicolon delimiter, read from a file URI passed as dataUrl.
    Path csv = Files.writeString(dir.resolve("data.csv"), "city;country\r\nMadrid;Spain\r\n");
    JsonNode match = match("dataUrl", csv.toUri().toString(), "delimiter", ";");
    assertEquals(List.of("3117735"), rows(match, "geokey"));
    // A header with no data rows is refused with 400.
    HttpResponse<String> refused = post("/suggest", "data", "city,country");
    assertEquals(400, refused.statusCode());
    assertEquals("Invalid/Malformed request.", JSON.readTree(refused.body()).get("message").asText());
  }

  @Test
  void filterLayerKeysByPropertyOrFeatureNumber() throws Exception {
    // The report's layer is named towns while the request names Towns, and the filter still
    // applies.
    Layer layer = new Layer("towns", "/nowhere/towns.json");
    BIReport report = new BIReport();
    // t1 keeps a feature by its _id; key_3 keeps the third feature by position, since it has no
    // _id.
    for (String key : new String[] {"t1", "key_3"}) {
      BIEntry entry = new BIEntry();
      entry.setCandidate(layer);
      entry.setGeoKey(key);
      report.getData().add(entry);
    }
    MGRequest mgr = new MGRequest();
    mgr.setLayer(new Layer("Towns", null));
    mgr.setFilterData("k");
    String geoJson = "{\"type\":\"FeatureCollection\",\"bbox\":[0,0,1,1],\"features\":["
            + "{\"properties\":{\"_id\":\"t1\"}},{\"properties\":{\"_id\":\"t2\"}},{\"properties\":{}}]}";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MGUtil.filterLayer(mgr, new ByteArrayInputStream(geoJson.getBytes(StandardCharsets.UTF_8)), out, Map.of("k", report));
    // Only t2 is dropped; the bbox and feature order pass through unchanged.
    assertEquals("{\"type\":\"FeatureCollection\",\"bbox\":[0,0,1,1],\"features\":["
            + "{\"properties\":{\"_id\":\"t1\"}},{\"properties\":{}}]}", out.toString(StandardCharsets.UTF_8));
  }
}
