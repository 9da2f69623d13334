/*
 * Keeps a Lucene full-text index of the layer files listed by the repository configuration, plus a
 * separate autocomplete index, and runs searches against them. A rebuild first tries to create an
 * index.lck file in the index folder; the process that creates it syncs, and any other process
 * polls until the file is gone and then reloads the saved layer metadata. Syncing re-indexes only
 * layers whose files are newer than their recorded index date and removes documents of layers that
 * left the repository. It then writes the autocomplete index and saves the metadata. Searchers and
 * the autocomplete reader are cached per folder path and are dropped after writes so that later
 * searches open the new data.
 */
package oracle.maps.suggest.repo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import oracle.maps.suggest.suggester.AutoCompleteIndexer;
import oracle.maps.suggest.util.MGUtil;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexFormatTooOldException;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.similarities.BM25Similarity;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.apache.lucene.util.Version;

public class IndexManager {

    private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");
    /**
     * Built with an empty stop-word set, so words such as "the" stay as terms. The same instance
     * serves index writing and query parsing, so query terms are split the same way as indexed
     * text.
     */
    private static final Analyzer analyzer = new StandardAnalyzer(CharArraySet.EMPTY_SET);

    /**
     * Holds the layer display name; deletion queries are parsed against it, and search filters
     * match it as one exact term.
     */
    public static final String FIELD_LAYERNAME = "layer";
    public static final String FIELD_LAYERFILE = "file";
    public static final String FIELD_DOCID = "id";
    public static final String FIELD_DOCCONTENT = "content";
    public static final String FIELD_DOCCONTENTSTR = "contentstr";
    public static final String FIELD_COUNTRY = "country";
    public static final String FIELD_MBR = "mbr";
    public static final String FIELD_SRID = "srid";
    public static final String FIELD_GEONAMES_ID = "gnid";
    public static final String FIELD_BOOST = "field_boost";
    public static final String DOC_BOOST = "boost";
    /**
     * A process-level lock file in the index root, separate from the write.lock that Lucene's
     * SimpleFSLockFactory keeps for the IndexWriter.
     */
    private static final String INDEX_LOCK = "index.lck";
    private final IndexWriterConfig.OpenMode openMode = IndexWriterConfig.OpenMode.CREATE_OR_APPEND;
    /**
     * Keyed by folder path, so the main and autocomplete searchers share this map under their two
     * different folder keys.
     */
    private final Map<String, IndexSearcher> searcherCache = new HashMap<>();
    /**
     * Holds only the autocomplete reader; closeRepository leaves it alone, and
     * removeAutoCompleterFromCache closes it.
     */
    private final Map<String, IndexReader> readerCache = new HashMap<>();
    private final MetadataManager metadataManager = new MetadataManager();
    /**
     * The same instance is set on the writer and on every searcher, so index-time norms and
     * query-time scoring agree.
     */
    private final Similarity similarity = new MySimilarity();
    private RepositoryConfig rc = null;
    /**
     * Replaced with a fresh indexer on every sync, and filled by the crawler as layers are
     * indexed.
     */
    AutoCompleteIndexer autocompleter = null;
    /**
     * Counted in one-second polls by waitForLockReleased.
     */
    private int writeWaitTime = 180;

    public IndexManager(RepositoryConfig rc) {
        this.rc = rc;
        // Loading at construction lets the layer, count and MBR getters answer before any rebuild
        // runs.
        metadataManager.loadMetadata(rc.getIndexRootFolder());
    }

    public RepositoryConfig getRepositoryConfiguration() {
        return rc;
    }

    public boolean rebuildAllIndexes() {
        return rebuildAllIndexes(false);
    }

