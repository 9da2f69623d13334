/*
 * Serves one tenant's map-suggestion HTTP requests and keeps that tenant's search index current.
 * processRequest reads the JSONP callback and the If-Modified-Since header, then dispatches on the
 * action to handlers that answer pings and lists, stream layer files or configs, and build match
 * or suggestion JSON. For tenants other than the base maps, these handlers also consult or fall
 * back to the global base-maps repository. Rebuilds run as IndexSyncManager tasks handed to
 * RepositoryLoader, which build a new Repository and swap it in under this object's lock while
 * request threads keep reading defaultRepository. Match results are hashed into keys for a bounded
 * report cache that later filtered layer requests read.
 */
package oracle.maps.suggest.repo;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.maps.suggest.Action;
import oracle.maps.suggest.MGRequest;
import oracle.maps.suggest.bi.BIEntry;
import oracle.maps.suggest.bi.BIReport;
import oracle.maps.suggest.cache.CachedMatchResponse;
import oracle.maps.suggest.matcher.LayerScorer;
import oracle.maps.suggest.matcher.Matcher;
import oracle.maps.suggest.matcher.MatcherFactory;
import oracle.maps.suggest.ontology.GeoOntologyBuilder;
import oracle.maps.suggest.suggester.SuggestEntry;
import oracle.maps.suggest.suggester.Suggester;
import oracle.maps.suggest.util.LayerValidator;
import oracle.maps.suggest.util.MGUtil;

import org.apache.lucene.queryparser.classic.ParseException;

/**
 * One instance per tenant; request threads and indexing threads share its fields, with status and
 * repository changes made in synchronized methods.
 */
public class TenantRepository {

  /**
   * Lifecycle states reported by ping; each carries the readable text that getRepositoryStatus
   * returns instead of the constant name.
   */
  public enum RepositoryStatus {

    INIT("STARTING UP"), 
    INDEXING("INDEXING"), 
    BACKGROUND_INDEXING("INDEXING IN BACKGROUND"), 
    READY("READY"), 
    EMPTY("EMPTY REPOSITORY"),
    NULL_REPOSITORY("NOT READY"),
    FAILED("INDEXING FAILED"),
    CANCELLED("INDEXING CANCELLED");
    private final String status;

    RepositoryStatus(String status) {
      this.status = status;
    }

    public String getText() {
      return status;
    }
  }
  
  /**
   * Index currently answering requests; null until the first indexing run finalizes.
   * swapIndexRepository replaces it under this object's lock, while handlers read it without
   * locking, so two reads in one request may see different repositories.
   */
  private Repository defaultRepository;
  private final String tenantId;
  private final String repositoryPath;
  /**
   * Starts at INIT; the constructor sets EMPTY when no initial folder is given, and
   * setNewIndexFolder, swapIndexRepository and setRepositoryStatus move it afterwards.
   */
  private RepositoryStatus repositoryStatus = RepositoryStatus.INIT;
  /**
   * Most recently submitted indexing task; a newer setNewIndexFolder call cancels it, and
   * swapIndexRepository reads its state to choose the new repository status.
   */
  private IndexSyncManager lastIndexingManager;
  /**
   * True only after setRepositoryAsBaseMaps; when false, list, layer, config, match and suggest
   * requests also merge with or fall back to the global repository.
   */
  private boolean baseMapsRepository  = false;
  /**
   * SHA-1 digest that turns match results into filter cache keys; stays null if the algorithm is
   * unavailable.
   */
  private MessageDigest md = null;
  /**
   * A default LinkedHashMap keeps insertion order, so this is a FIFO bounded at 100 entries. The
   * 101st put drops the oldest inserted report, even if it was read a moment ago. doGetLayer
   * passes the map to MGUtil.filterLayer for filter requests. It is synchronized, since match and
   * filter requests of the tenant run on their own threads.
   */
  private Map<String, BIReport> filterCache = Collections.synchronizedMap(new LinkedHashMap<String, BIReport>() {

          private static final int MAX_ENTRIES = 100;

          @Override
          protected boolean removeEldestEntry(Map.Entry eldest) {
              return size() > MAX_ENTRIES;
          }
     });
  /**
   * ISO-8601 pattern with an offset; since the zone is GMT, the XXX part prints a zero offset as
   * Z.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
  private static final Logger log;

  static {
    // The formatter is static and shared by all tenants, so its zone is set once here for every
    // instance.
    DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    log = Logger.getLogger("oracle.mapviewer.suggest");
  }

  /**
   * With an initial folder, indexing is scheduled at once through setNewIndexFolder using the
   * loader's init wait time; otherwise the tenant starts as EMPTY. The digest is created after
   * that call, so it is still null while the first task is being submitted.
   */
  public TenantRepository(final String tenantId, final String repositoryPath,
                          final String initialIndexFolder) {
    this.tenantId = tenantId;
    this.repositoryPath = repositoryPath;

    if (initialIndexFolder != null) {
      log.log(Level.INFO, "Setting TenantRepository {0} to load index ASAP (folder {1} in {2}).",
              new Object[]{tenantId, initialIndexFolder, repositoryPath});
      setNewIndexFolder(initialIndexFolder, RepositoryLoader.getInitWaitTime());
    } else {
      repositoryStatus = RepositoryStatus.EMPTY;
    }
    try {
            this.md = MessageDigest.getInstance("SHA1");
    } catch(NoSuchAlgorithmException ex) {
            log.log(Level.SEVERE, ex.toString(), ex);
    }
  }
  
