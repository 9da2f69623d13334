/*
 * Matches the rows of a BI report to geographic layers using one of three strategies: parsing
 * coordinate columns, an exact numeric-id lookup, or full-text search over the indexes of the
 * repository. match() picks the strategy from configured or guessed columns, times the run and
 * returns the per-layer scorers as a sorted set. On the text path, a boolean query is built for
 * each row that has no geo key yet, combining name columns, column geotags, list filters and a
 * country clause. That query runs against every layer, and hits are collected per layer in a
 * LayerScorer before scores may be boosted and normalized. Properties and filters are read during
 * match(), so they must be set before it is called; searchTime, matchTime and matchedScoreDocs are
 * public results that each call overwrites.
 */
package oracle.maps.suggest.matcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.maps.suggest.bi.BIEntry;
import oracle.maps.suggest.bi.BIReport;
import oracle.maps.suggest.filter.ListFilter;
import oracle.maps.suggest.introspection.IntrospectionService;
import oracle.maps.suggest.repo.IndexManager;
import oracle.maps.suggest.repo.Layer;
import oracle.maps.suggest.util.MGUtil;

import org.apache.lucene.document.LongPoint;
import org.apache.lucene.queries.CustomScoreQuery;
import org.apache.lucene.queries.function.FunctionQuery;
import org.apache.lucene.queries.function.valuesource.FloatFieldSource;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

/**
 * Default matching engine. 
 */
public class DefaultMatcher implements Matcher 
{
    private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");
    /**
     * Report geotags that enable the score boost in textMatch: if the report has at least one of
     * these, each layer whose key geotag is among the report's geotags gets its score multiplied.
     */
    private static final List<String> influenceGeoTags = Arrays.asList("airport", "city", "continent", "country", "county", "stateprovince", "worldregion");
    /**
     * Starts empty, so every property lookup returns null and each column helper falls back to the
     * report's own guesses until setMatchingProperties is called.
     */
    private Properties properties = new Properties();
    /**
     * Stays null until setFilters is called; both addFiltersToQuery overloads treat null and an
     * empty list alike, as no filters.
     */
    private ArrayList<ListFilter> filters;
    /**
     * Filled only by latLonMatch, mapping each coordinate-matched entry to one shared ScoreDoc;
     * match() resets it to null so results from a previous call never linger.
     */
    public HashMap<BIEntry, ScoreDoc> matchedScoreDocs = null;
    /**
     * Milliseconds spent inside index searches, summed over every layer and entry of the current
     * match() call; matchTime is the wall time of the whole call and includes it.
     */
    public long searchTime = 0;
    public long matchTime = 0;

    /**
     * Tries the strategies in a fixed order: coordinate columns win whenever
     * getLonLatColumnIndexes returns non-null, then a numeric id column, and only when neither
     * exists does free-text matching run.
     */
    @Override
    public TreeSet<LayerScorer> match(BIReport data, oracle.maps.suggest.repo.Repository repo) 
    {	
    	long t1 = System.currentTimeMillis();
    	// Reset here because the text and id paths only add to searchTime and never clear it.
    	searchTime = 0;
    	matchedScoreDocs = null;

    	TreeSet<LayerScorer> layerScores = null;
    	int[] lonlatColsIdx = getLonLatColumnIndexes(data);
        if (lonlatColsIdx != null)
        	layerScores = latLonMatch(data, lonlatColsIdx);
        else {    	
        	// -1 here means neither a configured nor a guessed id column exists, which sends the
        	// report to textMatch.
        	int geoNameIdIndex = getGeoNameIdIndex(data);
	    	if (geoNameIdIndex!=-1)
	    		layerScores = gnIdMatch(data, repo, geoNameIdIndex);
	    	else
	    		layerScores = textMatch(data, repo);
        }
    	matchTime = System.currentTimeMillis()-t1;
        
    	return layerScores;
    }

	@Override
	public void setMatchingProperties(Properties properties) {
		// The given Properties object replaces the current one outright; it is not merged with
		// earlier settings.
		this.properties = properties;		
	}

	@Override
	public void setFilters(ArrayList<ListFilter> filters) {
		this.filters = filters;
	}
	