    /**
     * Returns true only if this process synced successfully, or if it waited for another process
     * whose lock file disappeared in time. When deleteIndex is true, the index files are removed
     * before the lock is even tried.
     */
    public boolean rebuildAllIndexes(boolean deleteIndex) {

        long t1 = System.currentTimeMillis();

        boolean successfulIndex = true;

        if (deleteIndex) {
            log.info("Flag to delete index was set to true. Deleting index...");
            deleteIndex();
        }

        // Null means either another process holds the lock or creating it failed; both cases go to
        // the waiting branch.
        File writeLockFile = getWriteLock(rc.getIndexRootFolder());

        if (writeLockFile != null) {
            log.log(Level.INFO, "Synching index at {0}", rc.getIndexRootFolder());
            successfulIndex = syncIndexes();

            // A failed sync gets one retry on a wiped index. This is also the path that rebuilds
            // an index in an old Lucene format, because syncIndexes refuses to write into one and
            // returns false. When the caller already deleted, no second attempt is made.
            if (!successfulIndex && !deleteIndex) {
                log.info("Indexing failed, and deleteIndex flag set to false, then manually delete index an try again...");
                deleteIndex();
                // Wiping the index removed this process's lock file too: it is taken again, or
                // the index is left to the process that took it first.
                writeLockFile = getWriteLock(rc.getIndexRootFolder());
                successfulIndex = writeLockFile != null && syncIndexes();
                log.log(Level.INFO, "AFTER retrying index, success= {0}", successfulIndex);
            }

            // Removing the file releases the lock for waiting processes. When the retry could not
            // take the lock, there is nothing of ours to delete.
            if (writeLockFile != null) {
                writeLockFile.delete();
            }

        } else {

            log.info("Index lock not obtained. Waiting for lock to be released...");
            successfulIndex = waitForLockReleased(rc.getIndexRootFolder());

            // The other process wrote the index and saved metadata, so this instance rereads it
            // from disk instead of keeping its stale copy.
            if (successfulIndex) {
                metadataManager.loadMetadata(rc.getIndexRootFolder());
            }

            // Forces the next autocomplete read to open the index that the other process wrote.
            removeAutoCompleterFromCache();
        }

        long t2 = System.currentTimeMillis();
        // Integer division gives whole seconds, so 2500 ms is logged as 2.
        log.log(Level.INFO, "Time spent rebuilding index: {0} second(s).", (t2 - t1) / 1000);

        return successfulIndex;
    }

    public long getLastIndexedTime() {
        return metadataManager.getLastMetadataSaveTime();
    }