  /**
   * May be null before the first index is installed, and may change between calls while an
   * indexing run swaps repositories.
   */
  public Repository getDefaultRepository() {
    return defaultRepository;
  }

  
  /**
   * Processes a suggest service request.
   *
   * @param request
   * @param response
   * @param mgr
   * @throws javax.servlet.ServletException
   * @throws java.io.IOException
   */
  public void processRequest(HttpServletRequest request, HttpServletResponse response,
                             MGRequest mgr) throws ServletException, IOException, ParseException {
    // Sanitized callback name; when it is set, each handler wraps its body as callback( ... ) to
    // form a JSONP response.
    String callback = MGUtil.cleanCallbackName(request.getParameter("callback"));
    MGUtil.setResponseContentType(response, callback);
    String ifModifiedSinceHeader = request.getHeader("If-Modified-Since");
    if (ifModifiedSinceHeader != null) { // ex: Fri, 05 Dec 2014 20:19:51 GMT
      // Stored as epoch milliseconds; the layer and config handlers treat a value above 0 as a
      // conditional request and answer 304 when the file is not newer.
      mgr.setIfModifiedSinceHeader(MGUtil.parseDateHeader(ifModifiedSinceHeader));
    }
    Action action = mgr.getAction();
    switch (action) {
      case PING:
        doPing(response, callback);
        break;
      case LIST:
        doList(response, callback);
        break;
      case GETLAYER:
        doGetLayer(response, mgr, callback);
        break;
      case GETLAYERCONFIG:
        doGetLayerConfig(response, mgr, callback);
        break;
      case SUGGEST:
        doSuggest(response, mgr, callback);
        break;
      case GETONTOLOGY:
        doGetOntology(response, callback);
        break;
      case UNKNOWN:
        MGUtil.errorResponse(response, HttpServletResponse.SC_BAD_REQUEST,
                             "Invalid action specified.", callback);
        break;
      // Any action not listed above, not only an explicit match action, is handled as a match
      // request.
      default:
        doMatch(response, mgr, callback);
        break;
      }
  }

  private void doPing(HttpServletResponse response, String callback) {
      sendPingResponse(response, callback, tenantId, getRepositoryStatus(), getRepositoryIndexedTime());
  }