	/**
	 * Runs one text query per unmatched entry against every searchable layer and keeps one
	 * LayerScorer per layer file name. A scorer only exists for a layer with at least one hit, so
	 * an empty report or a report with no hits yields an empty set.
	 */
	private TreeSet<LayerScorer> textMatch(BIReport data, oracle.maps.suggest.repo.Repository repo) 
	{
    	int[] geoColsIdx = getGeoNameColumnIndexes(data);
    	int countryIndex = getCountryIndex(data);
    	IndexManager im = repo.getIndexManager();
    	ArrayList<Layer> layers = getLayersToSearch(im);
    	HashMap<String, LayerScorer> results = new HashMap<String, LayerScorer>(0);
    	
    	// Column geotags are used only when at least one of them is something other than
    	// "content"; an all-"content" list, or null, falls back to the plain buildQuery.
    	List<String> geoTags = IntrospectionService.getGeoTags(data.getDataAsColumns());
    	boolean useGeoTags= false;
    	if (geoTags != null) {
    		data.setGeoTags(geoTags);	
    		int unknownCount = 0;
	    	for(String tag: geoTags) 
	    		if ("content".equals(tag))
	    			unknownCount++;
	    	if (unknownCount < geoTags.size())
	    		useGeoTags= true;
    	}
    	// Search each entry in all the available layers
    	int bieCounter=0;
    	// bieCounter is advanced only for entries that reach buildGeoTagsQuery, so it counts
    	// unmatched rows and is the position used to pick per-row filter values.
    	for (BIEntry bie : data.getData()) 
    	{
    		// skip if this has already been matched
    		if (bie.getGeoKey()!=null) 
    			continue;

    		Query query = null;
    		try
    		{
    			if (useGeoTags) {
    				query = buildGeoTagsQuery(bie, geoColsIdx, countryIndex, "content", geoTags, bieCounter++);
    			}
    			else 
    				query = buildQuery(bie, geoColsIdx, countryIndex, 0, "content");
    		} 
    		catch(ParseException ex) 
    		{
    			// A parse failure is logged and leaves query null, so that entry is skipped while
    			// the remaining entries are still processed.
    			log.log(Level.SEVERE, ex.toString(), ex);
    		}

    		// skip if there's no valid query.
    		if ( query==null )
    			continue;

    		// The key geotag is set on every layer for every entry, so it is already assigned by
    		// the time the boost step below reads it from the scorers.
    		for (Layer layer : layers) 
    		{
    			// assign the key geotag for the layer
                layer.setKeyGeoTag(MGUtil.getKeyGeoTagForLayer(layer.getDisplayName(), im.getRepositoryConfiguration().getConfigRootFolder()));             

    			try 
    			{
    				// Each search time is added to searchTime even when the layer returns no hits.
    				IndexManager.SearchResults sr = im.searchIndexes(layer, query, 1);
    				searchTime += sr.timeTaken;
    				TopDocs td = sr.getTopDocs();
    				// skip if no hits for current data entry - go to the next layer
    				if ( td.totalHits < 1 ) 
    					continue;

    				String layerFileName = layer.getFileName();
    				LayerScorer ls = results.get(layerFileName);
    				// Scorers are created lazily and keyed by file name, so all entries that hit
    				// the same layer accumulate in a single scorer.
    				if (ls==null) 
    				{
    					ls = new LayerScorer(layer, im, data);
    					results.put(layerFileName, ls);
    				}
    				// An IOException from one layer is logged and only that layer is skipped for
    				// this entry.
    				ls.addResults(bie, td, sr.getSearcher());
    			}
    			catch (IOException ex)
    			{
    				log.log(Level.SEVERE, ex.toString(), ex);
    			}    			
    		}
    	}
    	
    	// check if we must influence the score based on available geotags    	
    	if (geoTags != null)
    	{
    		// Counts report geotags that are in influenceGeoTags; one such tag is enough to
    		// trigger the boost.
    		int relevantTags = 0;
    		for (String tag : geoTags) {
    			if (influenceGeoTags.contains(tag))
    				relevantTags++;
    		}
    		if (relevantTags>0) 
    		{
    			// For example, a report tagged city and country boosts a layer whose key geotag is
    			// "city" by 1.5, while a layer keyed "postalcode" keeps its score.
    			double multiplier = 1.5;
	        	for (LayerScorer currentScorer : results.values())
	        	{
	        		if (geoTags.contains(currentScorer.getLayer().getKeyGeoTag())) 
	        			currentScorer.influenceScore(multiplier);
	        	}
    		}
    	}
    	
    	// Calculate normalized scores
        double maxPercentage = 0;
        // maxPercentage is the best match percentage; maxScore is the best score among scorers
        // tied at that percentage. For A(80%, 10), B(80%, 12) and C(50%, 20) in any order, the
        // result is 80 and 12, because a strictly higher percentage resets maxScore while a tie
        // takes the larger of the two.
        double maxScore = 0;
        // maxScore is the highest score among the scorers with the highest match percentage.
        for (LayerScorer currentScorer : results.values())
        {
        	double currentPercentage = currentScorer.getMatchPercentage();
        	if ( currentPercentage >= maxPercentage ) 
        	{
        		maxScore = currentPercentage > maxPercentage ? currentScorer.getScore() : Math.max(maxScore, currentScorer.getScore());
        		maxPercentage = currentPercentage;
        	}
        }
        for (LayerScorer currentScorer : results.values()) 
        {
        	double currentPercentage = currentScorer.getMatchPercentage();
			// Only scorers more than 20 points behind the best percentage are normalized: with a
			// best of 80, C at 50 is normalized to 12, while 65 or exactly 60 is left alone.
			if ( currentPercentage <maxPercentage &&  maxPercentage-currentPercentage>20)
				currentScorer.normalizeTo(maxScore);
        }
        
        // Sort scores
    	TreeSet<LayerScorer> layersByScore = new TreeSet<LayerScorer>();
    	// The order comes from LayerScorer's natural ordering; as with any TreeSet, scorers that
    	// compare as equal are kept once.
    	for (Map.Entry<String, LayerScorer> e : results.entrySet()) 
    	{
			layersByScore.add(e.getValue());					
		}

    	return layersByScore;
	}
	
