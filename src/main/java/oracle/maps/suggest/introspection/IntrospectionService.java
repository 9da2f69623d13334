package oracle.maps.suggest.introspection;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.maps.suggest.ontology.OntologyMappingsForLayer;
import oracle.maps.suggest.repo.RepositoryConfig;
import oracle.maps.suggest.util.MGUtil;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.similarities.BM25Similarity;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSLockFactory;

/**
 *
 * IntrospectionService Singleton.
 *
 */
public class IntrospectionService {
    private static final Logger logger = Logger.getLogger("oracle.mapviewer.suggest");
    private static IntrospectionService service;
    private final String baseMapsPath;
    private final String outputPath;
    /**
     * No stop words, so words such as "the" or "of" in place names are indexed and searched. The
     * same analyzer and similarity serve index writing and GeoTagSearcher, so tokens and scores
     * match on both sides.
     */
    private static final Analyzer analyzer = new StandardAnalyzer(CharArraySet.EMPTY_SET);
    private static final Similarity similarity = new BM25Similarity();
    private Map<String, List<String>> mappings;
    private GeoTagSearcher searcher;

    private IntrospectionService(String baseMapsPath, String outputPath) {
        this.baseMapsPath = baseMapsPath;
        this.outputPath = outputPath;
        this.mappings = new HashMap<>();
        // Indexes are loaded inside the constructor, so initService holds its lock until loading
        // finishes.
        loadIndexes();
    }

    /**
     * Initializes the IntrospectionService singleton by creating an IntrospectionService object.
     * @param baseMapsPath The path of the base maps folder.
     * @param outputPath The output path of the introspection files.
     * @return true if the service was created, false if it already existed.
     */
    public static synchronized boolean initService(String baseMapsPath, String outputPath) {
        // Later calls keep the first paths; their arguments are ignored.
        if (service == null) {
            service = new IntrospectionService(baseMapsPath, outputPath);
            return true;
        }
        return false;
    }

    /**
     * Closes all open IndexReaders.
     */
    public static void destroy() {
        // Does nothing before initService. The instance stays set after its readers are closed.
        if (service != null) {
            service.getSearcher().closeAllReaders();
        }
    }
    /**
     * Returns the most likely geographic tag found for each of the given columns.
     * @param columns List of String lists, one per column.
     * @return Most likely geographic tag for each column, or null if the service is not initialized.
     */
    
    public static List<String> getGeoTags(List<List<String>> columns) {
         if (service != null) {
            return service.getSearcher().getGeoTags(columns);
         } else {
             return null;
         }
    }

    private GeoTagSearcher getSearcher() {
        return searcher;
    }
    