    public boolean deleteIndex() {

        // Cached readers are closed first so they do not keep index files open while those files
        // are deleted.
        closeRepository();
        File f = new File(rc.getIndexRootFolder());
        File[] listOfFiles = f.listFiles();

        if (listOfFiles != null) {
            for (File indexFile : listOfFiles) {
                // Only direct children are removed, and File.delete fails on a folder with
                // content. The first file that cannot be deleted ends the method with false,
                // leaving the rest in place.
                if (!indexFile.delete()) {
                    return false;
                }
            }
        }

        File autoF = new File(rc.getAutoCompleteIndexRootFolder());
        File[] listOfAutoFiles = autoF.listFiles();

        if (listOfAutoFiles != null) {
            for (File indexFile : listOfAutoFiles) {
                if (!indexFile.delete()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Closes the readers of cached searchers and empties the searcher cache, so the next search
     * opens the index anew; readerCache is not touched.
     */
    public boolean closeRepository() {

        boolean closeSuccess = true;

        // One reader that fails to close does not stop the others; the cache is cleared in every
        // case.
        for (IndexSearcher searcher : searcherCache.values()) {
            try {
                searcher.getIndexReader().close();
            } catch (IOException e) {
                log.info("Error closing index reader.");
                closeSuccess = false;
            }
        }
        searcherCache.clear();

        return closeSuccess;
    }

    /**
     * A value of zero or less never reaches the timeout test in waitForLockReleased, so the wait
     * then lasts until the lock file is gone.
     */
    public void setWriteWaitTime(int seconds) {
        writeWaitTime = seconds;
    }

    private File getWriteLock(String rootPath) {

        File lockFile = null;
        log.fine("Obtaining write lock for index...");
        String fullPath = rootPath + File.separator + INDEX_LOCK;

        try {
            File folder = new File(rootPath);
            // mkdir creates only the last folder level. If a parent is missing, createNewFile
            // below throws and the lock attempt fails.
            if (folder.mkdir()) {
                log.fine("Index directory created!");
            }

            lockFile = new File(fullPath);

            // createNewFile creates the file atomically only if it is absent. When two processes
            // race, exactly one of them gets true and holds the lock.
            if (!lockFile.createNewFile()) {
                log.warning("Write lock file was already created by other process.");
                lockFile = null;
            }

        } catch (IOException e) {
            lockFile = null;
            log.log(Level.WARNING, "Error getting the write lock for {0}", fullPath);
        }

        return lockFile;
    }

    /**
     * Polls once per second, so writeWaitTime is roughly the timeout in seconds; with the default
     * of 180 that is about three minutes. A release seen on the final poll still counts as
     * success, because the timeout test requires the lock to be still present. An interrupt ends
     * the wait as a failure and is kept on the thread.
     */
    private boolean waitForLockReleased(String rootPath) {

        File lockFile = new File(rootPath + File.separator + INDEX_LOCK);
        int waitTries = writeWaitTime;
        boolean waitForLock = true;
        boolean lockReleased = true;

        log.log(Level.INFO, "Waiting for write lock to be released on {0}...", rootPath);

        while (waitForLock) {
            if (lockFile.exists()) {
                try {
                    log.log(Level.FINE, "Waiting {0} seconds for index to be written by other process...", waitTries);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    waitForLock = false;
                    lockReleased = false;
                }
            } else {
                waitForLock = false;
            }

            // With writeWaitTime 3 and a lock that stays, three one-second sleeps bring waitTries
            // to 0 and end in a timeout. A release found on the third check instead clears
            // waitForLock first, so it counts as success.
            if (--waitTries == 0 && waitForLock) {
                log.log(Level.SEVERE, "Time out waiting for write lock to be released on {0}", rootPath);
                waitForLock = false;
                lockReleased = false;
            }
        }
        return lockReleased;
    }

    /**
     * Synchronized so that two threads of one instance do not open IndexWriters on the same folder
     * or change the metadata at once.
     */
    private synchronized boolean syncIndexes() {

        boolean successfulIndex = true;

        // An absent index counts as current, so a first run builds from scratch. An index from an
        // older Lucene version skips all writing and returns false, leaving the wipe and retry to
        // the caller.
        if (isIndexCurrentOrAbsent(rc.getIndexRootFolder())) {

            metadataManager.loadMetadata(rc.getIndexRootFolder());

            autocompleter = new AutoCompleteIndexer(this);

            List<Layer> layers = getLayersFromRepository();
            List<String> layerFileNames = new ArrayList<>();
            List<String> layersToRemoveFromIndex = new ArrayList<>();

            Collection<String> indexedMetadata = metadataManager.getAllMetadataLayerFileNames();
            ArrayList<String> metadataToRemove = new ArrayList<>();

            IndexWriter writer = null;
            try {
                writer = getIndexWriter();

                JsonNode alternateNamesNode = getAlternateNamesNode();

                log.log(Level.INFO, "Indexing: {0}", rc.getRepositoryRootFolder());

                for (Layer layer : layers) {

                    layerFileNames.add(layer.getFileName());

                    // A layer counts as in sync when its metadata's last index date is not older
                    // than its file's modification time. Unchanged layers keep their documents
                    // untouched.
                    if (isIndexInSync(layer)) {
                        log.log(Level.FINE, "Layer in sync, skipping: {0}", layer.getDisplayName());
                    } else {
                        // The display name goes through the query parser and the analyzer, so it
                        // is split into lowercase terms, and any query syntax in it is
                        // interpreted. When the parser rejects the name, q is null and the layer
                        // is re-indexed without its old documents being removed.
                        Query q = getAllModifiedDocumentsQuery(layer.getDisplayName());
                        log.log(Level.FINE, "Updating/removing documents from current index. Query= {0}", q);
                        if (q != null) {
                            writer.deleteDocuments(q);
                        }
                        // An IOException here leaves the loop, so later layers are not indexed in
                        // this pass. The catch below then marks the sync as failed.
                        indexLayer(layer, writer, alternateNamesNode, autocompleter);
                    }
                }

                // Metadata entries whose file is no longer listed by the repository belong to
                // removed layers. Their documents and metadata are dropped below.
                for (String metadataLayer : indexedMetadata) {
                    if (!layerFileNames.contains(metadataLayer)) {
                        LayerMetadata metaLayer = metadataManager.getMetadata(metadataLayer);
                        layersToRemoveFromIndex.add(metaLayer.getLayer().getDisplayName());
                        metadataToRemove.add(metadataLayer);
                    }
                }

                if (!layersToRemoveFromIndex.isEmpty()) {
                    Query q = getAllModifiedDocumentsQuery(layersToRemoveFromIndex);
                    log.log(Level.INFO, "Updating/removing documents from current index. Query= {0}", q.toString());
                    writer.deleteDocuments(q);
                }

                // Metadata is removed only after the delete query was queued on the writer. An
                // exception before this point keeps those entries.
                for (String metadataFileName : metadataToRemove) {
                    metadataManager.removeMetadata(metadataFileName);
                }

                // The old autocomplete reader is closed and uncached before the new autocomplete
                // index is written, so the next lookup opens the rewritten files.
                removeAutoCompleterFromCache();
                successfulIndex = autocompleter.writeIndex();

            } catch (Exception ex) {
                log.log(Level.SEVERE, "Error writing index: {0} {1}", new Object[]{ex, Arrays.asList(ex.getStackTrace()).stream().map(Objects::toString).collect(Collectors.joining("\n"))});
                successfulIndex = false;
            } finally {

                // Closing the writer commits the queued deletes and additions under Lucene's
                // default writer settings. The close happens on success and after a caught failure
                // alike.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ex) {
                        log.log(Level.WARNING, ex.toString(), ex);
                    }
                }
            }

            log.info("Saving metadata...");
            // Reached after success and after a caught failure alike.
            metadataManager.saveMetadata(rc.getIndexRootFolder());

        } else {
            successfulIndex = false;
            log.info("Current index is too old. A re-index will follow.");
        }

        return successfulIndex;
    }

    /**
     * Returns null when the name cannot be parsed; the caller then skips the delete.
     */
    private Query getAllModifiedDocumentsQuery(String modifiedLayer) {

        Query query = null;

        try {
            query = new QueryParser(FIELD_LAYERNAME, getAnalyzer()).parse(modifiedLayer);
        } catch (ParseException e) {
            log.log(Level.WARNING, "Error parsing layer name {0}, skipping deletion from index.", modifiedLayer);
        }

        return query;
    }

    private Query getAllModifiedDocumentsQuery(List<String> modifiedLayers) {

        BooleanQuery.Builder bq = new BooleanQuery.Builder();

        for (String layer : modifiedLayers) {
            try {
                Query query = new QueryParser(FIELD_LAYERNAME, getAnalyzer()).parse(layer);
                bq.add(query, BooleanClause.Occur.SHOULD);
            } catch (ParseException e) {
                log.log(Level.WARNING, "Error parsing layer name {0}, skipping deletion from index.", layer);
            }
        }

        // When every name fails to parse, the query has no clauses and matches no documents, so
        // nothing is deleted.
        return bq.build();
    }

    /**
     * Returns the "_alternateNames" member of the configured JSON file. It returns null when the
     * file is not opened, when the member is absent, or when reading or parsing throws.
     */
    public JsonNode getAlternateNamesNode() {

        JsonNode alternateNamesNode = null;

        try {
            InputStream gnidStream = MGUtil.openFile(rc.getAlternateNamesFile());

            if (gnidStream != null) {

                ObjectMapper mapper = new ObjectMapper();
                JsonNode rootNode = mapper.readTree(gnidStream);

                if (rootNode != null) {
                    alternateNamesNode = rootNode.get("_alternateNames");
                } else {
                    log.log(Level.FINE, "No alternate names were found.");
                }

            }
        } catch (Exception e) {
            log.log(Level.INFO, "Error reading alternate names!", e);
        }

        return alternateNamesNode;
    }

    /**
     * Metadata returned by the crawler is recorded for the later sync check and save. A null
     * result records nothing.
     */
    private void indexLayer(Layer layer, IndexWriter writer, JsonNode alternateNamesNode, AutoCompleteIndexer autocompleter) throws IOException {

        InputStream fis = null;

        try {
            fis = MGUtil.openFile(layer.getFileName());

            LayerCrawler lc = new LayerCrawler();
            LayerMetadata lmeta = lc.crawl(layer, fis, writer, alternateNamesNode, rc.getConfigRootFolder(), autocompleter);

            if (lmeta != null) {
                metadataManager.addMetadata(lmeta);
            }

        } catch (IOException ex) {
            // Rethrown so that syncIndexes fails the whole run; the stream is still closed by the
            // finally block.
            throw ex;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    log.log(Level.WARNING, ex.toString(), ex);
                }
            }
        }

    }