  /**
   * Static so a ping can be answered without a tenant instance; writes name, service version,
   * status and last indexed time as pretty-printed JSON. The writer is closed by
   * try-with-resources, so the closing ');' has to be printed inside the block.
   */
  public static void sendPingResponse(HttpServletResponse response, String callback, String tenantId, String status, String indexTime)
  {
    try ( PrintWriter out = response.getWriter() ) {
        if (callback != null)
            out.print(callback + "(");
        JsonGenerator json = new JsonFactory().createGenerator(out);
        json.useDefaultPrettyPrinter();
        json.writeStartObject();
        json.writeFieldName("repository_name"); json.writeString(tenantId);
        json.writeFieldName("mvsuggest_version"); json.writeString(RepositoryLoader.getServiceVersion());
        json.writeFieldName("status"); json.writeString(status);
        json.writeFieldName("last_indexed"); json.writeString(indexTime);
        json.writeEndObject();
        // Pushes the generator's buffered JSON into the writer before the trailing ');' is
        // printed, keeping the body and the wrapper in order.
        json.flush();
        if (callback != null)
            out.print(");");
    } catch ( IOException ex ) {
      log.log(Level.INFO, ex.toString(), ex);
      MGUtil.errorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage(), callback);
    }  
  }
  /**
   * Processes a list action. Output is in JSON.
   * 
   * @param response
   * @param callback
   */
  private void doList(HttpServletResponse response, String callback) {
    // Builds the JSON by hand: names from the tenant's layer files come first, then, for ordinary
    // tenants, the base maps' layers, so a name present in both appears twice.
    StringBuilder res = new StringBuilder();
    String sep = "";
    res.append("{\"repository\":\"").append(tenantId).append("\",\n\"layers\":[");
    if (defaultRepository != null) {
      String[] layers = defaultRepository.getConfig().getLayerFileNames();
      for (String layer : layers) {
        // Cuts at the first dot, e.g. 'roads.json.gz' gives 'roads'.
        String layerName = layer.substring(0, layer.indexOf("."));
        res.append(sep).append("\"").append(layerName).append("\"");
        // sep starts empty, so only entries after the first get a leading comma; it carries across
        // both loops so the merged array stays valid.
        sep = ",";
      }
    }
    if (!baseMapsRepository) {
      TenantRepository baseMaps = RepositoryLoader.getGlobalRepository();
      // The base maps have no repository until their first indexing run ends.
      if (baseMaps != null && baseMaps.getDefaultRepository() != null) {
        String[] layers = baseMaps.getDefaultRepository().getConfig().getLayerFileNames();
        for (String layer : layers) {
          String layerName = layer.substring(0, layer.indexOf("."));
          res.append(sep).append("\"").append(layerName).append("\"");
          sep = ",";
        }
      }
    }
    res.append("]}");
    PrintWriter out = null;
    try {
      out = response.getWriter();
      // Unlike sendPingResponse, an empty callback string is treated here the same as no callback.
      if (callback != null && callback.length() > 0)
        out.print(callback + "(");
      out.print(res);
      if (callback != null && callback.length() > 0)
        out.print(");");
    } catch (IOException ex) {
      log.log(Level.SEVERE, ex.toString(), ex);
      MGUtil.errorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           ex.getMessage(), callback);
    } finally {
      if (out != null)
        out.close();
    }
  }

  /**
   * Processes a GetLayer request. Output is in JSON.
   * 
   * @param response
   * @param mgr
   * @param callback
   * @throws ServletException 
   * @throws IOException 
   */
  private void doGetLayer(HttpServletResponse response, MGRequest mgr, String callback)
          throws ServletException, IOException
  {
    // A null layer means the request named no usable layer; the request's own error text is
    // returned with 404.
    Layer layer = mgr.getLayer();
    OutputStream out = null;
    InputStream fis = null;
    if (layer == null) {
      MGUtil.errorResponse(response, HttpServletResponse.SC_NOT_FOUND, mgr.getError(), callback);
    } else {
      // The tenant's own repository is searched first; for ordinary tenants a miss tries the base
      // maps before answering 404.
      String file = MGUtil.getFileNameFromRepository(defaultRepository, layer.getDisplayName());
      if (file == null) {
        if (!baseMapsRepository) {
          TenantRepository baseMaps = RepositoryLoader.getGlobalRepository();
          file = MGUtil.getFileNameFromRepository(baseMaps.getDefaultRepository(), layer.getDisplayName());
        }
        if (file == null) {
          log.log(Level.FINE, "Layer not found: {0}", layer.getDisplayName());
          MGUtil.errorResponse(response, HttpServletResponse.SC_NOT_FOUND,
                               "Layer not found.", callback);
          return;
        }
      }
      // Worked case: a header time of 1000 and a file time of 900 gives 304; a file time of 1100
      // streams the file. A header value of 0 skips the check.
      long lastModified = MGUtil.getFileLastModified(file);
      if (mgr.getIfModifiedSinceHeader() > 0) {
        if (mgr.getIfModifiedSinceHeader() >= lastModified) {
          MGUtil.errorResponse(response, HttpServletResponse.SC_NOT_MODIFIED, null, null);
          log.log(Level.INFO, "Returning status 304 for Non-modified layer {0}", layer.getDisplayName());
          return;
        }
      }
      // A non-positive time is treated as unknown, so no Last-Modified header is sent.
      if (lastModified > 0)
        response.setDateHeader("Last-Modified", lastModified);
      log.log(Level.FINEST, "streaming file {0}", file);
      int count = 0;
      byte line[] = new byte[16384]; // read the file in 16 KB chunks
      try {
        File f = new File(file);
        fis = new FileInputStream(f);
        // Stored layers may be gzip files; they are decompressed on read so the body starts as
        // plain JSON before any response compression.
        if (file.endsWith(".gz") || file.endsWith(".gzip")) {
          fis = new GZIPInputStream(fis);
        }
        // The header is set before any bytes are written, since headers cannot change once the
        // response is committed; every byte written afterwards, callback wrapper included, goes
        // through the gzip stream.
        if (mgr.isGzipAccepted())
          response.setHeader("Content-Encoding", "gzip");
        out = response.getOutputStream();
        if (mgr.isGzipAccepted())
          out = new GZIPOutputStream(out);
        if (callback != null) {
          String callbackFunction = callback + "(";
          out.write(callbackFunction.getBytes(), 0, callbackFunction.length());
        }
        // Filter requests go to MGUtil.filterLayer together with the report cache that
        // generateFormatedMatchResult fills; all others copy the file unchanged in 16 KB chunks.
        if (mgr.isFilter()) {
          MGUtil.filterLayer(mgr, fis, out, filterCache);
        } else {
          while ((count = fis.read(line, 0, line.length)) > 0) {
            out.write(line, 0, count);
          }
          out.flush();
        }
        // The closing parenthesis goes through the same, possibly compressed, stream as the body.
        if (callback != null) {
          out.write(")".getBytes(), 0, 1);
        }
      } catch (IOException ex) {
        log.log(Level.INFO, ex.toString(), ex);
        // Once the output stream exists, headers may already be sent, so the error is written into
        // the body instead of through errorResponse.
        if (out != null) {
          String err = MGUtil.formatErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                                  ex.getMessage());
          out.write(err.getBytes("UTF-8"));
        } else
          MGUtil.errorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                               "Exception streaming the specified map layer.", callback);
      } finally {
        // Closing the output also writes the gzip trailer when compression is on; each close has
        // its own try so a failure in one still lets the other stream close.
        try {
          if (out != null)
            out.close();
        } catch (Exception ex) {
          log.log(Level.INFO, ex.toString(), ex);
        }
        try {
          if (fis != null)
            fis.close();
        } catch (Exception ex) {
          log.log(Level.INFO, ex.toString(), ex);
        }
        fis = null;
      }
    }
  }

  /**
   * Processes a GetLayerConfig request. Output is in JSON.
   *
   * @param response
   * @param mgr
   * @param callback
   * @throws ServletException
   * @throws IOException
   */
  private void doGetLayerConfig(HttpServletResponse response, MGRequest mgr, String callback)
          throws ServletException, IOException
  {
    OutputStream out = null;
    InputStream cis = null;
    Layer layer = mgr.getLayer();
    if (layer == null) {
      MGUtil.errorResponse(response, HttpServletResponse.SC_NOT_FOUND, mgr.getError(), callback);
      return;
    }
    // Drops the last '.json', so 'roads.json' and 'roads' both look up 'roads.config.json'; idx >
    // 0 leaves a name that starts with '.json' unchanged.
    String displayName = layer.getDisplayName();
    int idx = displayName.lastIndexOf(".json");
    if (idx > 0)
      displayName = displayName.substring(0, idx);
    // An empty path never exists, so a tenant without a repository always falls back to the base
    // maps config.
    String configFileName = "";
    if (defaultRepository != null) {
      configFileName =  defaultRepository.getConfig().getConfigRootFolder() + File.separator +
                          displayName + ".config.json";
    }
    // This fallback also applies to the base-maps tenant itself and to any tenant whose own config
    // file is missing.
    if (!new File(configFileName).exists()) {
      TenantRepository baseMaps = RepositoryLoader.getGlobalRepository();
      if (baseMaps != null && baseMaps.getDefaultRepository() != null) {
        configFileName =  baseMaps.getDefaultRepository().getConfig().getConfigRootFolder() + File.separator +
                         displayName + ".config.json";
      }
    }
    long lastModified = MGUtil.getFileLastModified(configFileName);
    // Unlike doGetLayer, the 304 check here also needs a known file time.
    if (mgr.getIfModifiedSinceHeader() > 0 && lastModified > 0) {
      if (mgr.getIfModifiedSinceHeader() >= lastModified) {
        MGUtil.errorResponse(response, HttpServletResponse.SC_NOT_MODIFIED, null, null);
        log.log(Level.INFO, "Returning status 304 for Non-modified config layer {0}",
                layer.getDisplayName());
        return;
      }
    }
    if (lastModified > 0)
      response.setDateHeader("Last-Modified", lastModified);
    try {
      // A null stream is answered with 404; a readable file is read whole into memory, unlike
      // layer files, which are streamed.
      cis = MGUtil.openFile(configFileName);
      if (cis != null) {
        out = response.getOutputStream();
        if (mgr.isGzipAccepted()) {
          response.setHeader("Content-Encoding", "gzip");
          out = new GZIPOutputStream(out);
        }
        if (callback != null) {
          String callbackFunction = callback + "(";
          out.write(callbackFunction.getBytes(), 0, callbackFunction.length());
        }
        byte[] configData = MGUtil.readAllBytes(cis);
        out.write(configData);
        if (callback != null) {
          out.write(")".getBytes(), 0, 1);
        }
      } else {
        MGUtil.errorResponse(response, HttpServletResponse.SC_NOT_FOUND, "Layer config not found.", callback);
        return;
      }        
    } catch (IOException ex) {
      log.log(Level.INFO, ex.toString(), ex);
      MGUtil.errorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           ex.getMessage(), callback);
    } finally {
      if (out != null)
        out.close();
      if (cis != null)
        cis.close();
    }
  }

  /**
   * Processes a PointSet match request. Output is in JSON.
   * 
   * @param response
   * @param mgr
   * @param callback
   */
  private void doMatch(HttpServletResponse response, MGRequest mgr, String callback) {
    // Match responses are cached by match id in RepositoryLoader; a hit returns the stored JSON
    // without running the matcher or touching the filter cache.
    String matchId = mgr.getMatchId();
    CachedMatchResponse cachedResponse = RepositoryLoader.getMatchResponse(matchId);
    log.log(Level.FINEST, "Match id={0}", matchId);
    PrintWriter out = null;
    try {
      String matchResponse;
      if (cachedResponse != null) {
        // return cached match; save CPU cycles
        log.fine("Match response found in cache. Using that information.");
        matchResponse = cachedResponse.getMatchResponse();
      } else {
        BIReport report = mgr.getFormattedData();
        // A null report is answered with 400 before any matching work starts.
        if (report == null) {
          MGUtil.errorResponse(response, HttpServletResponse.SC_BAD_REQUEST,
                               "Invalid/Malformed request.", MGUtil.cleanCallbackName(callback));
          return;        
        }
        // Set the Matching properties for this request
        Properties matchProps = new Properties();
        // Only the options the request supplies are set, so the matcher keeps its own defaults for
        // the rest.
        if (mgr.getMatchLayer() != null)
            matchProps.setProperty(Matcher.PROP_MATCH_LAYER, mgr.getMatchLayer());
        if (mgr.getSkipLayer() != null)
            matchProps.setProperty(Matcher.PROP_SKIP_LAYER, mgr.getSkipLayer());
        if (mgr.getMatchCountry() != null)
            matchProps.setProperty(Matcher.PROP_MATCH_COUNTRY, mgr.getMatchCountry());
        if (mgr.getGeoNameColumns() != null)
            matchProps.setProperty(Matcher.PROP_GEONAME_COLUMNS, mgr.getGeoNameColumns());
        if (mgr.getGeoNameIdColumn() != null)
            matchProps.setProperty(Matcher.PROP_GEONAMEID_COLUMN, mgr.getGeoNameIdColumn());
        if (mgr.getCountryColumn() != null)
            matchProps.setProperty(Matcher.PROP_COUNTRY_COLUMN, mgr.getCountryColumn());
        if (mgr.getLonLatColumns() != null)
            matchProps.setProperty(Matcher.PROP_LONLAT_COLUMNS, mgr.getLonLatColumns());

        // The matcher is obtained by name, then given this request's properties and filter columns
        // before any match call.
        Matcher matcher = MatcherFactory.getMatcher("defaultMatcher");
        matcher.setMatchingProperties(matchProps);
        matcher.setFilters(mgr.getFilterColumns());      
        TreeSet<LayerScorer> layerScores = null;
        // printRepository is the repository whose layer metadata labels the result: the tenant's
        // own, or the base maps when the tenant has none.
        Repository printRepository = defaultRepository;
        if (baseMapsRepository) {
          if (defaultRepository == null) {
            MGUtil.errorResponse(response, HttpServletResponse.SC_NOT_FOUND, "No index found for request received!", callback);
            return;
          }
          layerScores = matcher.match(report, defaultRepository);
        } else {
          // For ordinary tenants, scores from the tenant index and from the base maps are merged
          // into one sorted set; the tenant index is skipped when it is absent.
          layerScores = new TreeSet<>();
          TenantRepository baseMaps = RepositoryLoader.getGlobalRepository();
          if (defaultRepository != null) 
              layerScores.addAll(matcher.match(report, defaultRepository));
          else
              printRepository = baseMaps.getDefaultRepository();
          if (baseMaps.getDefaultRepository() != null) 
              layerScores.addAll(matcher.match(report, baseMaps.getDefaultRepository()));
        }
        LayerScorer.addMatchingInfo(layerScores);
        matchResponse = generateFormatedMatchResult(report, layerScores, mgr, mgr.getIncludeMBR(), printRepository);
        // Stored under the request's match id so a repeated match with that id is served from the
        // cache above.
        RepositoryLoader.addMatchResponse(mgr.getMatchId(), matchResponse);
      }
      out = response.getWriter();
      if (callback != null && callback.length() > 0)
        out.print(callback + "(");
      out.print(matchResponse);
      if (callback != null && callback.length() > 0)
        out.print(");");
    } catch (IOException ex) {
      log.log(Level.INFO, ex.toString(), ex);
      MGUtil.errorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           ex.getMessage(), callback);
    } finally {
      if (out != null)
        out.close();
    }
  }
  
  /**
   * Processes a suggest request. Output is in JSON.
   * 
   * @param response
   * @param mgr
   * @param callback
   * @throws ParseException
   * @throws IOException
   */
  private void doSuggest(HttpServletResponse response, MGRequest mgr, String callback)
          throws ParseException, IOException {
    Suggester suggester = null;
    // Missing or whitespace-only data is rejected before any index is touched.
    if ((mgr.getData() == null) || (mgr.getData().trim().isEmpty())) {
      MGUtil.errorResponse(response, HttpServletResponse.SC_BAD_REQUEST,
                           "Mandatory 'data' param cannot be empty.", callback);
      return;
    }
    if (baseMapsRepository) {
      if (defaultRepository == null) {
        MGUtil.errorResponse(response, HttpServletResponse.SC_NOT_FOUND, "No index found for request received!", callback);
        return;
      }
      suggester = new Suggester(defaultRepository);
    } else {
      TenantRepository baseMaps = RepositoryLoader.getGlobalRepository();
      // The tenant's index joins the base maps only when it has an auto-complete reader; otherwise
      // only the base maps are searched.
      if (defaultRepository != null && defaultRepository.getIndexManager().getAutoCompleteIndexReader() != null)
        suggester = new Suggester(defaultRepository, baseMaps.getDefaultRepository());
      else
        suggester = new Suggester(baseMaps.getDefaultRepository());
    }
    // Suggestions are computed before the writer is opened, so a ParseException from the query
    // reaches the caller instead of becoming a 500 here.
    List<SuggestEntry> suggestions = suggester.getSuggestions(mgr.getData(), mgr.getResultsNumber(), mgr.getMatchLayer());
    PrintWriter out = null;
    try {
      out = response.getWriter();
      if (callback != null && callback.length() > 0)
        out.print(callback + "(");
      printFormatedSuggestions(suggestions, mgr, out);
      if (callback != null && callback.length() > 0)
        out.print(");");
    } catch (IOException ex) {
      log.log(Level.INFO, ex.toString(), ex);
      MGUtil.errorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage(), callback);
    } finally {
      if (out != null)
        out.close();
    }
  }

  /**
   * Serves the shared simple ontology as JSON; the result does not depend on this tenant's index.
   */
  private void doGetOntology(HttpServletResponse response, String callback)
          throws ServletException, IOException {    
    String res = GeoOntologyBuilder.getSimpleOntology().toJsonString();
    PrintWriter out = null;
    try {
      out = response.getWriter();
      if (callback != null && callback.length() > 0)
        out.print(callback + "(");
      out.print(res);
      if (callback != null && callback.length() > 0)
        out.print(");");
    } catch (IOException ex) {
      log.log(Level.SEVERE, ex.toString(), ex);
      MGUtil.errorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           ex.getMessage(), callback);
    } finally {
      if (out != null)
        out.close();
    }
  }

  /**
   * Writes the given suggestions as JSON to the output.
   * 
   * @param suggestions
   * @param mgr
   * @param output
   */
  private void printFormatedSuggestions(final List<SuggestEntry> suggestions, final MGRequest mgr,
                                        final PrintWriter output) throws IOException {
    // Echoes the query as value, then writes one object per suggestion in list order. The
    // generator is flushed but not closed, so the caller can still append the callback suffix and
    // close the writer.
    JsonGenerator json = new JsonFactory().createGenerator(output);
    json.useDefaultPrettyPrinter();
    json.writeStartObject();
    json.writeFieldName("value"); json.writeString(mgr.getData());
    json.writeFieldName("results");
    json.writeStartArray();
    for(SuggestEntry currentSuggestion : suggestions) {
      json.writeStartObject();
      json.writeFieldName("geokey"); json.writeString(currentSuggestion.getGeokey());
      json.writeFieldName("name"); json.writeString(currentSuggestion.getName());
      json.writeFieldName("country"); json.writeString(currentSuggestion.getCountry());
      json.writeFieldName("layer"); json.writeString(currentSuggestion.getLayer());
      json.writeEndObject();
    }
    json.writeEndArray();
    json.writeEndObject();
    json.flush();
  }
  
  /**
   * Builds the match JSON in memory: one row per report entry with values, geokey, optional
   * bounding box and assigned layer; match info for scored layers that some row uses; column
   * descriptions; a filter key; and the config templates of matched layers. The report is also
   * stored in filterCache under that key.
   */
  @SuppressWarnings("empty-statement")
  private String generateFormatedMatchResult(BIReport report, final TreeSet<LayerScorer> layerScores, 
                                             final MGRequest mgr, final boolean includeMBR,
                                             final Repository printRepository) throws IOException {
    StringWriter sw = new StringWriter();
    JsonGenerator json = new JsonFactory().createGenerator(sw);
    json.useDefaultPrettyPrinter();
    json.writeStartObject();
    // Collects each row's geokey and layer name, e.g. rows (k1, roads) and (k2, no layer) give
    // 'k1,roadsk2,null'; hashing it makes identical match results share one cache entry.
    StringBuilder digestable = new StringBuilder();
    // Display names of layers assigned to at least one row, including the placeholder 'null'; both
    // score loops below skip layers not in this set.
    TreeSet<String> matchedLayers = new TreeSet<>();
    
    json.writeFieldName("rows");
    json.writeStartArray();
    for(BIEntry e: report.getData()) {
      json.writeStartObject();
      json.writeFieldName("values");
      json.writeStartArray();
      for(String col: e.getValues())
        json.writeString(col);
      json.writeEndArray();
      json.writeFieldName("geokey"); json.writeString(e.getGeoKey());
      digestable.append(e.getGeoKey()).append(",");
      if (includeMBR) {
        json.writeFieldName("mbr"); json.writeStartArray();
        if (e.getMBR() != null) {
            // The bounding box is a comma-separated list of numbers written as a numeric array; a
            // null box gives an empty array.
            String[] coordinates = e.getMBR().split(",");
            for (String ordinate : coordinates) {
                json.writeNumber(Double.parseDouble(ordinate));
            }
        }
        json.writeEndArray();
        // A missing SRID is written as the string 'null', not as a JSON null.
        json.writeFieldName("mbr_srid"); json.writeString(e.getSRID() != null ? e.getSRID() : "null");
      }
      String candidateName = "null";
      if (e.getCandidate() != null)
        candidateName = e.getCandidate().getDisplayName();
      // Rows without a candidate layer get the string 'null', which also goes into matchedLayers
      // and the digest.
      json.writeFieldName("layer"); json.writeString(candidateName);
      matchedLayers.add(candidateName);
      digestable.append(candidateName);
      json.writeEndObject();
    }
    json.writeEndArray();
    json.writeFieldName("matchinfo");
    json.writeStartObject();
    json.writeFieldName("layers");
    json.writeStartArray();
    // Walks the scores in reverse of the set's order, which LayerScorer's ordering defines.
    Iterator<LayerScorer> scoreIterator = layerScores.descendingIterator();
    while (scoreIterator.hasNext()) {
      LayerScorer ls = scoreIterator.next();
      String displayName = ls.getLayer().getDisplayName();
      // The 'null' placeholder is skipped here along with layers that no row was assigned to.
      if (displayName == null || displayName.equals("null") || !matchedLayers.contains(displayName))
        continue;
      json.writeStartObject();
      json.writeFieldName("name"); json.writeString(displayName);
      // Metadata comes from the print repository first and, failing that, from the index manager
      // that scored the layer, which covers base-map layers when the tenant's repository is
      // printed. Without metadata, gtype and size are left out.
      LayerMetadata lMeta = MGUtil.getLayerMetadata(displayName, printRepository);
      if (lMeta == null) {
          IndexManager idxManager = ls.getIndexManager();
          if (idxManager != null)
              lMeta = idxManager.getLayerMetadata(ls.getLayer());
      }
      if (lMeta != null) {
          json.writeFieldName("gtype"); json.writeString(lMeta.getJsonGeomType());
          json.writeFieldName("size"); json.writeNumber(lMeta.getNumFeatures());
      }
      json.writeFieldName("matches"); json.writeNumber(ls.getNumMatches());
      json.writeFieldName("match_percent"); json.writeNumber(ls.getMatchPercentage());
      json.writeFieldName("score"); json.writeNumber(ls.getScore());
      json.writeEndObject();
    }
    json.writeEndArray();
    json.writeFieldName("columns");
    json.writeStartArray();
    // Zero-based positions the report flags as possible geo-name columns; a column is written as
    // is_geo when its index appears here.
    int[] geoCols = report.getPossibleGeoNameColumns();
    List<String> geoTags = report.getGeoTags();
    int cnt = 0;
    for(String colName: report.getColumnNames()) {
      json.writeStartObject();
      json.writeFieldName("name"); json.writeString(colName);
      // Tags line up with columns by position; columns past the end of the tag list get no
      // taggedTo field.
      if (geoTags != null && cnt < geoTags.size()) {
        json.writeFieldName("taggedTo");
        json.writeString(geoTags.get(cnt));
      }
      json.writeFieldName("is_geo");
      boolean isGeo = false;
      for (int i = 0; i < geoCols.length; i++) {
          if (cnt == geoCols[i]) {
              isGeo = true;
              break;
          }
      }
      json.writeBoolean(isGeo);
      String measureCol = mgr.getMeasureColumn();
      if (measureCol != null) {
        // The measure column may be given by name, compared case-insensitively, or by zero-based
        // index, e.g. '2' marks the third column; a non-numeric value maps to -1, which no index
        // equals.
        int measureColIndex = MGUtil.isNumeric(measureCol) ? Integer.parseInt(measureCol) : -1;
          if (measureCol.equalsIgnoreCase(colName) || cnt == measureColIndex) {
            json.writeFieldName("is_measure");
            json.writeBoolean(true);
          }
      }
      cnt++;
      json.writeEndObject();
    }
    json.writeEndArray();
    json.writeEndObject();

    // create a unique hash key of the match data

    String cacheKey = null;
    // md is shared by the tenant's request threads, so one request at a time updates and reads it.
    synchronized (md) {
      try {
        md.update(digestable.toString().getBytes("UTF-8"));

      } catch(UnsupportedEncodingException ex) {
        log.log(Level.INFO, ex.toString(), ex);
      }
      // digest() returns the hash and resets md, so the next request starts from an empty digest
      // state.
      cacheKey = MGUtil.getHashKey(md.digest());
    }
    // cache this match result
    filterCache.put(cacheKey, report);
    log.log(Level.FINEST, "cache key={0}", cacheKey);
    // send back the key for possible subsequent filter requests.
    json.writeFieldName("filterKey");
    json.writeString(cacheKey);

      // Templates are the raw contents of each matched layer's config file, spliced in with
      // writeRaw in score order; commas are added by hand because raw writes bypass the
      // generator's separators. A file that cannot be read is logged and skipped.
      json.writeFieldName("templates");
      json.writeStartArray();
      boolean first = true;
      scoreIterator = layerScores.descendingIterator();
      while (scoreIterator.hasNext()) {
        LayerScorer ls = scoreIterator.next();
        String displayName = ls.getLayer().getDisplayName();
        if (!matchedLayers.contains(displayName))
              continue;        
        try {
          InputStream cis = MGUtil.openFile(ls.getLayer().getConfigFileName());
          if (cis != null) {
            byte[] configData = MGUtil.readAllBytes(cis);
            if (configData != null) {
              if (!first)
                json.writeRaw(",");
              json.writeRaw(new String(configData, "UTF-8"));
              first = false;
            }
            cis.close();
          } 
        } catch (Exception ex) {
          log.log(Level.INFO, ex.toString(), ex);
        }
      }
      json.writeEndArray();
    json.writeEndObject();
    // Closing the generator writes the remaining buffered JSON into the StringWriter before the
    // string is taken.
    json.close();

    return sw.toString();
  }

  public String getRepositoryPath() {
    return repositoryPath;
  }
  
  /**
   * Schedules indexing of a folder under the repository path, cancels any earlier pending task,
   * and returns whether RepositoryLoader accepted the task. The new task becomes the current one
   * even if rejected. Status becomes INDEXING for a first index, or BACKGROUND_INDEXING while an
   * existing index keeps answering requests.
   */
  public final synchronized boolean setNewIndexFolder(String indexFolder, int waitTime) {
    IndexSyncManager indexingProcess = new IndexSyncManager((repositoryPath + File.separator + indexFolder), waitTime);
    if (this.lastIndexingManager != null) {
        // A new process has been started before the old indexing is completed. Cancel the 
        // older process.
        this.lastIndexingManager.cancelIndexing();
    }
    this.lastIndexingManager = indexingProcess;
    if (RepositoryLoader.executeIndexing(indexingProcess)) {
        if (defaultRepository == null)
            repositoryStatus = RepositoryStatus.INDEXING;
        else
            repositoryStatus = RepositoryStatus.BACKGROUND_INDEXING;            
        return true;
    } 
    return false;
  }

  /**
   * Called from the indexing thread through finalizeIndexing; installs the new repository, sets
   * the status from the current task's state and returns the replaced repository for deletion. If
   * a newer task has already replaced lastIndexingManager and is still running, the status becomes
   * BACKGROUND_INDEXING.
   */
  private synchronized Repository swapIndexRepository(Repository repository) {
    Repository oldRepo = defaultRepository;
    defaultRepository = repository;
    switch (this.lastIndexingManager.getIndexingStatus()) {
        case FINISHED:
            repositoryStatus = RepositoryStatus.READY;
            break;
        case EMPTY:
            repositoryStatus = RepositoryStatus.EMPTY;
            break;
        default:
            repositoryStatus = RepositoryStatus.BACKGROUND_INDEXING;
            break;
    }
    return oldRepo;
  }

  /**
   * Takes effect only while no repository is installed, so a failed or cancelled rebuild leaves a
   * working tenant reporting its earlier status.
   */
  private synchronized void setRepositoryStatus(RepositoryStatus status)
  {
    if (defaultRepository == null)
        repositoryStatus = status;
  }
  
  /**
   * Returns the readable text, e.g. 'INDEXING IN BACKGROUND', rather than the constant name.
   */
  public String getRepositoryStatus() {
    return repositoryStatus.getText();
  }
  
  /**
   * 'NEVER' when no repository is installed or its index manager reports time 0.
   */
  public String getRepositoryIndexedTime() {
    if (defaultRepository == null || defaultRepository.getIndexManager().getLastIndexedTime() == 0)
      return "NEVER";
    // SimpleDateFormat is not thread-safe, and ping requests format at the same time.
    synchronized (DATE_FORMAT) {
      return DATE_FORMAT.format(new Date(defaultRepository.getIndexManager().getLastIndexedTime()));
    }
  }
  
  /**
   * Marks this tenant as the global base maps, which stops its handlers from also querying the
   * global repository.
   */
  public void setRepositoryAsBaseMaps() {
      baseMapsRepository = true;
  }
  
  /**
   * Progress of one task: CREATED, WAITING during the delay, AUTOFIXING, INDEXING, then FINISHED,
   * EMPTY or FAILED.
   */
  public static enum IndexSyncStatus {
    CREATED, WAITING, AUTOFIXING, INDEXING, FINISHED, EMPTY, FAILED
  }

  /**
   * One indexing run for one folder, executed by RepositoryLoader. It waits until the delay after
   * construction has passed, validates and stores the files in the folder named by
   * getAutofixFolderFor, builds a new Repository, rebuilds its indexes with one retry, and on
   * success or an empty folder swaps it into the tenant; cancellation or failure deletes files and
   * records the status.
   */
  private class IndexSyncManager implements Runnable {
    private IndexSyncStatus indexStatus = IndexSyncStatus.CREATED;
    private long waitTime = 0;
    private long creationTime = 0;
    private final String path;
    private Repository oldIndexRepository = null;

    /**
     * volatile because cancelIndexing is called from request threads while run reads the flag on
     * the indexing thread.
     */
    private volatile boolean cancelRequested = false;
    
    public IndexSyncManager(String path, int waitTimeInSeconds) {
      log.info("IndexSyncManager constructor, for path:" + path + ", waiting: "+ waitTimeInSeconds +" seconds.");
      this.path = path;
      // Seconds to milliseconds, e.g. 30 becomes 30000; the delay counts from construction, not
      // from when run starts.
      waitTime = waitTimeInSeconds * 1000;
      creationTime = new Date().getTime();
    }
    
    @Override
    public void run() {
      long currentTime = new Date().getTime();
      log.log(Level.INFO, "Sync Manager timer is started at {0}",new Date().toString()); 
      long targetTime = creationTime + waitTime;
      indexStatus = IndexSyncStatus.WAITING;
      // Polls once a second until the target time; an interrupt is logged and the wait continues,
      // and cancellation is checked only after the wait ends.
      while( currentTime < targetTime ){
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ex) {
          log.info("IndexSyncManager thread was interrupted!");
        }
        currentTime = new Date().getTime();
      }
      if (!cancelRequested) {
        indexStatus = IndexSyncStatus.AUTOFIXING;
        File autoFixDirectory = new File(RepositoryConfig.getAutofixFolderFor(path));
        // Each file there is validated against its layer's id column and stored as the corrected
        // layer under path; the first failure, or a cancel from a newer task, deletes path and
        // ends the run as CANCELLED.
        if (autoFixDirectory.exists()) {
          for (File layerFile: autoFixDirectory.listFiles()) {
            try {
              LayerConfig layerConfig = new LayerConfig();
              layerConfig.setLayerName(layerFile.getName());
              layerConfig.setIdColumn(MGUtil.getIdColumn(layerConfig.getLayerName(),
                                                         RepositoryConfig.getConfigFolderFor(path)));
              LayerValidator validator = new LayerValidator(MGUtil.readTextFile(autoFixDirectory.getCanonicalPath()
                                  + File.separator +layerFile.getName()), layerConfig);
              if (!validator.isLayerValid()) {
                throw new IOException(validator.getValidationMessage());
              }
              MGUtil.storeLayerInFileSystem(path, layerFile.getName(), validator.getNewLayerContents());
            } catch (Exception e) {
              log.log(Level.SEVERE, "Error while validating input layer files! {0}", e.getMessage());
              cancelRequested = true;
            }
            if (cancelRequested) {
              log.log(Level.SEVERE, "Indexing being cancelled. Removing input layer files...");
              deletePath(path);
              setRepositoryStatus(RepositoryStatus.CANCELLED);
              return;
            }
          }
          // After every file is stored, that folder is removed.
          deletePath(RepositoryConfig.getAutofixFolderFor(path));
        }
        indexStatus = IndexSyncStatus.INDEXING;
        try {
          Repository newIndexRepository = new Repository(path, false);
          // A folder with no layers skips index building but is still installed, so it replaces
          // any earlier index and reports EMPTY.
          if (!newIndexRepository.getIndexManager().getLayersFromRepository().isEmpty()) {
            newIndexRepository.getIndexManager().setWriteWaitTime(RepositoryLoader.getWriteWaitTime());
            // The first rebuild keeps any existing index folder; on failure it retries with true,
            // which the log message ties to deleting the previous index folder first.
            boolean successfulIndex = newIndexRepository.getIndexManager().rebuildAllIndexes();
            if (!successfulIndex) {
              // retry after deleting the previous index folder
              log.info("Indexing failed. Trying again deleting previous _index_ folder...");
              successfulIndex = newIndexRepository.getIndexManager().rebuildAllIndexes(true);
            }
            if (successfulIndex) {
              // Set before finalizeIndexing because swapIndexRepository turns FINISHED into READY
              // when this is still the current task.
              indexStatus = IndexSyncStatus.FINISHED;
              finalizeIndexing(newIndexRepository);
              log.log(Level.INFO, "Indexing finished correctly for {0}", tenantId);
            } else {
              log.log(Level.SEVERE, "Indexing failed for {0}!", tenantId);
              // Only the new index folder is removed; the layer files under path stay, and any
              // earlier repository remains installed.
              deletePath(path + File.separator + RepositoryConfig.getIndexFolderName());
              indexStatus = IndexSyncStatus.FAILED;
              setRepositoryStatus(RepositoryStatus.FAILED);
            }
          } else {
            indexStatus = IndexSyncStatus.EMPTY;
            finalizeIndexing(newIndexRepository);
            log.log(Level.INFO, "Indexing folder does not contain any JSON map layer: {0}", path);
          }
        } catch (Exception e) {
          log.log(Level.SEVERE, "Indexing failed for {0}! {1}", new Object[]{tenantId,e.getMessage()});
          indexStatus = IndexSyncStatus.FAILED;
          setRepositoryStatus(RepositoryStatus.FAILED);
        }
      } else {
        // make sure the indexing directory is deleted after the cancellation
        deletePath(path);
        setRepositoryStatus(RepositoryStatus.CANCELLED);
      }
    }
    
    /**
     * Swaps the new repository in, then waits 10 seconds before deleting the old index and its
     * folder, leaving a window in which requests that picked up the old repository before the swap
     * can still use it. This pause runs on the indexing thread after the status has already
     * changed.
     */
    private void finalizeIndexing(Repository newIndexRepository) {
      oldIndexRepository = swapIndexRepository(newIndexRepository);
      if (oldIndexRepository != null) {
        log.log(Level.FINE, "Old index repository set for deletion: {0}", oldIndexRepository.getConfig().getRepositoryRootFolder());
        // wait before deleting the old index
        try {
          Thread.sleep(10000);
        } catch (InterruptedException ex) {
          log.info("IndexSyncManager thread was interrupted waiting for index deletion!");
        }
        oldIndexRepository.getIndexManager().deleteIndex();
        try {
          MGUtil.deleteDirectory( new File(oldIndexRepository.getConfig().getRepositoryRootFolder()));
          log.fine("Deletion completed successfully!");
        } catch (Exception e) {
          log.log(Level.SEVERE, "Error while deleting old index folder! {0}", e.getMessage());
        }
      }
    }
    
    /**
     * Exceptions are logged, not rethrown, so a failed cleanup does not abort the run.
     */
    private void deletePath(String path)
    {
      try {
        MGUtil.deleteDirectory( new File(path));
        log.log(Level.FINE, "Delete folder: Success! {0}", path);
      } catch (Exception e) {
        log.log(Level.SEVERE, "Error while deleting indexing folder: {0} due to {1}", new Object[]{path,e.getMessage()});
      }      
    }

    /**
     * Only sets the flag; run honours it after its wait ends or after each file in the folder
     * named by getAutofixFolderFor.
     */
    public void cancelIndexing() {
      cancelRequested = true;
    }
    
    public IndexSyncStatus getIndexingStatus() {
      return indexStatus;
    }
    
    public void setOldIndexForDeletion(Repository oldRepo) {
      this.oldIndexRepository = oldRepo;
    }

  }
}