    /**
     * Loads existing lucene indexes to the introspection IndexSearcher.
     */
    private void loadIndexes() {
        searcher = new GeoTagSearcher(analyzer, similarity);
        // get all the folders in outputPath
        File directory = new File(outputPath);
        // mkdir creates only the last folder. If its parent is missing, listFiles returns null and
        // the zip branch runs.
        directory.mkdir();
        FileFilter filter = new FileFilter() {
            //accept only directories
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
        // Each subdirectory is one index. Its name is the geoTag and must equal the field name
        // used when the index was written, since writeIndex uses the same tag for both.
        File[] files = directory.listFiles(filter);
        if(files == null || files.length == 0) {
            //need to unzip file introspection.zip into the output folder
            File catalogsFolder = new File(baseMapsPath).getParentFile();
            try {
                MGUtil.unzipFile(catalogsFolder.getCanonicalPath() + File.separator + "introspection.zip", outputPath);
                files = directory.listFiles(filter);
            }catch(Exception e) {
                logger.log(Level.WARNING, "Could not load introspection index from zip file.", e);
            }
            if(files == null || files.length == 0) {
                // no archive either: build the index from the base maps' ontology mappings
                createIndex();
                files = directory.listFiles(filter);
            }
        }
        if(files != null && files.length > 0) {
            // for each directory, a new IndexReader is created
            for (File file : files) {
                try {
                    // A folder that fails to open is logged and skipped; the others still load.
                    searcher.addIndexPath(file.getCanonicalPath(), file.getName());
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Could not add file to introspection searcher:" + file.getName(), e);
                }
            }
        } else {
            logger.log(Level.WARNING, "Could not find the introspection files.");
        }
    }

    /**
     * Creates the index for every thematic layer based on the values found on ontology mapping files.
     */
    private void createIndex() {
        logger.info("Creating introspection index...");
        try {
            // Any exception stops the loop and skips writeIndex, so nothing is written. This
            // covers a failure in one layer and a null listing when baseMapsPath is not a
            // directory.
            String [] files = getLayerFileNames();
            for(String file : files) {
                parseLayer(file);
            }
            writeIndex();
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Error creating introspection index!", e);
        }
    }

    /**
     * Takes all the collected ontology mappings (stored on the mappings HashMap) and writes the values to a Lucene index.
     */
    private void writeIndex() {
        for (String ontologyTag : mappings.keySet()) {
            // The tag names both the index folder and the document field, matching how loadIndexes
            // reads folder names as geoTags. Closing the writer commits the documents.
            try (IndexWriter writer = getIndexWriter(new File(outputPath + File.separator + ontologyTag))) {
                List<String> values = mappings.get(ontologyTag);
                // loop through every ontology value collected and add it to a new document
                for (String name : values) {
                    Document doc = new Document();
                    // Store.YES keeps the raw value in the index; matching uses the analyzed
                    // tokens.
                    TextField textField = new TextField(ontologyTag, name, Field.Store.YES);
                    doc.add(textField);
                    writer.addDocument(doc);
                }
                
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error writing introspection index!", e);
            }
        }
    }
    /**
     * Lists the base maps folder, names of all base map .json files (except config files) are put in a String array.
     * @return The String array containing base map names.
     */
    public String[] getLayerFileNames() {
        File f = new File(baseMapsPath);
        String [] files = f.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // we only allow .json files to be parsed
                int idx = name.lastIndexOf(".json");
                if(idx < 0) 
                    return false;
                idx = name.indexOf("config.json");
                return idx < 0;
            }
        });
        return files; 
    }

    /**
     * Iterates the ontology mappings and organizes all property data values by geographic level. These values are mapped to their
     * corresponding ontology tag index, which is stored on the mappings HashMap. The mapping is done by following the pattern:
     * {Key = Ontology Tag , Value = List<Ontology Values> }{ Example: {Key = postcode, Value = 91942},{Key = postcode, Value = 90201} }
     * @param layer Name of the base map being analyzed.
     * @throws IOException if the layer file cannot be read or is malformed.
     */
    private void parseLayer(String layer) 
        throws IOException {

        InputStream fis = null;
        JsonParser jp = null;
        try {
            String configPath = RepositoryConfig.getConfigFolderFor(baseMapsPath);
            // Cut at the first ".json": "roads.json" gives the layer name "roads".
            int idx = layer.indexOf(".json");
            String layerName = layer.substring(0, idx);            
            OntologyMappingsForLayer ontology = MGUtil.getOntologyMappings(layerName, configPath);
            
            fis = MGUtil.openFile(baseMapsPath + File.separator + layer);
            jp = new JsonFactory().createJsonParser(new InputStreamReader(fis, "UTF-8"));
            // Expected shape: a root object whose "features" array holds objects, each with a
            // "properties" object. Other fields are skipped.
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Malformed JSON: Invalid start of data");
            }
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                // Moving onto the value first lets skipChildren skip a whole array or object. On a
                // scalar, skipChildren does nothing.
                jp.nextToken(); // move to START_ARRAY or START_OBJECT or a value
                if ("features".equalsIgnoreCase(fieldName)) {
                    int numFeatures = 0;
                    // outer loop: process all features
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // inner loop: process properties of a feature
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            String featFieldName = jp.getCurrentName();
                            jp.nextToken();
                            if ("properties".equalsIgnoreCase(featFieldName)) {
                                // A null "properties" value is skipped.
                                if (jp.getCurrentToken() == null || "null".equalsIgnoreCase(jp.getCurrentToken().asString())) {
                                    continue;
                                }
                                // process all properties of the feature
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    String propField = jp.getCurrentName();
                                    if (propField != null) {
                                        propField = propField.trim().toLowerCase();
                                    }
                                    JsonToken next = jp.nextToken();
                                    String propValue = null;
                                    // For an object value, the loop runs to its closing brace. The
                                    // mapping is then looked up under the name of the object's
                                    // last attribute, with that attribute's value.
                                    if (next == JsonToken.START_OBJECT) {
                                        // property value is a JSON object/ non-scalar type
                                        // In case the property has a JSON object as value, parse through all the attributes
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            propField = jp.getCurrentName();    //attribute name
                                            jp.nextToken();
                                            propValue = jp.getText();
                                        }
                                    }
                                    // All ontology values are taken as Strings 
                                    propValue = (propValue != null ? propValue : jp.getText()).trim().toLowerCase();
                                    // if propField is in ontology values, add it to the index
                                    if ((ontology != null) && (ontology.getOntologyMapping(propField) != null)) {
                                        addOntologyValues(propValue, ontology.getOntologyMapping(propField));
                                    }
                                }
                            } else {
                                jp.skipChildren();
                            }
                        }
                        // Counts one per feature object, whatever its properties.
                        numFeatures++;
                    }
                    logger.log(Level.INFO, "Parsed {0} features for layer: {1}",new Object[]{numFeatures, layer});
                } else {
                    jp.skipChildren();
                }
            }
        } catch (IOException ex) {
            // Rethrown unchanged; the finally block still closes the stream.
            throw ex;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "Error closing input stream.", ex);
                }
            }
        }
    }
    
    /**
     * When an ontology mapping is found, its value for a property is stored on the mappings HashMap.
     * @param propValue The value found in the current property
     * @param ontologyFields the indexes where this value is going to be stored.
     */
    private void addOntologyValues(String propValue, List<String> ontologyFields) {

        for (String ontologyField : ontologyFields) {
            List<String> names;
            // Tags are lowercased so "PostCode" and "postcode" share one list. contains is a
            // linear scan that keeps each value once per tag.
            String fieldName = ontologyField.toLowerCase();
            if (mappings.containsKey(fieldName)) {
                names = mappings.get(fieldName);
            } else {
                names = new ArrayList<>();
                mappings.put(fieldName, names);
            }
            if (!names.contains(propValue)) {
                names.add(propValue);
            }
        }
    }
    
    /**
     * Creates a new IndexWriter object with FSDirectory and IndexWriterConfig applied. 
     * @param path File where the index will be stored.
     * @return A new IndexWriter object with FSDirectory and configuration applied.
     * @throws IOException 
     */
    private IndexWriter getIndexWriter(File path) throws IOException {
        // creates output folder
        path.mkdirs();
        IndexWriterConfig config = new IndexWriterConfig(analyzer);
        config.setSimilarity(similarity);
        // With CREATE_OR_APPEND, writing into an existing index folder adds documents to it.
        // Running writeIndex again therefore stores the values twice.
        config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        return new IndexWriter(FSDirectory.open(path.toPath(), SimpleFSLockFactory.INSTANCE), config);
    }
}
