package oracle.maps.suggest.introspection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.FSDirectory;

/**
 *
 * A class that loads Lucene index directories and performs searching of terms given geographic tags.
 */
public class GeoTagSearcher {
    private static final Logger logger = Logger.getLogger("oracle.mapviewer.suggest");
    /**
     * Keys are geoTags, which are also the Lucene field names queried in buildQuery. HashMap order
     * is unspecified, and it sets the order of results that tie in compareTo.
     */
    private final Map<String, IndexSearcher> searcherCache = new HashMap<>();
    private final Analyzer analyzer;
    private final Similarity similarity;

    public GeoTagSearcher(Analyzer analyzer, Similarity similarity) {
        this.analyzer = analyzer;
        this.similarity = similarity;
    }
    
    public List<String> getGeoTags(List<List<String>> columns) {
        List<String> geoTags = new ArrayList<>();
        // With 50, a column gets a tag only if at least half of its terms are found.
        for (List<String> column : columns) geoTags.add(searchAllLevels(column, 50f));
        return geoTags;
    }

    /**
     * Loops through the cache of (geoTag, IndexSearcher) pairs and search a list of terms for every 
     * index found. The index which best describes the terms is then returned.
     * @param dataColumn A list of strings from the data column that is being analyzed.
     * @param threshold Minimum accuracy (percentage) the best result must reach.
     * @return the index (geoTag) to find the provided terms.
     */
    public String searchAllLevels(List<String> dataColumn, Float threshold) {
        // Returned when no result reaches the threshold, which includes an empty column.
        String winnerTag = "content";
        //Store the index results.
        List<SearchResult> results = new ArrayList<>();
        // Test for Numeric Terms
        SearchResult numericResult = searchNumericTerms(dataColumn);
        
        /**
         * Added check to determine whether numeric field was LAT/LON. This prevents issues 
         * when long text contains digits resulting in incorrect geotag.
         */
        if(numericResult.getAccuracy() > 75f) {
            // If more than 75% of the terms are numeric, the indexes are not searched. The numeric
            // result is kept only when every parsed number is within ±180. Its tag is "content",
            // so this branch always yields "content".
            if(numericResult.isLatLon())
                results.add(numericResult);
        } else {
            // Scan every index cached and store the results
            for (String geoTag : searcherCache.keySet()) {
                SearchResult searchResult = searchTermsByLevel(dataColumn, geoTag);
                if (searchResult != null) {
                    results.add(searchResult);
                }
            }
        }
        
        // Sort the results according to the number of found terms and score
        Collections.sort(results);
        // Choose the best result if it satisfies the threshold (i.e >= threshold % accuracy)
        if (!results.isEmpty() && results.get(0).getAccuracy() >= threshold) {
            // After sorting (most found terms first, then highest total score), only the top
            // result is checked against the threshold.
            winnerTag = results.get(0).getGeoNameTag();
        }
        
        return winnerTag;
    }

