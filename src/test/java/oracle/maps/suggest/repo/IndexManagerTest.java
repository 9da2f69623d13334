/*
 * Checks IndexManager in two ways. The command-line main prints whether a folder's index is
 * current, and stdout is captured to read its answer. A repository folder of layer files is
 * indexed, grown by one layer and reindexed, and a manager that already exists keeps finding
 * documents after the index is deleted and rebuilt from elsewhere.
 */
package oracle.maps.suggest.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexManagerTest {

  @Test
  void mainTellsWhetherTheIndexIsCurrent(@TempDir Path dir) throws Exception {
    Path index = dir.resolve("_index_");
    // Closing the writer commits a real one-document index in the current Lucene format.
    try (IndexWriter writer = new IndexWriter(FSDirectory.open(index), new IndexWriterConfig(new StandardAnalyzer()))) {
      Document doc = new Document();
      doc.add(new StringField("id", "1", Field.Store.YES));
      writer.addDocument(doc);
    }
    Path corrupt = Files.createDirectory(dir.resolve("corrupt"));
    // A few arbitrary bytes under a segments file name make an index that cannot be read.
    Files.write(corrupt.resolve("segments_1"), new byte[]{1, 2, 3});

    assertEquals("true", main(index));
    // A folder that does not exist also prints true.
    assertEquals("true", main(dir.resolve("absent")));
    assertEquals("false", main(corrupt));
    // written by Lucene 5.5.5, the previous major release: read through lucene-backward-codecs
    assertEquals("false", main(Path.of("src/test/resources/lucene5_index")));
  }

  @Test
  void layerNamesWithQuerySyntaxAreIndexedAndRebuiltIndexesAreSearched(@TempDir Path dir) throws Exception {
    // Square brackets in the file name are Lucene query syntax; one feature gives one document.
    Files.writeString(dir.resolve("towns[2019].json"), layer("t1", "Brimlock"));
    IndexManager indexManager = new Repository(dir.toString(), false).getIndexManager();
    assertTrue(indexManager.rebuildAllIndexes());
    assertEquals(1, indexManager.getAutoCompleteIndexReader().numDocs());

    // A second layer file makes the rebuild hold two documents.
    Files.writeString(dir.resolve("villages.json"), layer("v1", "Quenford"));
    assertTrue(indexManager.rebuildAllIndexes());
    assertEquals(2, indexManager.getAutoCompleteIndexReader().numDocs());

    // another process wipes the index and writes it anew
    assertEquals(2, indexManager.searchIndexes(null, new MatchAllDocsQuery(), 10).getTopDocs().totalHits);
    // The index is deleted and rebuilt by a separate Repository on the same folder; the old
    // manager's search must still see both documents.
    indexManager.deleteIndex();
    assertTrue(new Repository(dir.toString(), false).getIndexManager().rebuildAllIndexes());
    assertEquals(2, indexManager.searchIndexes(null, new MatchAllDocsQuery(), 10).getTopDocs().totalHits);
  }

  private static String layer(String id, String name) {
    return "{\"type\":\"FeatureCollection\",\"features\":[{\"_id\":\"" + id + "\",\"properties\":{\"name\":\""
            + name + "\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,1]}}]}";
  }

  /**
   * System.out is swapped to capture what main prints and restored in finally, even if main
   * throws; trim removes the line ending.
   */
  private static String main(Path folder) {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      IndexManager.main(folder.toString());
    } finally {
      System.setOut(stdout);
    }
    return out.toString().trim();
  }
}
