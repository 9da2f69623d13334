/*
 * Builds an alternate-names SQLite table on a copy of the shipped basemaps and checks that
 * AlternateNamesManager turns it into _geonames_/alternateNames.json. The test then rebuilds the
 * indexes and checks that the matcher and the suggester find Paris by an alternate name. Other
 * tests check that a missing database yields an empty list and that failing inputs or outputs
 * throw. The helpers copy the base maps, read the generated file, and score a one-row report the
 * way the service does.
 */
package oracle.maps.suggest.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import oracle.maps.suggest.MGRequest;
import oracle.maps.suggest.matcher.LayerScorer;
import oracle.maps.suggest.matcher.MatcherFactory;
import oracle.maps.suggest.suggester.Suggester;
import oracle.maps.suggest.util.MGUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlternateNamesManagerTest {

  /** Geoname id and key of Paris in the shipped cities layer. */
  private static final String PARIS = "2988507";

  @Test
  void namesFromTheDatabaseAreMatchedAndSuggested(@TempDir Path dir) throws Exception {
    // Alternate names are read from and written to the _geonames_ folder of the copied repository.
    Path geoNames = Files.createDirectories(copyBaseMaps(dir).resolve("_geonames_"));
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + geoNames.resolve("alternateNames.db"))) {
      // Two alternate names are stored for Paris's geoname id, each with a language in the type
      // column.
      c.createStatement().executeUpdate("CREATE TABLE alternateNames (entity INTEGER, name TEXT, type TEXT)");
      PreparedStatement insert = c.prepareStatement("INSERT INTO alternateNames VALUES (?, ?, ?)");
      for (String[] row : new String[][]{{"Parigi", "it"}, {"París", "es"}}) {
        insert.setInt(1, Integer.parseInt(PARIS));
        insert.setString(2, row[0]);
        insert.setString(3, row[1]);
        insert.executeUpdate();
      }
    }
    Repository repository = new Repository(dir.resolve("repo").toString(), false);

    new AlternateNamesManager(repository).generateAlternateNamesJsonFile();
    List<String> names = new ArrayList<>();
    for (JsonNode entry : alternateNames(dir)) {
      // Only the Paris entry is collected, keyed by its _gnid.
      if (entry.get("_gnid").asText().equals(PARIS)) {
        entry.get("_names").forEach(name -> names.add(name.get("_name").asText()));
      }
    }
    // Names are stored lower-cased: Parigi becomes parigi and París becomes parís, in insertion
    // order.
    assertEquals(List.of("parigi", "parís"), names);

    // The rebuild must index the generated names along with the features.
    assertTrue(repository.getIndexManager().rebuildAllIndexes());
    LayerScorer alternate = bestLayer(repository, "Parigi");
    assertEquals(PARIS, alternate.getMatches().keySet().iterator().next().getGeoKey());
    // the boost is one float for feature and alternate documents, on the text and the geotag path
    double ratio = alternate.getScore() / bestLayer(repository, "Paris").getScore();
    // The scores may differ by up to ten times either way; a ratio of 0.8 passes and one of 12
    // fails.
    assertTrue(ratio > 0.1 && ratio < 10, "score ratio " + ratio);
    // A prefix of the alternate name also suggests Paris, first.
    assertEquals(PARIS, new Suggester(repository).getSuggestions("parig", 10, null).get(0).getGeokey());
  }

  @Test
  void withoutTheDatabaseMainWritesAnEmptyListAndIndexingGoesOn(@TempDir Path dir) throws Exception {
    // With no database, main still writes the file, holding an empty _alternateNames array.
    AlternateNamesManager.main(copyBaseMaps(dir).toString());
    assertEquals(0, alternateNames(dir).size());

    Repository repository = new Repository(dir.resolve("repo").toString(), false);
    assertTrue(repository.getIndexManager().rebuildAllIndexes());
    assertEquals(PARIS, bestLayer(repository, "Paris").getMatches().keySet().iterator().next().getGeoKey());
  }

  @Test
  void unreadableLayerDatabaseOrOutputFailsAndKeepsTheNamesFile(@TempDir Path dir) throws Exception {
    Path repo = copyBaseMaps(dir);
    Path names = Files.createDirectories(repo.resolve("_geonames_")).resolve("alternateNames.json");
    // The names file is written with known content, so it can be checked as unchanged after a
    // failed run.
    Files.writeString(names, "{\"_alternateNames\":[]}");
    AlternateNamesManager manager = new AlternateNamesManager(new Repository(repo.toString(), false));

    // A truncated layer file makes generation throw IOException; it is deleted before the next
    // case.
    Path broken = Files.writeString(repo.resolve("broken.json"), "{\"features\":[");
    assertThrows(IOException.class, manager::generateAlternateNamesJsonFile);
    Files.delete(broken);
    // A plain text file where the database is expected makes generation throw SQLException, and
    // the earlier names file is kept as it was.
    Path db = Files.writeString(repo.resolve("_geonames_/alternateNames.db"), "not a database");
    assertThrows(SQLException.class, manager::generateAlternateNamesJsonFile);
    assertEquals("{\"_alternateNames\":[]}", Files.readString(names));

    Files.delete(db);
    Files.delete(names);
    // Once the output path is a folder, writing the names file throws IOException.
    Files.createDirectory(names);
    assertThrows(IOException.class, manager::generateAlternateNamesJsonFile);
  }

  private static Path copyBaseMaps(Path dir) throws Exception {
    Path repo = dir.resolve("repo");
    MGUtil.copyDirectory(new File("src/main/webapp/WEB-INF/catalogs/basemaps"), repo.toFile());
    return repo;
  }

  private static JsonNode alternateNames(Path dir) throws Exception {
    return new ObjectMapper().readTree(dir.resolve("repo/_geonames_/alternateNames.json").toFile()).get("_alternateNames");
  }

  /** Matches a one-row report as the suggest service does and returns the best layer's scorer. */
  private static LayerScorer bestLayer(Repository repository, String name) {
    MGRequest request = new MGRequest();
    // A header row "city" followed by one data row.
    request.setData("city\n" + name);
    // The scorers come back sorted; matching info is added before the best one (last) is read.
    TreeSet<LayerScorer> layers = MatcherFactory.getMatcher("defaultMatcher").match(request.getFormattedData(), repository);
    LayerScorer.addMatchingInfo(layers);
    return layers.last();
  }
}