	/**
	 * Same per-entry, per-layer loop as textMatch, but the query is an exact numeric match on the
	 * "gnid" field and no geotag boost or normalization follows.
	 */
	private TreeSet<LayerScorer> gnIdMatch(BIReport data, oracle.maps.suggest.repo.Repository repo, int geonameIdIndex) {
    	IndexManager im = repo.getIndexManager();
    	ArrayList<Layer> layers = getLayersToSearch(im);
    	HashMap<String, LayerScorer> results = new HashMap<String, LayerScorer>(0);
    	// Search each entry in all the available layers
    	for (BIEntry bie : data.getData()) 
    	{
    		// skip if this has already been matched
    		if (bie.getGeoKey()!=null)
    			continue;

    		boolean entryHasResults = false;

    		Query query = null;
    		try
    		{
    			// Besides a ParseException, a cell that is not a whole number throws
    			// NumberFormatException here; both are logged and the entry is skipped.
    			query = buildNumericQuery(bie, geonameIdIndex, "gnid");
    		} catch (ParseException | NumberFormatException ex) 
    		{
    			log.log(Level.SEVERE, null, ex);
    		}

    		// skip if there's no valid query.
    		if ( query==null )
    			continue;

    		for (Layer layer : layers) 
    		{
    			try 
    			{
    				IndexManager.SearchResults sr = im.searchIndexes(layer, query, 1);
    				searchTime += sr.timeTaken;
    				TopDocs td = sr.getTopDocs();
    				// skip if no hits for current data entry - go to the next layer
    				if ( td.totalHits < 1 ) 
    					continue;

    				entryHasResults = true;

    				String layerFileName = layer.getFileName();
    				LayerScorer ls = results.get(layerFileName);
    				if (ls==null) 
    				{
    					ls = new LayerScorer(layer, im, data);
    					results.put(layerFileName, ls);
    				}
    				ls.addResults(bie, td, sr.getSearcher());
    			}
    			catch (IOException ex) 
    			{
    				log.log(Level.SEVERE, null, ex);
    			}
    		}
    	}
    	
    	TreeSet<LayerScorer> layersByScore = new TreeSet<LayerScorer>();
    	for (Map.Entry<String, LayerScorer> e : results.entrySet()) 
    	{
			layersByScore.add(e.getValue());					
		}
    	return layersByScore;
	}
	