    public ArrayList<Layer> getLayersFromIndexedMetadata() {
        return getLayersFromIndexedMetadata(null);
    }

    /**
     * skipLayers is a comma-separated list compared exactly against display names. For "roads,
     * rivers", the second entry is " rivers" with its leading space, so a layer named "rivers" is
     * not skipped.
     */
    public ArrayList<Layer> getLayersFromIndexedMetadata(String skipLayers) {
        ArrayList<Layer> layers = new ArrayList<>(0);
        ArrayList<String> skipLayersList = new ArrayList<>();

        if (skipLayers != null) {
            skipLayersList.addAll(Arrays.asList(skipLayers.split(",")));
        }

        for (LayerMetadata metadata : metadataManager.getAllMetadata()) {
            if (!skipLayersList.contains(metadata.getLayer().getDisplayName())) {
                layers.add(metadata.getLayer());
            }
        }

        return layers;
    }

    /**
     * For "roads.json", the template path is the repository folder joined with "roads.json", and
     * the config path is the config folder joined with "roads.config.json". The layer itself is
     * named "roads".
     */
    public ArrayList<Layer> getLayersFromRepository() {

        ArrayList<Layer> layers = new ArrayList<>(0);
        String[] files = rc.getLayerFileNames();

        for (String file : files) {

            String templatePath = rc.getRepositoryRootFolder() + File.separatorChar + file;

            // The name is cut at the first ".json" found past position 0, so "a.json.bak" becomes
            // "a", while a name that starts with ".json" is left whole.
            int idx = file.indexOf(".json");
            if (idx > 0) {
                file = file.substring(0, idx);
            }
            String configFileName = rc.getConfigRootFolder() + File.separator + file + ".config.json";

            layers.add(new Layer(file, templatePath, configFileName));
        }

        return layers;
    }

