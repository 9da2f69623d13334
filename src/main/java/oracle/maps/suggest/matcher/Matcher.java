package oracle.maps.suggest.matcher;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeSet;

import oracle.maps.suggest.bi.BIReport;
import oracle.maps.suggest.filter.ListFilter;
import oracle.maps.suggest.repo.Repository;

/**
 * General interface for all Matchers.
 */
public interface Matcher {
    
    // properties
    
    // comma separated list of layers to be explicetely matched
    public static final String PROP_MATCH_LAYER            = "oracle.maps.suggest.matcher.PROP_MATCH_LAYER";
    
    // comma separated list of layers to be explicetely skipped
    public static final String PROP_SKIP_LAYER             = "oracle.maps.suggest.matcher.PROP_SKIP_LAYER";
    
    // code of the country to be matched
    public static final String PROP_MATCH_COUNTRY          = "oracle.maps.suggest.matcher.PROP_MATCH_COUNTRY";
    
    
    /**
     * Keys carry the full package prefix, so they can share one Properties object with unrelated
     * settings without clashing.
     */
    public static final String PROP_GEONAME_COLUMNS        = "oracle.maps.suggest.matcher.PROP_GEONAME_COLUMNS";
    public static final String PROP_GEONAMEID_COLUMN       = "oracle.maps.suggest.matcher.PROP_GEONAMEID_COLUMN";
    public static final String PROP_COUNTRY_COLUMN         = "oracle.maps.suggest.matcher.PROP_COUNTRY_COLUMN";
    public static final String PROP_LONLAT_COLUMNS         = "oracle.maps.suggest.matcher.PROP_LONLAT_COLUMNS";
        
    /**
     * Match this report with an optionally provided set of layers and return the
     * layers ordered by their match score.
     * 
     * @param report
     * @param repository
     * @return
     */
    public TreeSet<LayerScorer> match(BIReport report, Repository repository);

    public void setMatchingProperties(Properties properties);

    public void setFilters( ArrayList<ListFilter> filters);

}
