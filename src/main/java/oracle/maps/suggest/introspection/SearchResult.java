package oracle.maps.suggest.introspection;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.TopDocs;

/**
 * Natural order puts the best result first: more found terms, then higher total score.
 */
public class SearchResult implements Comparable<SearchResult>{
    private final String geoNameTag;
    private double totalScore;
    private final List<TermResult> foundTerms;
    private final List<TermResult> missingTerms;
    private int totalTerms;
    // min and max values found for the current list of terms.
    private Float min = Float.POSITIVE_INFINITY;
    /**
     * With no finite number, min stays +∞ and max stays −∞, so isLatLon() returns true.
     */
    private Float max = Float.NEGATIVE_INFINITY;
    
    public SearchResult(String tag) {
        this.geoNameTag = tag;
        foundTerms = new ArrayList<>();
        missingTerms = new ArrayList<>();
    }
    /**
     * Stores the result of a searched term on the corresponding list, and adds its TopDocs Score to totalScore.
     * @param term String object
     * @param hits TopDocs object from Lucene index searcher.
     */
    public void addResult(String term, TopDocs hits) {
        TermResult result = new TermResult(term,hits);
        if (hits.totalHits > 0) {
            foundTerms.add(result);
            // add the top score to total
            totalScore += hits.scoreDocs[0].score;
        } else {
            missingTerms.add(result);
        }
        totalTerms++;
    }
    /**
     * Stores a term without search hits on the found or missing list.
     * @param term data term from dataColumn
     * @param found whether the term is counted as found.
     */
    public void addResult(String term, boolean found) {
        TermResult result = new TermResult(term, found);
        if(found) foundTerms.add(result);
        else missingTerms.add(result);
        totalTerms++;
    }
    
    /**
     * Stores a numeric term and updates the min/max values; non-finite numbers count as missing.
     * @param term data term from dataColumn
     * @param number numeric value of the term
     */

    public void addResult(String term, Float number) {
        TermResult result = new TermResult(term);
        if (Float.isFinite(number)) {
            foundTerms.add(result);
            if (number > max) max = number;
            if (number < min) min = number;
        } else {
            missingTerms.add(result);
        }
        totalTerms++;
    }
    /**
     * Verifies that all values found in a numerical terms are LAT/LON.
     * @return true if values are within the -180/+180 range for longitude and latitude
     */
    public boolean isLatLon() {
        // One ±180 bound covers both axes, so 95 passes and 181 fails. Any column of small numbers
        // passes too.
        if(min >= -180 && max <= 180) return true;
        return false;
    }
    public String getGeoNameTag() {
        return geoNameTag;
    }
    /**
     * Provides a percentage of the found terms on a given index geotag
     * @return percentage of found terms
     */
    public Float getAccuracy() {
        if (totalTerms > 0) {
            // The found count times 100 is divided by the total: 3 found of 4 gives 75.0. Zero
            // terms give 0.
            return new Float((foundTerms.size() * 100)/ (double)totalTerms);
        } else return new Float(0);
    }
    /**
     * 
     * @param o
     * @return Whether or not a geotag index is more accurate according to the total of terms found.
     */
    @Override
    public int compareTo(SearchResult o) {
        int comparison = Integer.compare(o.foundTerms.size(), this.foundTerms.size());
        if(comparison != 0) {
            return comparison;
        } else {
            // Ties on found count go to the higher total score.
            return Double.compare(o.totalScore, this.totalScore);
        }
    }
    
    private class TermResult {

        private String term;
        private TopDocs hits;
        private boolean found;

        public TermResult(String term) {
            this.term = term;
        }
        public TermResult(String term, TopDocs hits) {
            this.term = term;
            this.hits = hits;
        }
        
        public TermResult(String term, boolean found) {
            this.term = term;
            this.found = found;
        }
    }
}
