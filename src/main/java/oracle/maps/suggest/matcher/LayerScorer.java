package oracle.maps.suggest.matcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;

import oracle.maps.suggest.bi.BIEntry;
import oracle.maps.suggest.bi.BIReport;
import oracle.maps.suggest.repo.IndexManager;
import oracle.maps.suggest.repo.Layer;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

/**
 * Scorer for a layer using matches found in the searches for a BIReport
 */
public class LayerScorer implements Comparable<LayerScorer> {
    /**
     * Message shared by all suggest classes under one logger name.
     */
    private static final Logger logger = Logger.getLogger("oracle.mapviewer.suggest");

    private Layer layer = null;
    private IndexManager indexManager = null;
    private BIReport report = null;
    private float totalLuceneScore = 0f;
    private int uniqueDocsMatched = 0;
    private int totalHits = 0;

    /**
     * Holds one best-scoring match per BIEntry. The map size is the match count used by every
     * ratio below.
     */
    private final Map<BIEntry, ScoreDocument> matches = new HashMap<BIEntry, ScoreDocument>(); 

    public LayerScorer( Layer layer, IndexManager indexManager, BIReport report) {
        this.layer = layer;
        this.indexManager = indexManager;
        this.report = report;
    }

    /**
     * Gives the same result as Integer.compare and avoids subtraction, so large values cannot
     * overflow.
     */
    private static final int compare(int x, int y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    @Override
    public int compareTo(LayerScorer o) {
        // The order is ascending, so a higher score sorts later. In a TreeSet, scorers that are
        // equal on score, match count and total hits count as duplicates, and only one is kept. Do
        // not call normalizeTo or influenceScore while a scorer sits in a sorted set.
        int comparison = Double.compare(this.getScore(), o.getScore());
        if (comparison != 0) {
            return comparison;
        }
        
        // if the scores are similar, check to see if at least the number of
        // matches are similar ...
        comparison = compare(this.getNumMatches(), o.getNumMatches());
        if (comparison != 0) {
            return comparison;
        }
        
        // when everything else looks identical, fewer total hits ranks higher
        return compare(o.totalHits, this.totalHits);
    } 
 
    public Layer getLayer() {
        return layer;
    } 
    
    /**
     * topDocs must hold at least one hit, or reading scoreDocs[0] throws. A repeated entry
     * replaces its stored match, but the score and hit totals still add up on every call.
     */
    public void addResults(BIEntry entry, TopDocs topDocs, IndexSearcher searcher) throws IOException {
    	// Collect only the top highest-scoring result - we do not 
    	// need to process more than one ...
    	ScoreDoc sd = topDocs.scoreDocs[0]; 
    	Document doc = searcher.doc(sd.doc);

    	totalLuceneScore += sd.score;
        totalHits += topDocs.totalHits;
        if (matches.values().stream().noneMatch(match -> match.getScoreDoc().doc == sd.doc)) {
            uniqueDocsMatched++;
        }
        
        matches.put(entry, new ScoreDocument(sd, doc)); 
    }

    /**
     * Encapsulates the result information returned after a search.
     */
    public class ScoreDocument {
        private ScoreDoc sd = null;
        private Document doc = null;
        
        public ScoreDocument (ScoreDoc sd, Document doc) {
            this.sd = sd;
            this.doc = doc;
        }
        
        public float getScore() {
            return sd.score;
        }
        
        public ScoreDoc getScoreDoc(){
            return sd;
        }
        
        public Document getDocument() {
            return doc;
        }
    }
    
    public Map<BIEntry, ScoreDocument> getMatches() {
        return matches;
    }
    
    /**
     * Determines how many records of this layer were indexed.
     */
    
    public int getIndexedRecords() {
        int records = 0;
        
        // Without an IndexManager the layer counts as having zero indexed records.
        if (indexManager != null) {
        	records = indexManager.getIndexedRecords( layer);
        }
        
        return records;
    }
    
    public int getReportRecords() {
        return report.getData().size();
    }
    
    public double getScore() {
        // With a total Lucene score of 10, idxTerm 0.5, coverage 0.5 and 4 matches over 8 report
        // records: (8.5 + 0.75 + 0.005) * 4 / 8 = 4.6275.
        return ( 0.85 * totalLuceneScore + 0.15 * totalLuceneScore * idxTerm() + 0.001 * totalLuceneScore * avgIdxCoverage() ) * matches.size() / getReportRecords();
    }

    public double idxTerm() {
        int matchedRecords = matches.size();
        // This is the smaller count over the larger, so it lies between 0 and 1. 10 matches
        // against 40 indexed records gives 0.25. Zero for both yields NaN.
        return (double) Math.min(getIndexedRecords(), matchedRecords) / (double) Math.max(getIndexedRecords(), matchedRecords);
    }

    public double mtchTerm() {
        int matchedRecords = matches.size();
        return (double) matchedRecords / (double) getReportRecords();
    }
   
    public double avgIdxCoverage() {
        // totalHits / getReportRecords() is integer division, truncated before the cast. 25 hits
        // over 10 records gives 2, then 2 / 400 indexed * 100 = 0.5. Zero report records throws
        // ArithmeticException.
        return ((double)( totalHits / getReportRecords())) / (double) getIndexedRecords() * 100d;
    }
            
    public int getNumMatches() {
        return matches.size();
    }
    
    /**
     * Determines the percentage of how many BI Entries matched records in this layer. 
     * 
     * @return A number between 0.0 and 100.0 
     */
    public double getMatchPercentage() {
        return 100d * matches.size() / getReportRecords();
    }
    
    /**
     * This method adjusts the score of layers to normalize
     * them to an abstract level allowing their comparison.
     */
    public void normalizeTo( double value) {
        // This only lowers the score, never raises it. A value of 2 with 3 matches of 6 records
        // caps it at 1.0.
        totalLuceneScore = Math.min( totalLuceneScore, (float) (value * matches.size() / getReportRecords()) );
    }
    
    /**
     * With this method any score can be influenced by a multiplier. 
     */
    public void influenceScore( double multiplier) {
        totalLuceneScore *= multiplier;
    }
    
    @Override
    public String toString() {
        return layer.getDisplayName() + " matched " + getMatchPercentage() + " entries to " + uniqueDocsMatched + " documents with [avgIdxCoverage:" + avgIdxCoverage() + "] and [score:" + getScore() + "] vs " + totalLuceneScore;
    }
    
    /**
     * Add match information to the BIEntries describing the geographical features found in this record.
     * Layers are visited from best to worst score, and an entry that already has a geo key is left as it is.
     */
    public static void addMatchingInfo (TreeSet<LayerScorer> layerScores) {
        if (layerScores == null || layerScores.isEmpty()) {
            return;
        }

        Iterator<LayerScorer> iter = layerScores.descendingIterator();
        while (iter.hasNext()) {
            LayerScorer ls = iter.next();
            Layer candidateLayer = ls.getLayer();
            for (Map.Entry<BIEntry, ScoreDocument> e : ls.getMatches().entrySet()) {
                BIEntry bie = e.getKey();
                // An entry whose document lacks an "id" field gets a null geo key, so a
                // lower-scoring layer may still overwrite it.
                if (bie.getGeoKey() != null) {
                    continue;
                }

                Document doc = e.getValue().getDocument();
                String geoKey = doc.get("id");
                String mbr = doc.get("mbr");
                String srid = doc.get("srid");

                bie.setCandidate( candidateLayer);
                bie.setGeoKey( geoKey);
                bie.setMBR( mbr);
                bie.setSRID( srid);
            }
        }      
    }
    
    /**
     * Provides access to the IndexManager for this layer.
     */
    
    public IndexManager getIndexManager(){
    	return this.indexManager;
    }
}