    /**
     * Searches only layers that already have indexed metadata, matching names without regard to
     * case. The first match is returned, or null when none matches.
     */
    public Layer getLayer(String layerName) {

        for (Layer l : getLayersFromIndexedMetadata()) {
            if (l.getDisplayName().equalsIgnoreCase(layerName)) {
                return l;
            }
        }

        return null;
    }

    /**
     * Gives 0 for a layer that has no metadata.
     */
    public int getIndexedRecords(Layer layer) {
        int res = 0;
        LayerMetadata lm = metadataManager.getMetadata(layer);
        if (lm != null) {
            res = lm.getNumFeatures();
        }
        return res;
    }

    public Rectangle2D getLayerMBR(Layer layer) {
        // Gives a zero-sized rectangle at the origin when the layer has no metadata.
        Rectangle2D rec = new Rectangle2D.Double(0, 0, 0, 0);
        LayerMetadata lm = metadataManager.getMetadata(layer);
        if (lm != null) {
            rec = lm.getMbr();
        }
        return rec;
    }

    public int getNumberOfFeatures(Layer layer) {

        LayerMetadata lm = metadataManager.getMetadata(layer);
        if (lm != null) {
            return lm.getNumFeatures();
        }
        return 0;
    }

    public LayerMetadata getLayerMetadata(Layer layer) {

        return metadataManager.getMetadata(layer);
    }

    public static Analyzer getAnalyzer() {
        return analyzer;
    }

    private boolean isIndexInSync(Layer layer) {

        LayerMetadata lmeta = metadataManager.getMetadata(layer);

        if (lmeta != null) {
            // File.lastModified gives 0 for a missing file, so a layer whose file vanished is not
            // seen as newer than a non-negative index date.
            return lmeta.getLastIndexDate() >= new File(lmeta.getLayer().getFileName()).lastModified();
        }

        return false;
    }

    private IndexWriter getIndexWriter() throws IOException {

        String indexDir = rc.getIndexRootFolder();
        // The cached main searcher is dropped so the next search opens a reader that sees this
        // writer's commit.
        searcherCache.remove(indexDir);

        IndexWriterConfig config = new IndexWriterConfig(getAnalyzer());
        config.setSimilarity(similarity);
        // CREATE_OR_APPEND adds to an existing index, or creates one if the folder has none.
        config.setOpenMode(openMode);
        return new IndexWriter(
                FSDirectory.open(
                        new File(indexDir).toPath(), SimpleFSLockFactory.INSTANCE),
                config
        );
    }