	/**
	 * Parses two coordinate cells per entry into decimal degrees and sets the geo key directly,
	 * without searching any index. It always returns a one-element set holding a scorer for the
	 * synthetic "LatLong" layer, even when no entry parsed.
	 */
	private TreeSet<LayerScorer> latLonMatch(BIReport data, int[] lonlatColsIdx) {
		Layer candidate = new Layer("LatLong", "LatLong", "LatLong");
		// A single ScoreDoc with score 1.0 is shared by every matched entry in matchedScoreDocs.
		ScoreDoc sd = new ScoreDoc(0, 1.0f);
    	matchedScoreDocs = new HashMap<BIEntry, ScoreDoc>();
		for(BIEntry bie: data.getData()) {
			float latitude = Float.NaN, longitude = Float.NaN;
			// Entries are parsed only when exactly two column indexes were resolved; with any
			// other count, every entry keeps NaN and stays unmatched.
			if (lonlatColsIdx.length==2) {
				for (int i = 0; i < lonlatColsIdx.length; i++) {
					String str = bie.getValues().get(lonlatColsIdx[i]);
					if (str == null || str.trim().isEmpty())
						continue;
					
			        // Blank cells and cells the pattern does not fully match leave that coordinate
			        // NaN.
			        java.util.regex.Matcher regexMatcher = MGUtil.getLatOrLongMatcher(str);			        
					if (regexMatcher.matches()) {
						float sign = 1, degrees = Float.NaN, minutes = Float.NaN, seconds = Float.NaN;
						String latOrLon = null;
						
						// Groups: 1 leading sign/hemisphere, 2 degrees, 3 minutes,
						// 4 seconds, 5 trailing sign/hemisphere
						String signStr = regexMatcher.group(1);
						// The leading marker is read first; the loop moves to the trailing marker
						// only while lat/lon is still unknown. For "-" leading and "S" trailing,
						// the first pass sets sign to -1, and the second sets lat with sign still
						// -1, not flipped back.
						do {
							if (signStr != null && !signStr.trim().isEmpty()) {
								if (signStr.equalsIgnoreCase("N")) {
									latOrLon = "lat";
								} else if (signStr.equalsIgnoreCase("E")) {
									latOrLon = "lon";
								} else if (signStr.equalsIgnoreCase("S")) {
									sign = -1;
									latOrLon = "lat";
								} else if (signStr.equalsIgnoreCase("W")) {
									sign = -1;
									latOrLon = "lon";
								} else if (signStr.equalsIgnoreCase("-")) {
									sign =-1;
								}
							}
							String trailSignStr = regexMatcher.group(5);
							// Stops once the marker just read equals the trailing group, so the
							// trailing marker is never applied twice.
							if (signStr.equals(trailSignStr)) {
								break;
							} else {
								signStr = trailSignStr;
							}
						} while (latOrLon == null);
					
						// Sums degrees, minutes/60 and seconds/3600, skipping missing groups: 45,
						// 30 and 36 give 45 + 0.5 + 0.01 = 45.51, and -45.51 with an S marker.
						Float value = 0.0f;
						String DDD = regexMatcher.group(2);
						if (DDD == null) {
							// do nothing
						} else if (DDD.trim().isEmpty()) {
							// do nothing
						} else {
							degrees = Float.parseFloat(DDD);
							if (!Float.isNaN(degrees)) {
								value += degrees;
							}
						}
						
						String MM = regexMatcher.group(3);
						if (MM == null) {
							// do nothing
						} else if (MM.trim().isEmpty()) {
							// do nothing
						} else {
							minutes = Float.parseFloat(MM);
							if (!Float.isNaN(minutes)) {
								value += minutes/60.0f;
							}
						}
						
						String SS = regexMatcher.group(4);
						if (SS == null) {
							// do nothing
						} else if (SS.trim().isEmpty()) {
							// do nothing
						} else {
							seconds = Float.parseFloat(SS);
							if (!Float.isNaN(seconds)) {
								value += seconds/3600.0f;
							}
						}
						
						// A value marked N or S is latitude, one marked E or W longitude. An
						// unmarked first column is latitude, an unmarked second longitude.
						if (latOrLon != null ? latOrLon.equals("lat") : i==0)
							latitude = sign * value;
						else
							longitude = sign * value;
					}
				}
			}

			// Both coordinates must be set; if both cells are marked as latitude, the second
			// overwrites the first, longitude stays NaN and the entry is not matched.
			if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
				// set entry
				bie.setCandidate(candidate);
				// The key is the two floats joined by a comma in latitude-then-longitude order,
				// for example "45.51,-73.5".
				bie.setGeoKey(latitude+","+longitude);
				matchedScoreDocs.put(bie, sd);										
			}
		}
		// The scorer is built with a null index manager because no index was searched.
		TreeSet<LayerScorer> set = new TreeSet<LayerScorer>();
		set.add(new LayerScorer(candidate, null, data));
		return set;
	}

	/**
	 * Returns the layers to search. When match layers are configured, the
	 * skip layers setting is ignored.
	 *
	 * @param im the index manager providing the layers
	 * @return the layers to search
	 */
	private ArrayList<Layer> getLayersToSearch(IndexManager im) {
	    
        // The match-layer property is a comma-separated list of layer names; when it is set, the
        // skip-layer property is not read at all.
        String matchLayerName = properties.getProperty(PROP_MATCH_LAYER);
        String skipLayers = properties.getProperty(PROP_SKIP_LAYER);
    	
    	ArrayList<Layer> layers = null;
        if (matchLayerName != null) {
            // Each name is trimmed before lookup, and names the index manager does not know are
            // dropped, so the list can end up empty.
            String[] layerArray = matchLayerName.split(",");
            layers = new ArrayList<Layer>();
            for(String currentLayer : layerArray) 
            {
                Layer matchLayer = im.getLayer(currentLayer.trim());
                if (matchLayer != null) 
                {
                    layers.add(matchLayer);
                }
            }
        } 
        else 
        {
            // skipLayers may be null here when the property is unset.
            layers = im.getLayersFromIndexedMetadata(skipLayers);
        }
        
	    return layers;
	}

	
	/**
	 * Resolves configured name columns to indexes in the order given: numeric items are used as
	 * indexes directly, and other items take the first report column with the same name, ignoring
	 * case. Items that resolve to nothing are dropped, and if none resolve, the report's own
	 * guessed name columns are used instead. For columns [Id, Name, X, region], the setting
	 * "2,Region" gives [2, 3].
	 */
	private int[] getGeoNameColumnIndexes(BIReport data) {
		String geoNameColumns = properties.getProperty(PROP_GEONAME_COLUMNS);
    	int[] geoColsIdx = null;
		if (geoNameColumns != null) {
    		ArrayList<Integer> geoColsIdxArray = new ArrayList<Integer>();
    		String[] reportColumnNames = data.getColumnNames();
    		String[] cols = geoNameColumns.split(",");
    		for (String col : cols) {
    			if (MGUtil.isNumeric(col)) {
    				geoColsIdxArray.add(Integer.parseInt(col));
    			} else if (reportColumnNames != null) {
    				for (int i = 0; i < reportColumnNames.length; i++) {
						if (col.equalsIgnoreCase(reportColumnNames[i])) {
							geoColsIdxArray.add(i);
							break;
						}				        					
					}
    			}
    		}
    		if (geoColsIdxArray.size() > 0) {
    			geoColsIdx = new int[geoColsIdxArray.size()];
    			for (int i = 0; i < geoColsIdxArray.size(); i++) {
    				geoColsIdx[i] = geoColsIdxArray.get(i);
    			}
    		}
        }
        if (geoColsIdx == null) {
        	geoColsIdx = data.getPossibleGeoNameColumns();
        }
    	return geoColsIdx;
	}

	/**
	 * Returns -2 when a fixed country is configured for every entry, a column index when a country
	 * column is configured and found, and otherwise the report's guess, which may be -1 for none.
	 */
	private int getCountryIndex(BIReport data) {
        int countryColIdx = -1;
        if (properties.getProperty(PROP_MATCH_COUNTRY) != null) {
    		// -2 is a marker read by addFiltersToQuery, which then takes the country from the
    		// property instead of from a cell.
    		countryColIdx = -2;
        } else {
    		String countryColumn = properties.getProperty(PROP_COUNTRY_COLUMN);
	    	if (countryColumn!=null) {
	        	if (MGUtil.isNumeric(countryColumn)) {
	        		countryColIdx = Integer.parseInt(countryColumn);
	        	} else {
		    		String[] reportColumnNames = data.getColumnNames();
		    		boolean columnFound = false;
		    		for (int columnCount=0; columnCount<reportColumnNames.length && !columnFound; columnCount++) {
		    			String currentColumn = reportColumnNames[columnCount];
		    			if (currentColumn.equalsIgnoreCase(countryColumn)) {
		    				countryColIdx = columnCount;
		    				columnFound = true;
		    			}
		    		}
	        	}	        		
	    	}
        }
    	// A configured column name that matches no report column also lands here and falls back to
    	// the report's guess.
    	if (countryColIdx==-1)
    		countryColIdx = data.getPossibleCountryColumn();
    	return countryColIdx;
	}

	/**
	 * Resolves a single id column by number or by case-insensitive name, using the same fallback
	 * as getCountryIndex; -1 means no id column.
	 */
	private int getGeoNameIdIndex(BIReport data) {
        String geoNameIdColumn = properties.getProperty(PROP_GEONAMEID_COLUMN);
        int geoNameIndex = -1;
    	if (geoNameIdColumn!=null) {
        	if (MGUtil.isNumeric(geoNameIdColumn)) {
        		geoNameIndex = Integer.parseInt(geoNameIdColumn);
        	} else {
	    		String[] reportColumnNames = data.getColumnNames();
	    		boolean columnFound = false;
	    		for (int columnCount=0; columnCount<reportColumnNames.length && !columnFound; columnCount++) {
	    			String currentColumn = reportColumnNames[columnCount];
	    			if (currentColumn.equalsIgnoreCase(geoNameIdColumn)) {
	    				geoNameIndex = columnCount;
	    				columnFound = true;
	    			}
	    		}
        	}	        		
    	}
    	if (geoNameIndex==-1)
    		geoNameIndex = data.getPossibleGeoNameIdColumn();
    	return geoNameIndex;
	}
	
	/**
	 * Resolves the coordinate column pair, keeping the configured order; latLonMatch later reads
	 * an unmarked first column as latitude.
	 */
	private int[] getLonLatColumnIndexes(BIReport data) {
		String lonLatColumns = properties.getProperty(PROP_LONLAT_COLUMNS);
    	int[] lonLatIndexes = null;
		if (lonLatColumns != null) {
    		ArrayList<Integer> lonLatColsIdxArray = new ArrayList<Integer>();
    		String[] cols = lonLatColumns.split(",");
    		// A setting with anything other than exactly two items is ignored, and the report's
    		// own validated pair is used instead.
    		if (cols.length == 2) {	
    			String[] reportColumnNames = data.getColumnNames();
	    		for (String col : cols) {
	    			if (MGUtil.isNumeric(col)) {
	    				lonLatColsIdxArray.add(Integer.parseInt(col));
	    			} else if (reportColumnNames != null) {
	    				for (int i = 0; i < reportColumnNames.length; i++) {
							if (col.equalsIgnoreCase(reportColumnNames[i])) {
								lonLatColsIdxArray.add(i);
								break;
							}				        					
						}
	    			}
	    		}
    		}
    		// If only one of the two names resolves, a one-element array is still returned as
    		// non-null, which sends match() to latLonMatch.
    		if (lonLatColsIdxArray.size() > 0) {
    			lonLatIndexes = new int[lonLatColsIdxArray.size()];
    			for (int i = 0; i < lonLatColsIdxArray.size(); i++) {
    				lonLatIndexes[i] = lonLatColsIdxArray.get(i);
    			}
    		}
        }
        if (lonLatIndexes == null) {
        	lonLatIndexes = data.validateLonLatColumns();
        }
		return lonLatIndexes;
	}

	/**
	 * Builds a query for searching the Lucene index.
	 * 
	 *  @param entry 			The datapoint to search.
	 *  @param geoNameIndexes 	Indexes of the columns that hold a geoname/key of the
	 *  						data point.
	 *  @param countryIndex		Index of the country column, -2 for the configured
	 *  						country, -1 for none.
	 *  @param fuzzyFactor		Amount of fuzzy factor to apply to searches
	 *  @param searchField 		Field to search on.
	 *  @return Lucene Query object with the query to perform.
	 *  @throws ParseException 
	 */
	private Query buildQuery(BIEntry entry, int[] geoNameIndexes, 
			int countryIndex, int fuzzyFactor, String searchField) throws ParseException 
	{
    	QueryParser parser = new QueryParser(searchField, IndexManager.getAnalyzer());
    	BooleanQuery.Builder masterQuery = new BooleanQuery.Builder();
    	BooleanQuery.Builder mandatoryQuery = new BooleanQuery.Builder();
    	BooleanQuery.Builder optionalQuery = new BooleanQuery.Builder();
    	
    	// An entry whose name cells are all blank adds no name clauses, so only filter or country
    	// clauses, if any, remain.
    	for (int idx : geoNameIndexes) {    		
        	Query q = null;        			
    		String geoName = Objects.toString(entry.getValues().get(idx), "").trim();
        	if (!geoName.isEmpty()) 
        	{
	        	// Lowercase and treat underscores as word separators
            	geoName = geoName.toLowerCase();            	
            	// For example, "New_York" becomes "new york", and with fuzzyFactor 2 it becomes
            	// "new~2 york~2" after escaping.
            	geoName = geoName.replaceAll("_", " ");

	    		geoName = QueryParser.escape(geoName);
    			if (fuzzyFactor>0) {
    				String[] nameWords = geoName.split(" ");
    				StringBuilder fuzzySB = new StringBuilder();
    				String fuzzySep = "";
    				for (String word: nameWords) {
    					fuzzySB.append(fuzzySep).append(word).append("~").append(fuzzyFactor);
    					fuzzySep = " ";
    				}
    				geoName = fuzzySB.toString();
    			}        		        	
            	q = parser.parse(geoName);
            		
            	// The same parsed query is required in the mandatory builder and optional in the
            	// other, so documents matching every name column score through both branches while
            	// documents matching only some still match.
            	mandatoryQuery.add(q, BooleanClause.Occur.MUST);
            	optionalQuery.add(q, BooleanClause.Occur.SHOULD);
        	}
		}
        
		mandatoryQuery = addFiltersToQuery(mandatoryQuery, countryIndex, entry);
		optionalQuery = addFiltersToQuery(optionalQuery, countryIndex, entry);
		
		masterQuery.add(mandatoryQuery.build(), BooleanClause.Occur.SHOULD);
		masterQuery.add(optionalQuery.build(), BooleanClause.Occur.SHOULD);
		
    	// CustomScoreQuery by default multiplies the text score by the document's float "boost"
    	// field value.
    	FunctionQuery boostQuery = new FunctionQuery(new FloatFieldSource("boost"));  	
    	// we use the custom score query to boost score based on a field in the row
		return new CustomScoreQuery(masterQuery.build(), boostQuery);
	}

	/**
	 * Builds a query for searching the Lucene index, also searching the
	 * fields named by the column geotags.
	 * 
	 *  @param entry 			The datapoint to search.
	 *  @param geoNameIndexes 	Indexes of the columns that hold a geoname/key of the
	 *  						data point.
	 *  @param countryIndex		Index of the country column, -2 for the configured
	 *  						country, -1 for none.
	 *  @param searchField 		Field to search on.
	 *  @param geoTags			Geotags of the report columns.
	 *  @param currentRecord	Number of the current record, used to pick filter values.
	 *  @return Lucene Query object with the query to perform.
	 *  @throws ParseException 
	 */
	private Query buildGeoTagsQuery(BIEntry entry, int[] geoNameIndexes, 
			int countryIndex, String searchField, List<String> geoTags, int currentRecord) throws ParseException 
	{
    	QueryParser parser = new QueryParser(searchField, IndexManager.getAnalyzer());
    	BooleanQuery.Builder masterQuery = new BooleanQuery.Builder();
    	BooleanQuery.Builder mandatoryQuery = new BooleanQuery.Builder();
    	BooleanQuery.Builder optionalQuery = new BooleanQuery.Builder();
    	
    	for (int idx : geoNameIndexes) {    		
        	Query q1 = null, q2 = null;
        	String field = searchField;
        			
        	// Each column index is also used as an index into geoTags, so the list must have an
        	// entry for every name column.
        	if (!"Unknown".equals(geoTags.get(idx)))
        		field = geoTags.get(idx);
        	
    		String geoName = Objects.toString(entry.getValues().get(idx), "").trim();
        	if (!geoName.isEmpty()) 
        	{
	        	// Lowercase and treat underscores as word separators
            	geoName = geoName.toLowerCase();            	
            	geoName = geoName.replaceAll("_", " ");

	    		geoName = QueryParser.escape(geoName);
        		        	
            	q1 = parser.parse(geoName);
           		mandatoryQuery.add(q1, BooleanClause.Occur.MUST);
            	optionalQuery.add(q1, BooleanClause.Occur.SHOULD);
            	optionalQuery.build();
            	
            	// When the column has its own geotag field, the name must also match in that field
            	// for the mandatory branch, for example "paris" in both content and city.
            	if (!field.equals(searchField)) {
            		QueryParser parserGeoTags = new QueryParser(field, IndexManager.getAnalyzer()); 
            		q2= parserGeoTags.parse(geoName);
            		mandatoryQuery.add(q2, BooleanClause.Occur.MUST);
                	optionalQuery.add(q2, BooleanClause.Occur.SHOULD);
            	}
        	}
		}
        
		mandatoryQuery = addFiltersToQuery(mandatoryQuery, countryIndex, entry, currentRecord);
		optionalQuery = addFiltersToQuery(optionalQuery, countryIndex, entry, currentRecord);
		
		masterQuery.add(mandatoryQuery.build(), BooleanClause.Occur.SHOULD);
		masterQuery.add(optionalQuery.build(), BooleanClause.Occur.SHOULD);
		
    	FunctionQuery boostQuery = new FunctionQuery(new FloatFieldSource("boost"));  	
    	// we use the custom score query to boost score based on a field in the row
		return new CustomScoreQuery(masterQuery.build(), boostQuery);
	}
	
	/**
	 * Each filter becomes an OR over all of its values on the field named by its lowercased
	 * geotag. The filters and the country clause are then combined with bq twice: all required in
	 * one branch and all optional in the other, so filters raise the rank of matching documents
	 * without excluding the others.
	 */
	private BooleanQuery.Builder addFiltersToQuery(BooleanQuery.Builder bq, int countryIndex, BIEntry entry) throws ParseException {
		boolean countryFilterUsed = false;
    	ArrayList<BooleanQuery.Builder> filterQueries = new ArrayList<BooleanQuery.Builder>();

		// A country filter disables the country column or property, so country is never
		// constrained twice.
		if (this.filters!=null && this.filters.size()>0) {
    		for(ListFilter filter: this.filters) {
	    		BooleanQuery.Builder filterQuery = new BooleanQuery.Builder();
	    		if (filter.getGeoTag().name.equalsIgnoreCase("country")) {
	    			countryFilterUsed = true;
                }
	    		for (String value : filter.getValues())	    		
				{
		    		Query valueQuery = (new QueryParser(filter.getGeoTag().name.toLowerCase(), IndexManager.getAnalyzer())).parse(value);
		    		filterQuery.add(valueQuery, BooleanClause.Occur.SHOULD);
		    	}
	    		filterQueries.add(filterQuery);
    		}
    	}
		if (!countryFilterUsed && countryIndex!=-1) {
			String country = null;
			if (countryIndex==-2)
				country = properties.getProperty(PROP_MATCH_COUNTRY).trim().toLowerCase();
			else
				country = Objects.toString(entry.getValues().get(countryIndex), "").trim().toLowerCase();
			if (!country.isEmpty()) 
			{
		    	Query countryQuery = (new QueryParser("country", IndexManager.getAnalyzer())).parse(QueryParser.escape(country));
		    	BooleanQuery.Builder searchCountryOptionalQuery = new BooleanQuery.Builder();
		    	searchCountryOptionalQuery.add(countryQuery, BooleanClause.Occur.SHOULD);
		    	filterQueries.add(searchCountryOptionalQuery);
			}
		}
		// bq.build() is called twice because each branch needs its own built query; a builder can
		// be built repeatedly.
		if (filterQueries.size()>0) {
			BooleanQuery.Builder masterQuery = new BooleanQuery.Builder();
    		BooleanQuery.Builder mandatoryQuery = new BooleanQuery.Builder();
    		BooleanQuery.Builder optionalQuery = new BooleanQuery.Builder();
    		mandatoryQuery.add(bq.build(), BooleanClause.Occur.MUST);
    		optionalQuery.add(bq.build(), BooleanClause.Occur.SHOULD);
			for (BooleanQuery.Builder filterQuery : filterQueries) {
				mandatoryQuery.add(filterQuery.build(), BooleanClause.Occur.MUST);
				optionalQuery.add(filterQuery.build(), BooleanClause.Occur.SHOULD);
			}
			masterQuery.add(mandatoryQuery.build(), BooleanClause.Occur.SHOULD);
			masterQuery.add(optionalQuery.build(), BooleanClause.Occur.SHOULD);
			return masterQuery;
		}
		return bq;
	}
	
	/**
	 * Per-row variant: each filter contributes only its value at position currentRecord, and only
	 * if it has that many values; for values [FR, DE, IT] and record 1, it contributes "DE". The
	 * filter and country clauses are added to bq as optional SHOULD clauses beside its MUST
	 * clauses, so they only affect the score.
	 */
	private BooleanQuery.Builder addFiltersToQuery(BooleanQuery.Builder bq, int countryIndex, BIEntry entry, int currentRecord) throws ParseException {
		boolean countryFilterUsed = false;

		if (this.filters!=null && this.filters.size()>0) {
    		for(ListFilter filter: this.filters) {
    			if (currentRecord<filter.getValues().size()) {
		    		if (filter.getGeoTag().name.equalsIgnoreCase("country")) {
		    			countryFilterUsed = true;
	                }
	    			String value = filter.getValues().get(currentRecord);
		    		Query valueQuery = (new QueryParser(filter.getGeoTag().name.toLowerCase(), IndexManager.getAnalyzer())).parse(value);
		    		bq.add(valueQuery, BooleanClause.Occur.SHOULD);
    			}
    		}
    	}
		if (!countryFilterUsed && countryIndex!=-1) {
			String country = null;
			if (countryIndex==-2)
				country = properties.getProperty(PROP_MATCH_COUNTRY).trim().toLowerCase();
			else
				country = Objects.toString(entry.getValues().get(countryIndex), "").trim().toLowerCase();
			if (!country.isEmpty()) 
			{
		    	Query countryQuery = (new QueryParser("country", IndexManager.getAnalyzer())).parse(QueryParser.escape(country));
		    	bq.add(countryQuery, BooleanClause.Occur.SHOULD);
			}
		}
		return bq;
	}

	/**
	 * Builds an exact point query on searchField from the trimmed cell; for the cell "5128581",
	 * this matches documents whose gnid value is 5128581.
	 */
	private Query buildNumericQuery(BIEntry entry, int geonameIdIndex, String searchField) throws ParseException {
        Query q = null;        			
    	String geoNameId = Objects.toString(entry.getValues().get(geonameIdIndex), "").trim();
    	if (!geoNameId.isEmpty()) 
    	{
    		geoNameId = geoNameId.toLowerCase();
    		geoNameId = QueryParser.escape(geoNameId);
    		// A value that does not parse as a long throws NumberFormatException, which the
    		// caller treats like a ParseException: the entry is skipped. An empty value yields
    		// null and the entry is skipped as well.
    		q = LongPoint.newExactQuery(searchField, Long.parseLong(geoNameId));
    	}
    	
    	return q;
	}
}
