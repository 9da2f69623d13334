/*
 * Carries the parsed parameters of one suggestion request, together with the results attached
 * while it is served. Most string setters trim their input, so they need a non-null argument,
 * while the layer and URL setters store values untouched. getMatchId builds a key from the hashes
 * of the fields that define the matched data and caches it. getFormattedData fills its report
 * lazily through MGUtil.createBIReport.
 */
package oracle.maps.suggest;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.maps.suggest.bi.BIReport;
import oracle.maps.suggest.filter.ListFilter;
import oracle.maps.suggest.repo.Layer;
import oracle.maps.suggest.repo.LayerConfig;
import oracle.maps.suggest.util.MGUtil;

/**
 * This class handles MVSuggest requests.
 */
public class MGRequest {

  private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");
  /**
   * Empty rather than null, so callers can test length without a null check.
   */
  private String error = "";
  private String apiVersion = "1";
  /**
   * A request that never sets an action is treated as MATCH.
   */
  private Action action = Action.MATCH;
  private String tenantId;
  private String data;
  private String dataUrl;
  private String format;
  private char delimiter = ',';
  private String measureColumn;
  private String geoNameColumns;
  private String geoNameIdColumn;
  private String countryColumn;
  private String lonLatColumns;
  private String matchLayer;
  private String skipLayer;
  private String matchCountry;
  private String filterColumnsData;
  private boolean includeMBR;
  /**
   * Kept as a long, which suits a millisecond timestamp.
   */
  private long ifModifiedSinceHeader;
  private LayerConfig layerConfig;
  private String validTypes;
  private String validSRIDs;
  private String validGeometryTypes;
  private boolean copyBaseMaps;
  private String deleteLayer;

  /**
   * The default of 10 results stays in place unless setResultsNumber receives a value from 1 to
   * 999.
   */
  private int resultsNumber = 10;
  private Layer layer;
  private boolean filter = false;
  private Object filterData = null;
  private boolean gzipAccepted = true;
  private BIReport formattedData;
  ArrayList<ListFilter> filterColumns;
  /**
   * Computed once by getMatchId and then reused; no setter clears it.
   */
  private String matchId;

  /**
   * Joins the hashCodes of 15 data-defining fields with "|" (14 separators), using 0 for null.
   * Action, resultsNumber, layer and the filter fields are not part of the key. The first call
   * freezes the key, so it should be read only after every listed field is set. For example, with
   * only tenantId set to a value hashing to 5 and the defaults left in place, the key is
   * "5|0|0|0|44|0|0|0|0|0|0|0|0|0|1237". Here 44 is the code of ',' and 1237 is Boolean.FALSE's
   * hash.
   */
  public String getMatchId() {
    if (matchId == null) {
      String separator = "|";
      StringBuilder sb = new StringBuilder();
      sb.append(getHash(tenantId));
      sb.append(separator);
      sb.append(getHash(data));
      sb.append(separator);
      sb.append(getHash(dataUrl));
      sb.append(separator);
      sb.append(getHash(format));
      sb.append(separator);
      // The char is boxed to a Character, whose hash is its char code, so ',' contributes 44.
      sb.append(getHash(delimiter));
      sb.append(separator);
      sb.append(getHash(measureColumn));
      sb.append(separator);
      sb.append(getHash(geoNameColumns));
      sb.append(separator);
      sb.append(getHash(geoNameIdColumn));
      sb.append(separator);
      sb.append(getHash(countryColumn));
      sb.append(separator);
      sb.append(getHash(lonLatColumns));
      sb.append(separator);
      sb.append(getHash(matchLayer));
      sb.append(separator);
      sb.append(getHash(skipLayer));
      sb.append(separator);
      sb.append(getHash(matchCountry));
      sb.append(separator);
      sb.append(getHash(filterColumnsData));
      sb.append(separator);
      sb.append(getHash(includeMBR));

      matchId = sb.toString();
    }

    return matchId;
  }