    /**
     * The cached autocomplete reader is dropped and closed as well; a reader still taken by a
     * search stays open until that search gives it back.
     */
    private void removeAutoCompleterFromCache() {

        String indexDir = rc.getAutoCompleteIndexRootFolder();
        searcherCache.remove(indexDir);
        IndexReader reader = readerCache.remove(indexDir);
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                log.info("Error closing index reader.");
            }
        }
    }

    /**
     * Opens a reader on first use and caches its searcher under the index folder path. An open
     * failure is rethrown as "Index not found!" with the cause attached.
     */
    public IndexSearcher getIndexSearcher() throws IOException {
        String indexDir = rc.getIndexRootFolder();
        IndexSearcher searcher = searcherCache.get(indexDir);
        if (searcher == null) {
            IndexReader reader = null;
            try {
                reader = DirectoryReader.open(FSDirectory.open(new File(indexDir).toPath()));
            } catch (IOException e) {
                throw new IOException("Index not found!", e);
            }

            searcher = new IndexSearcher(reader);
            searcher.setSimilarity(similarity);
            searcherCache.put(indexDir, searcher);
        }
        return searcher;
    }

    /**
     * Works like getIndexSearcher but on the autocomplete folder. Its entry is dropped by
     * removeAutoCompleterFromCache, and the searcher opens its own reader, separate from the one
     * in readerCache.
     */
    public IndexSearcher getAutoCompleteIndexSearcher() throws IOException {
        String indexDir = rc.getAutoCompleteIndexRootFolder();
        IndexSearcher searcher = searcherCache.get(indexDir);
        if (searcher == null) {
            log.log(Level.FINE, "Creating auto complete searcher for:{0}", indexDir);
            IndexReader reader = null;
            try {
                reader = DirectoryReader.open(FSDirectory.open(new File(indexDir).toPath()));
            } catch (IOException e) {
                throw new IOException("Index not found!", e);
            }

            searcher = new IndexSearcher(reader);
            searcher.setSimilarity(similarity);
            searcherCache.put(indexDir, searcher);
        }
        return searcher;
    }

    /**
     * Returns null rather than throwing when no index exists. An index rebuild clears this cache
     * through removeAutoCompleterFromCache, so the next call opens the rebuilt index.
     */
    public IndexReader getAutoCompleteIndexReader() {

        String indexDir = rc.getAutoCompleteIndexRootFolder();
        IndexReader reader = readerCache.get(indexDir);

        if (reader == null) {
            log.log(Level.FINE, "Creating auto complete reader for:{0}", indexDir);

            try {
                reader = DirectoryReader.open(FSDirectory.open(new File(indexDir).toPath()));
            } catch (IOException e) {
                log.warning("No autocomplete index found.");
                return null;
            }

            readerCache.put(indexDir, reader);
        }

        return reader;
    }

    public SearchResults searchIndexes(Layer layer, Query query, int n) throws IOException {

        Query filter = null;

        if (layer != null) {
            // The filter uses the display name as one unanalyzed term, unlike the parsed deletion
            // queries, so it matches only an identical indexed term.
            filter = getLayerFilterQuery(layer.getDisplayName());
        }

        return new SearchResults(getIndexSearcher(), query, filter, n);
    }

    /**
     * For each id, takes the first element whose subtree holds a "_gnid" whose JSON text equals
     * the id. All of that element's names are added in order, and ids with no match add nothing.
     */
    public String[] searchAlternateNames(String[] gnidFields, JsonNode alternateNamesNode) {

        ArrayList<String> result = new ArrayList<>();
        Iterator<JsonNode> jsonNodes;
        JsonNode gnidNode;

        for (String gnid : gnidFields) {

            jsonNodes = alternateNamesNode.elements();
            boolean dataFound = false;

            while (jsonNodes.hasNext() && !dataFound) {
                JsonNode resultNode = jsonNodes.next();
                gnidNode = resultNode.findValue("_gnid");

                // toString gives the JSON text, so a numeric _gnid 123 matches "123", while a
                // textual one prints with its quotes and matches only "\"123\"".
                if (gnidNode != null && gnidNode.toString().equals(gnid)) {
                    dataFound = true;

                    JsonNode namesNode = resultNode.findValue("_names");

                    if (namesNode != null) {
                        for (JsonNode currentName : namesNode) {
                            // The JSON text of a textual name includes its quotes, for example
                            // "\"Paris\"", and removeQuotes turns it into Paris.
                            result.add(removeQuotes(currentName.get("_name").toString()));
                        }
                    }
                }
            }
        }

        return result.toArray(new String[0]);
    }

    private String removeQuotes(String text) {
        // Removes every double-quote character, including any that appear inside the name.
        return text.replaceAll("\"", "");
    }

    public ArrayList searchMBR(double[][] span) {

        return new ArrayList<>();
    }

    private Query getLayerFilterQuery(String layerName) {

        TermQuery query = null;

        if (layerName != null) {
            query = new TermQuery(new Term(FIELD_LAYERNAME, layerName));
        }

        return query;
    }

    /**
     * Static so that main can use it without a configuration. It returns true when the latest
     * commit was written by this Lucene version or a newer one, or when the folder holds no index.
     * It returns false for an older format or any other read error.
     */
    public static boolean isIndexCurrentOrAbsent(String indexDir) {

        boolean indexIsCurrentOrAbsent = false;
        Directory dir = null;

        try {

            dir = new NIOFSDirectory(new File(indexDir).toPath());

            SegmentInfos infos = SegmentInfos.readLatestCommit(dir);
            log.log(Level.FINE, "\nversion {0}\ncommit lucene version {1}\nmin segment lucene version {2}\ngetVersion {3}",
                    new Object[]{infos.version, infos.getCommitLuceneVersion(), infos.getMinSegmentLuceneVersion(), infos.getVersion()});

            // onOrAfter(Version.LATEST) also treats an index committed by an earlier bug-fix
            // release as outdated, which leads to a full rebuild.
            if (!infos.getCommitLuceneVersion().onOrAfter(Version.LATEST)) {
                log.log(Level.FINE, "Index version is outdated! Current is: {0}", Version.LATEST);
            } else {
                indexIsCurrentOrAbsent = true;
                log.fine("Index version is current!");
            }
        } catch (IndexFormatTooOldException e) {
            log.log(Level.INFO, "Index version is outdated! Current is: {0}", Version.LATEST);
        } catch (IndexNotFoundException e) {
            // No commit in the folder means there is nothing outdated, so a fresh build may write
            // there.
            indexIsCurrentOrAbsent = true;
            log.log(Level.FINE, "Index not found!");
        } catch (IOException e) {
            log.log(Level.FINE, "Error reading segment infos! {0}", e.getMessage());

        } finally {
            if (dir != null) {
                try {
                    dir.close();
                } catch (Exception e) {
                    log.log(Level.FINE, "Error closing Directory.");
                }

            }
        }

        return indexIsCurrentOrAbsent;
    }

    /**
     * The layer filter is a FILTER clause, so it restricts hits without changing scores. A search
     * failure surfaces as a RuntimeException carrying its cause, and leaves the searcher, which may
     * be the cached shared one, open. timeTaken is in milliseconds and covers only the search.
     */
    public static class SearchResults {

        private final IndexSearcher searcher;
        private final Query query;
        private final TopDocs topDocs;
        /**
         * Public and set once, at the end of the constructor.
         */
        public long timeTaken = 0;

        public SearchResults(IndexSearcher searcher, Query query, Query filter, int n) {
            this.searcher = searcher;
            this.query = query;

            long t1 = System.currentTimeMillis();
            try {
                // The query must match for a hit; the filter only narrows the hits.
                if (filter != null) {
                    BooleanQuery.Builder filteredQuery = new BooleanQuery.Builder();
                    filteredQuery.add(query, BooleanClause.Occur.MUST);
                    filteredQuery.add(filter, BooleanClause.Occur.FILTER);
                    topDocs = searcher.search(filteredQuery.build(), n);
                } else {
                    topDocs = searcher.search(query, n);
                }
            } catch (AlreadyClosedException e) {
                throw new RuntimeException("Index rebuild in process...", e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            timeTaken = System.currentTimeMillis() - t1;
        }

        /**
         * The document id must come from this result's TopDocs, because ids are relative to this
         * searcher's reader.
         */
        public Document getDocument(int doc) throws IOException {
            return searcher.doc(doc);
        }

        /**
         * Explains against the unfiltered query; the filter clause adds no score, so the explained
         * score equals the search score.
         */
        public Explanation explain(int doc) throws IOException {
            return searcher.explain(query, doc);
        }

        public Query getQuery() {
            return query;
        }

        public IndexSearcher getSearcher() {
            return searcher;
        }

        public TopDocs getTopDocs() {
            return topDocs;
        }
    }

    /**
     * Adds nothing of its own, so it scores exactly like BM25Similarity built with its no-argument
     * constructor.
     */
    private class MySimilarity extends BM25Similarity {

    }

    /**
     * Takes an index folder as the first argument and prints whether it is current or absent; it
     * throws when no argument is given.
     */
    public static void main(String... args) {
        System.out.println(isIndexCurrentOrAbsent(args[0]));
    }
}