    /**
     * Adds the existing lucene index folders as IndexReaders to be loaded into memory when introspection service starts.
     * Each geotag index is identified with an IndexSearcher.
     */
    public void addIndexPath(String indexDir, String geoTag) throws IOException {

        // A geoTag that is already loaded keeps its first index; later paths for the same tag are
        // ignored.
        IndexSearcher searcher = searcherCache.get(geoTag);
        if (searcher == null) {
            IndexReader reader = null;
            try {
                reader = DirectoryReader.open(FSDirectory.open(new File(indexDir).toPath()));
            } catch (IOException e) {
                // Callers can log this and go on with other folders.
                throw new IOException("Index not found!", e);
            }
            searcher = new IndexSearcher(reader);
            searcher.setSimilarity(similarity);
            searcherCache.put(geoTag, searcher);
        }
    }
    /**
     * Searches a list of terms in a single IndexSearcher and collects the found and missing terms.
     * The IndexSearcher with the largest total count will indicate the geoTag that describes the list of terms.
     * @param termsArray List containing the terms from the data column.
     * @param geoTag Indicates which index is used for searching.
     * @return The SearchResult summarizing the search of all terms in the geoTag index.
     */
    public SearchResult searchTermsByLevel(List<String> termsArray, String geoTag) {

        // search the index searcher of the given level
        SearchResult result = new SearchResult(geoTag);
        try {
            // An IOException ends the loop and returns the partial result. Its accuracy then
            // counts only the terms searched so far.
            IndexSearcher searcher = searcherCache.get(geoTag); // get entry by geoTag.
            // Test every term with the current Level's index searcher.
            for (int termCount = 0; termCount < termsArray.size(); termCount++) {
                /**
                 * Pick a term from dataColumn, build a query for it (if possible) for searching against the 
                 * current index and adds the TopDocs to the SearchResult object for summary.
                */
                String term = termsArray.get(termCount);
                if (term == null) // null cells are skipped, as in searchNumericTerms
                    continue;
                Query query = buildQuery(term, geoTag);
                // A term that gives no query (blank after trimming, or unparseable) counts as
                // missing and lowers accuracy.
                if (query != null) {
                    // Only the best hit's score feeds the total; the other hits are kept in the
                    // TermResult.
                    TopDocs hits = searcher.search(query, 20);
                    // TERM SEARCHED
                    result.addResult(term, hits);
                } else {
                    // NO QUERY COULD BE BUILT
                    result.addResult(term,false);
                }
            }

        } catch (IOException ex) {
            logger.log(Level.INFO, "Error searching terms for geotag: {0}", geoTag);
        }
        return result;

    }
    /**
     * Helper method to build a query for a particular term to be query'd against an index.
     * @param term The term 
     * @param searchField Geographic tag.
     * @return A Query object used to search in an IndexSearcher, or null if none could be built.
     */
    private Query buildQuery(String term, String searchField) {
        QueryParser parser = new QueryParser(searchField, analyzer);
        // AND means a multi-word term matches only documents that contain all its words. For
        // example, "new_york" becomes "new york" and needs both words.
        parser.setDefaultOperator(QueryParser.Operator.AND);
        Query q = null;
        String geoName = term.trim();
        // Lowercase and remove underscores from the term
        geoName = geoName.toLowerCase();
        // Underscores become spaces before escaping, so the parser splits them into separate
        // words.
        geoName = geoName.replaceAll("_", " ");
        // escape special characters
        geoName = QueryParser.escape(geoName);
        // build term query
        if (!geoName.isEmpty()) {
            try {
                // The input was escaped, so text such as "a:b" or "st*" is searched literally
                // instead of being read as field or wildcard syntax.
                q = parser.parse(geoName);
            } catch (ParseException e) {
                logger.severe("Error parsing input term: " + geoName);
            }

        }
        return q;
    }
    /**
     * Verifies if a provided list is composed of Float numbers.
     * @param dataColumn List of terms to look for numeric values.
     * @return SearchResult with the highest/lowest values found.
     */
    private static SearchResult searchNumericTerms(List<String> dataColumn) {
        // Null terms are skipped and do not count toward accuracy. Every other term is either a
        // number (found) or not (missing).
        SearchResult result = new SearchResult("content");
        for (int termCount = 0; termCount < dataColumn.size(); termCount++) {
            String term = dataColumn.get(termCount);
            if (term != null) {
                try {
                    // test for number
                    Float f = Float.parseFloat(term);
                    result.addResult(term, f);
                } catch (NumberFormatException e) {
                    // parseFloat trims whitespace and accepts forms like "1e3" or "2.5f". "NaN"
                    // and "Infinity" parse but are not finite, so they count as missing, like
                    // non-numeric text.
                    result.addResult(term, Float.NEGATIVE_INFINITY);
                }
            }
        }
        
        return result;
    }
    /**
     * Closes the IndexReader for each IndexSearcher. This should only be done on IntrospectionService's destroy().
     */
    public void closeAllReaders() {
        // A failure on one reader is logged, and the remaining readers are still closed.
        searcherCache.values().forEach((searcher) -> {
            try {
                searcher.getIndexReader().close();
            } catch (Exception e) {
                logger.severe("Error closing GeoTagSearcher's index readers.");
            }
        });
    }

}
