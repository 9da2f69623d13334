/*
 * Writes a one-layer GeoJSON feature collection into a temporary folder, rebuilds the repository's
 * indexes and checks the indexed layer's bounding rectangle, feature count and suggester results.
 * The rebuild must succeed before layer metadata or suggestions are read.
 */
package oracle.maps.suggest.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.maps.suggest.suggester.Suggester;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayerCrawlerTest {

  @Test
  void indexesALayerWithABoxInThreeDimensionsArrayAndObjectPropertiesAndABadGeometry(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("depots.json"), "{\"type\":\"FeatureCollection\",\"bbox\":[1,1,0,3,3,0],\"features\":["
            + "{\"_id\":\"d1\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[\"x\",1]},"
            + "\"properties\":{\"tags\":[\"north\",\"south\"],\"label\":{\"en\":\"Brimlock Yard\"},\"name\":\"Quorvel Depot\"}},"
            + "{\"_id\":\"d2\",\"properties\":{\"name\":\"Vimbly Depot\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[3,3]}}]}");
    Repository repository = new Repository(dir.toString(), false);
    IndexManager indexManager = repository.getIndexManager();
    assertTrue(indexManager.rebuildAllIndexes());

    Layer layer = indexManager.getLayersFromIndexedMetadata().get(0);
    // The box [1,1,0,3,3,0] is expected to give minimum 1,1 and maximum 3,3 with its third values
    // skipped, so a rectangle at 1,1 of width and height 2.
    assertEquals(new Rectangle2D.Double(1, 1, 2, 2), indexManager.getLayerMBR(layer));
    // d1 is still counted although its coordinates hold the string x.
    assertEquals(2, indexManager.getNumberOfFeatures(layer));
    Suggester suggester = new Suggester(repository);
    assertEquals("d1", suggester.getSuggestions("quorvel", 10, null).get(0).getGeokey());
    assertEquals("d1", suggester.getSuggestions("brimlock", 10, null).get(0).getGeokey());
    assertEquals("d2", suggester.getSuggestions("vimbly", 10, null).get(0).getGeokey());
    // Unlike the value nested in the label object, values of the array property tags are expected
    // to yield no suggestion.
    assertTrue(suggester.getSuggestions("south", 10, null).isEmpty());
  }
}
