/*
 * Runs the embedding API against JUnit temporary copies of the shipped catalogs folder, never the
 * web app's own copy. A test copies the catalogs, optionally rewrites the config file, boots a
 * Services instance on the copy and then checks what was indexed and how requests are matched. The
 * MGConfig test writes its own config file and reads it without booting anything.
 */
package oracle.maps.suggest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.maps.suggest.util.MGUtil;
import oracle.maps.suggest.util.MVSuggestContextListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The programmatic API as an embedding program calls it, on a temporary copy of the shipped
 * catalogs folder. Services and the web app share the static repository loader, so the web app is
 * started first and is given back its own catalogs folder afterwards.
 */
class ServicesTest {

  @BeforeAll
  static void webAppStartedFirst() throws Exception {
    // Blocks until the web app's own startup has finished indexing, so a test's later bootStrap
    // cannot race it on the shared loader.
    TestWebApp.awaitPing("/suggest", "READY");
  }

  @AfterAll
  static void webAppRepositoriesRestored() throws Exception {
    // Re-boots the shared loader on the web app's folder, then waits for READY again so the next
    // test class finds indexed repositories.
    new Services().bootStrap(MVSuggestContextListener.getCatalogsFolder());
    TestWebApp.awaitPing("/suggest", "READY");
  }

  @Test
  void bootStrapIndexesBaseMapsAndMatchesRequests(@TempDir Path catalogs) throws Exception {
    MGUtil.copyDirectory(new File("src/main/webapp/WEB-INF/catalogs"), catalogs.toFile());
    Services services = new Services();
    // The folder is passed as a string that ends in the separator.
    services.bootStrap(catalogs + File.separator);
    String[] layers = null;
    // Indexing runs in the background, so this polls up to 600 × 100 ms (about a minute) until a
    // layer list appears; if it never does, layers stays null and the stream below throws.
    for (int i = 0; i < 600 && (layers = services.getIndexedLayers()) == null; i++) {
      Thread.sleep(100);
    }
    // Sorted first, so the assertion does not depend on the order the layers come back in.
    assertEquals(List.of("cities.json", "countries.json"), Arrays.stream(layers).sorted().toList());

    MGRequest match = new MGRequest();
    // The first line is the header and each later line is a row; the geo keys below come back in
    // row order, Paris then Madrid.
    match.setData("city,country\nParis,France\nMadrid,Spain");
    MGResponse response = services.processRequest(match);
    // The layer scores are sorted, and last() is the best-scoring layer.
    assertEquals("cities", response.getLayerScores().last().getLayer().getDisplayName());
    List<String> geoKeys = new ArrayList<>();
    response.getReport().getData().forEach(e -> geoKeys.add(e.getGeoKey()));
    assertEquals(List.of("2988507", "3117735"), geoKeys);

    MGRequest ping = new MGRequest();
    ping.setAction("ping");
    // A ping and a report with only a header row both give null instead of a response.
    assertNull(services.processRequest(ping));
    MGRequest noRows = new MGRequest();
    noRows.setData("city,country");
    assertNull(services.processRequest(noRows));
  }

  @Test
  void beforeTheBaseMapsAreIndexedATenantListsItsOwnLayers(@TempDir Path catalogs) throws Exception {
    MGUtil.copyDirectory(new File("src/main/webapp/WEB-INF/catalogs"), catalogs.toFile());
    Path config = catalogs.resolve("mvsuggest_config.json");
    // The literal text is replaced to raise the initial wait from 0 to 60, which keeps the base
    // maps unindexed while the tenant is queried; if the config's spacing differs, nothing is
    // replaced.
    Files.writeString(config, Files.readString(config).replace("\"init_load_wait_time\": 0", "\"init_load_wait_time\": 60"));
    new Services().bootStrap(catalogs + File.separator);

    // While the base maps wait, a new tenant lists an empty layer array and has no config for
    // cities.
    assertEquals("{\"repository\":\"early\",\n\"layers\":[]}",
            TestWebApp.get("/tenant", "action", "list", "tenantId", "early").body());
    assertEquals(404, TestWebApp.get("/tenant", "action", "getlayerconfig", "layer", "cities", "tenantId", "early").statusCode());
  }

  @Test
  void aTenantsRepositoryMissingFromTheListLeavesTheOtherSettingsRead(@TempDir Path catalogs) throws Exception {
    // repository_list names only global, so the tenants folder cannot be resolved; the test checks
    // that indexing_threads is still read after it.
    Files.writeString(catalogs.resolve("mvsuggest_config.json"), "{\"default_repository\": \"global\","
            + " \"basemaps_repository\": \"basemaps\", \"introspection_repository\": \"introspection\","
            + " \"tenants_repository\": \"tenants\", \"repository_list\": [{\"name\": \"global\", \"uri\": \"global\"}],"
            + " \"indexing_threads\": 3}");
    MGConfig config = new MGConfig(catalogs.toString());
    config.loadConfigFile(null);
    assertNotNull(config.getDefaultRepositoryFolder());
    assertNull(config.getTenantsRepositoryFolder());
    assertEquals(3, config.getIndexingThreads());
  }
}
