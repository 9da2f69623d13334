/*
 * Loads the matching configuration and repositories, then answers MATCH requests against them.
 * bootStrap must run first: it builds an MGConfig from the catalogs folder and has
 * RepositoryLoader set up the repositories, which are held statically and read again on every
 * later call. processRequest takes the request's parsed report, copies the request's options into
 * Properties for a named matcher, and picks the tenant's repository or the global one. It then
 * runs the match and wraps the layer scores and report in an MGResponse. Each failure is logged
 * and returns null instead of throwing.
 */
package oracle.maps.suggest;

import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.maps.suggest.bi.BIReport;
import oracle.maps.suggest.matcher.LayerScorer;
import oracle.maps.suggest.matcher.Matcher;
import oracle.maps.suggest.matcher.MatcherFactory;
import oracle.maps.suggest.repo.RepositoryLoader;
import oracle.maps.suggest.repo.TenantRepository;

public class Services {
    private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");
	public final  static String MVSUGGEST_CONFIG_FILE = "mvsuggest_config.json";

    /**
     * Stays null until bootStrap runs, and a new config replaces it on every bootStrap call.
     */
    private MGConfig mgConfig = null;
    public Services() {
    }

    /**
     * Delegates with rebuildIndexes set to true.
     */
    public void bootStrap(String catalogsFolder) {
        bootStrap(catalogsFolder, true);
    }
    
    public void bootStrap(String catalogsFolder, boolean rebuildIndexes) {
    	long t1=System.currentTimeMillis();
    	mgConfig = new MGConfig(catalogsFolder);    	
    	mgConfig.loadConfigFile(null);
        // Success is judged below by whether a global repository now exists, not by a return
        // value.
        RepositoryLoader.init(mgConfig);
        long t2=System.currentTimeMillis();
    	if (RepositoryLoader.getGlobalRepository()!=null){
    	   log.info("MVSuggest services initialized.");
    	   log.log(Level.FINE, "Time spent initializing the services: {0} ms.", (t2-t1));
    	} else {
    		log.severe("MVSuggest service cannot be initialized.");
    	}
    }        

    /**
     * Returns null when either the global repository or its default repository is missing, so
     * callers must check for null.
     */
    public String[] getIndexedLayers() {
        if (RepositoryLoader.getGlobalRepository()!=null){
           if (RepositoryLoader.getGlobalRepository().getDefaultRepository()!=null){
        	   return RepositoryLoader.getGlobalRepository().getDefaultRepository().getConfig().getLayerFileNames();
           } else {
        	   log.severe("Index not ready for Global maps!");
           }
        } else {
        	log.severe("Repository not loaded for Global maps!");
        }
        return null;
    }
    
      
    /**
     * Main request processing method
     * @param mgr the matching request
     * @return the matching response, or null if the request cannot be processed
     */
    public MGResponse processRequest(MGRequest mgr){
        // Requests with any other action return null before timing or parsing begins.
        if (mgr.getAction()!=Action.MATCH){
            return null;
        }

        long t1=System.currentTimeMillis();

        BIReport report = mgr.getFormattedData();
        // A null report means the request data could not be turned into a BIReport.
        if (report == null) {
            log.severe("Invalid/Malformed request.");
            return null;
        }
        
        // Only options the request actually sets are copied, because Properties.setProperty throws
        // on a null value. Unset options are left out as keys.
        Properties matchProps = new Properties();        
        if (mgr.getMatchLayer()!=null){
           matchProps.setProperty(Matcher.PROP_MATCH_LAYER, mgr.getMatchLayer());
        }
        if (mgr.getSkipLayer()!=null){
           matchProps.setProperty(Matcher.PROP_SKIP_LAYER, mgr.getSkipLayer());
        }
        if (mgr.getMatchCountry()!=null){
           matchProps.setProperty(Matcher.PROP_MATCH_COUNTRY, mgr.getMatchCountry());
        }
        if (mgr.getGeoNameColumns()!=null){
           matchProps.setProperty(Matcher.PROP_GEONAME_COLUMNS, mgr.getGeoNameColumns());
        }
        if (mgr.getGeoNameIdColumn()!=null){
           matchProps.setProperty(Matcher.PROP_GEONAMEID_COLUMN, mgr.getGeoNameIdColumn());
        }
        if (mgr.getCountryColumn()!=null){
            matchProps.setProperty(Matcher.PROP_COUNTRY_COLUMN, mgr.getCountryColumn());
        }
        if (mgr.getLonLatColumns()!=null){
            matchProps.setProperty(Matcher.PROP_LONLAT_COLUMNS, mgr.getLonLatColumns());
        }

        // The matcher is fetched by name on each request and gets this request's properties before
        // match is called.
        Matcher matcher = MatcherFactory.getMatcher("defaultMatcher");
        matcher.setMatchingProperties(matchProps);

        TenantRepository tenantRepo = null;
        // A tenant id selects that tenant's repository, and with no tenant id the global one is
        // used.
        if (mgr.getTenantId()!=null){
            tenantRepo = RepositoryLoader.getRepository(mgr.getTenantId());
        } else {
            tenantRepo = RepositoryLoader.getGlobalRepository();
        }
        if (tenantRepo==null){
            log.severe("Could not find a suitable repository for input request!");
            return null;
        }
        // The repository can exist while its default index is still unavailable, so its status is
        // logged.
        if (tenantRepo.getDefaultRepository() == null) {
            log.log(Level.SEVERE, "Index not ready for input request. Status: {0}", tenantRepo.getRepositoryStatus());
            return null;
        }

        TreeSet<LayerScorer> layerScores = matcher.match(report, tenantRepo.getDefaultRepository());
        LayerScorer.addMatchingInfo(layerScores);        

        MGResponse resp = new MGResponse();
        resp.setLayerScores(layerScores);
        resp.setReport(report);

        long t2=System.currentTimeMillis();
        // The time covers everything from parsing through building the response.
        log.log(Level.FINEST, "Time spent on the current matching request: {0} ms.", (t2-t1));

        return resp;
    }
}
