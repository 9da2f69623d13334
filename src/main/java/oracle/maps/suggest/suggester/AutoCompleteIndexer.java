/*
 * Builds a Lucene autocomplete index from terms collected in memory. Callers feed addTerm, which
 * keeps one entry per layer for each distinct term in a sorted map. writeIndex then turns every
 * term into one document for its top-ranked layer, plus one document per alternate name when that
 * layer's id is numeric and alternate-name data is loaded. The target directory is opened once in
 * the constructor and closed by a successful writeIndex, which also empties the map.
 */
package oracle.maps.suggest.suggester;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.maps.suggest.repo.IndexManager;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.apache.lucene.util.IOUtils;

public class AutoCompleteIndexer {
    
    private static final Logger logger = Logger.getLogger("oracle.mapviewer.suggest");
    
    /**
     * Keyed by exact term text, so keys are case-sensitive and iterate in natural String order;
     * each list holds at most one IndexLayer per layer name because addTerm only appends when no
     * entry for that layer exists.
     */
    private final Map<String, List<IndexLayer>> termsMap;
    IndexManager indexManager;
    private Directory autoCompleteDirectory;

    public AutoCompleteIndexer(IndexManager indexManager) {

        this.indexManager = indexManager;
        this.termsMap = new TreeMap<>();

        try {
            logger.log(Level.FINE, "Creating index directory at:{0}", indexManager.getRepositoryConfiguration()
                    .getAutoCompleteIndexRootFolder());
            // If opening fails, only a warning is logged and the field stays null.
            this.autoCompleteDirectory = 
                    FSDirectory.open(new File(indexManager.getRepositoryConfiguration().getAutoCompleteIndexRootFolder()).toPath(),
                            SimpleFSLockFactory.INSTANCE);
        } catch (IOException e) {
            logger.warning("Error accessing auto complete folder!");
        }

    }

    /**
     * A new term gets a one-element list, a repeated term with a known layer updates that entry
     * through setId, and a repeated term with a new layer appends, so "Paris" added for layers
     * city and airport ends with two entries.
     */
    public void addTerm(String term, String layer, String id, String country) {

        if (termsMap.containsKey(term)) {
            List<IndexLayer> layerList = termsMap.get(term);

            IndexLayer indexLayer = null;

            // The loop does not break, but with one entry per layer setId runs at most once.
            for (IndexLayer currentIndexLayer : layerList) {

                if (currentIndexLayer.getLayer().equals(layer)) {
                    indexLayer = currentIndexLayer;
                    indexLayer.setId(id, country);
                }
            }

            if (indexLayer == null) {
                layerList.add(new IndexLayer(layer, id, country));
            }

        } else {
            List<IndexLayer> layerList = new ArrayList<>();
            layerList.add(new IndexLayer(layer, id, country));

            termsMap.put(term, layerList);

        }
    }

    /**
     * Returns false on any IOException. On success, the writer and directory are closed and the
     * collected terms are cleared. After a failure the writer is closed and the terms are kept.
     */
    public boolean writeIndex() {
        boolean successfulIndex = true;

        logger.info("Writing auto complete index...");
        
        IndexWriter writer = null;
        try {

            IndexWriterConfig config = new IndexWriterConfig(IndexManager.getAnalyzer());
            writer = new IndexWriter(autoCompleteDirectory, config);

            JsonNode alternateNamesNode = indexManager.getAlternateNamesNode();
            int docCount = 0;

            // Terms are written in ascending key order because termsMap is a TreeMap.
            for (String term : termsMap.keySet()) {
                Document doc = new Document();
                doc.add(new TextField("content", term, Field.Store.YES));
                doc.add(new StringField("contentstr", term, Field.Store.YES));

                List<IndexLayer> indexLayers = termsMap.get(term);
                // Sorting uses IndexLayer's own ordering, and only the first entry is indexed, so
                // other layers of the same term are left out; lists are never empty since addTerm
                // creates each with one element.
                Collections.sort(indexLayers);

                IndexLayer mainIndexLayer = indexLayers.get(0);

                doc.add(new StringField("layer", mainIndexLayer.getLayer(), Field.Store.YES));

                // A null id skips both the id field and the alternate-name lookup, while layer and
                // country are still stored.
                if (mainIndexLayer.getId() != null) {

                    doc.add(new StringField("id", mainIndexLayer.getId(), Field.Store.YES));

                    boolean isValidNumber = false;

                    // Ids like "123" pass; ids with letters or outside int range throw, count as
                    // non-numeric and get no alternate documents.
                    try {
                        Integer.parseInt(mainIndexLayer.getId());
                        isValidNumber = true;
                    } catch (NumberFormatException e) {
                    }

                    if (isValidNumber && alternateNamesNode != null) {
                        String[] gnidFields = {mainIndexLayer.getId()};

                        String[] alternateNames = indexManager.searchAlternateNames(gnidFields, alternateNamesNode);

                        if (alternateNames != null && alternateNames.length > 0) {

                            for (String alternate : alternateNames) {
                                // Each alternate name becomes its own document carrying the main
                                // layer, id and country, so a search on the alternate returns the
                                // same id as the main term.
                                Document altDoc = new Document();
                                altDoc.add(new TextField("content", alternate, Field.Store.YES));
                                altDoc.add(new StringField("contentstr", alternate, Field.Store.YES));
                                altDoc.add(new StringField("layer", mainIndexLayer.getLayer(), Field.Store.YES));
                                altDoc.add(new StringField("id", mainIndexLayer.getId(), Field.Store.YES));

                                if (mainIndexLayer.getCountry() != null) {
                                    altDoc.add(new TextField("country", mainIndexLayer.getCountry(), Field.Store.YES));
                                }
                                
                                writer.addDocument(altDoc);
                                // The count covers alternate documents too, so a term with two
                                // alternates adds three.
                                docCount++;
                            }
                        }
                    }
                }

                if (mainIndexLayer.getCountry() != null) {
                    doc.add(new TextField("country", mainIndexLayer.getCountry(), Field.Store.YES));
                }

                // The main document is added after its alternates.
                writer.addDocument(doc);
                docCount++;
            }
            
            logger.log(Level.FINE, "New documents indexed for autocomplete feature: {0}", docCount);
            // Closing the writer commits the added documents, and the map is cleared only after
            // both closes succeed.
            writer.close();
            autoCompleteDirectory.close();

            cleanTermsMap();

        } catch (IOException e) {
            logger.log(Level.WARNING, "Error writing auto complete index! {0}", e.getMessage());
            successfulIndex = false;
        } finally {
            // After a failure, closing the writer releases the index lock; after success it was
            // already closed.
            IOUtils.closeWhileHandlingException(writer);
        }

        return successfulIndex;
    }
    
    /**
     * Clean map containing suggest terms
     */
    private void cleanTermsMap() {
        if (this.termsMap != null) {
            // Each list is emptied as well before the map itself is cleared.
            this.termsMap.values().stream().forEach(layers -> layers.clear());
            this.termsMap.clear();
        }
    }

}