  /**
   * Null maps to 0 so that unset fields still take a slot in the key. Because only hashes are
   * kept, two different values can share a key.
   */
  public int getHash(Object o) {
    if (o == null) {
      return 0;
    }
    return o.hashCode();
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public void setApiVersion(String apiVersion) {
    this.apiVersion = apiVersion;
  }

  public String getApiVersion() {
    return apiVersion;
  }

  public Action getAction() {
    return action;
  }

  public void setAction(Action action) {
    this.action = action;
  }

  /**
   * Matches the token case-insensitively against each action's name, so "Suggest" gives SUGGEST.
   * Any other token, including null (equalsIgnoreCase returns false for it), logs a warning and
   * sets UNKNOWN.
   */
  public void setAction(String act) {
    for (Action a : Action.values()) {
      if (a.getName().equalsIgnoreCase(act)) {
        action = a;
        return;
      }
    }
    log.log(Level.WARNING, "The action parameter specified is not recognized: " + act);
    action = Action.UNKNOWN;
  }

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    // trim needs a non-null argument and strips surrounding whitespace before the id is hashed or
    // used.
    this.tenantId = tenantId.trim();
  }

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data.trim();
  }

  public int getResultsNumber() {
    return resultsNumber;
  }

  public void setResultsNumber(int resultsNumber) {
    // Values outside 1 to 999 are ignored without an error: 0 and 1000 both keep the previous
    // value, which starts at 10.
    if (resultsNumber > 0 && resultsNumber < 1000) {
      this.resultsNumber = resultsNumber;
    }
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format.trim();
  }

  public String getMeasureColumn() {
    return measureColumn;
  }

  public void setMeasureColumn(String measureColumn) {
    this.measureColumn = measureColumn.trim();
  }

  public String getGeoNameColumns() {
    return geoNameColumns;
  }

  public void setGeoNameColumns(String geoNameColumns) {
    this.geoNameColumns = geoNameColumns.trim();
  }

  public String getGeoNameIdColumn() {
    return geoNameIdColumn;
  }

  public void setGeoNameIdColumn(String geoNameIdColumn) {
    this.geoNameIdColumn = geoNameIdColumn.trim();
  }

  public String getCountryColumn() {
    return countryColumn;
  }

  public void setCountryColumn(String countryColumn) {
    this.countryColumn = countryColumn.trim();
  }

  public String getLonLatColumns() {
    return lonLatColumns;
  }

  public void setLonLatColumns(String lonLatColumns) {
    this.lonLatColumns = lonLatColumns.trim();
  }

  public void setFilterColumnsData(String filterColumnsData) {
    this.filterColumnsData = filterColumnsData.trim();
  }

  public String getFilterColumnsData() {
    return filterColumnsData;
  }

  public boolean getIncludeMBR() {
    return includeMBR;
  }

  public void setIncludeMBR(boolean includeMBR) {
    this.includeMBR = includeMBR;
  }

  public BIReport getFormattedData() {
    // Returns whatever formattedData holds once MGUtil.createBIReport(this) has run; this method
    // itself assigns nothing, and the field is set here only through setFormattedData.
    if (formattedData == null) {
      MGUtil.createBIReport(this);
    }
    return formattedData;
  }

  public void setFormattedData(BIReport formattedData) {
    this.formattedData = formattedData;
    // Marks the report complete as soon as it is stored, so the report must be non-null and fully
    // built before this call.
    this.formattedData.allDataAdded();
  }

  public Layer getLayer() {
    return layer;
  }

  public void setLayer(Layer layer) {
    this.layer = layer;
  }

  public boolean isGzipAccepted() {
    return gzipAccepted;
  }

  public void setGzipAccepted(boolean gzipAccepted) {
    this.gzipAccepted = gzipAccepted;
  }

  public String getMatchLayer() {
    return matchLayer;
  }

  public void setMatchLayer(String matchLayer) {
    // Unlike the column setters, this stores the value without trimming and accepts null.
    this.matchLayer = matchLayer;
  }

  public String getSkipLayer() {
    return skipLayer;
  }

  public void setSkipLayer(String skipLayer) {
    this.skipLayer = skipLayer;
  }

  public String getMatchCountry() {
    return matchCountry;
  }

  public void setMatchCountry(String matchCountry) {
    this.matchCountry = matchCountry;
  }

  public boolean isFilter() {
    return filter;
  }

  public void setFilter(boolean filter) {
    this.filter = filter;
  }

  public Object getFilterData() {
    return filterData;
  }

  public void setFilterData(Object filterData) {
    this.filterData = filterData;
  }

  public String getDataUrl() {
    return dataUrl;
  }

  public void setDataUrl(String dataUrl) {
    this.dataUrl = dataUrl;
  }

  public char getDelimiter() {
    return delimiter;
  }

  public void setDelimiter(char delimiter) {
    this.delimiter = delimiter;
  }

  public void setFilterColumns(ArrayList<ListFilter> filterColumns) {
    this.filterColumns = filterColumns;
  }

  public ArrayList<ListFilter> getFilterColumns() {
    return this.filterColumns;
  }

  public LayerConfig getLayerConfig() {
    return layerConfig;
  }

  public void setLayerConfig(LayerConfig layerConfig) {
    this.layerConfig = layerConfig;
  }

  public String getValidTypes() {
    return validTypes;
  }

  public void setValidTypes(String validTypes) {
    this.validTypes = validTypes;
  }

  public String getValidSRIDs() {
    return validSRIDs;
  }

  public void setValidSRIDs(String validSRIDs) {
    this.validSRIDs = validSRIDs;
  }

  public String getValidGeometryTypes() {
    return validGeometryTypes;
  }

  public void setValidGeometryTypes(String validGeometryTypes) {
    this.validGeometryTypes = validGeometryTypes;
  }

  public boolean getCopyBaseMaps() {
    return copyBaseMaps;
  }

  public void setCopyBaseMaps(boolean copyBaseMaps) {
    this.copyBaseMaps = copyBaseMaps;
  }

  /**
   * @return the deleteLayer
   */
  public String getDeleteLayer() {
    return deleteLayer;
  }

  /**
   * @param deleteLayer the deleteLayer to set
   */
  public void setDeleteLayer(String deleteLayer) {
    this.deleteLayer = deleteLayer;
  }

  public long getIfModifiedSinceHeader() {
    return ifModifiedSinceHeader;
  }

  public void setIfModifiedSinceHeader(long ifModifiedSinceHeader) {
    this.ifModifiedSinceHeader = ifModifiedSinceHeader;
  }

}
