/*
 * Holds the fields of one WMTS request, filled through setters, and renders them as a small XML
 * document whose root element is wmts_request. Callers set the request name and the fields that
 * kind of request needs, then call the matching builder: toXMLGetTileRequest,
 * toXMLCapabilitiesRequest or toXMLFeatureInfoRequest. The tile and feature-info builders return
 * an empty string when the request name is null or is not the one they build. The feature-info
 * builder also needs the request type set to OGC or MapViewer client. For MapViewer-client feature
 * info, whichever of setBBox or setPixelX/setPixelY was called last decides whether a bbox or an
 * x/y point is written.
 */
package oracle.lbs.wmts;

import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

/**
 * This class generates a string representation of the following types of WMTS
 * requests: GetTile, GetFeatureInfo, and GetCapabilities
 *
 *
 */
public class WMTSRequest{

    // Get logger instance
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.WMTS);
    /**
     * These constants are used to either identify a WMTS request or construct a
     * WMTS request
     */
    public static final String GETTILE = "GETTILE";
    public static final String GETCAPABILITIES = "GETCAPABILITIES";
    public static final String GETFEATUREINFO = "GETFEATUREINFO";
    public static final String SERVICE_NAME = "WMTS";
    public static final String ENCODING_KVP = "KVP";
    public static final String ENCODING_REST = "RESTful";
    /**
     * Format names come in three spellings: MIME-style image types, _STREAM names and _URL names.
     * None of the builders here checks a format against them; each writes getFormat() exactly as
     * given.
     */
    public static final String FORMAT_PNG = "IMAGE/PNG";
    public static final String FORMAT_PNG8 = "IMAGE/PNG8";
    public static final String FORMAT_JPG = "IMAGE/JPG";
    public static final String FORMAT_JPEG = "IMAGE/JPEG";
    public static final String FORMAT_GIF = "IMAGE/GIF";
    public static final String FORMAT_GIF_STREAM = "GIF_STREAM";
    public static final String FORMAT_PNG_STREAM = "PNG_STREAM";
    public static final String FORMAT_PNG8_STREAM = "PNG8_STREAM";
    public static final String FORMAT_JPEG_STREAM = "JPEG_STREAM";
    public static final String FORMAT_GIF_URL = "GIF_URL";
    public static final String FORMAT_PNG_URL = "PNG_URL";
    public static final String FORMAT_PNG8_URL = "PNG8_URL";
    public static final String FORMAT_JPEG_URL = "JPEG_URL";
    public static final String FORMAT_JPG_URL = "JPG_URL";
    
  // Internal data structures
    private String request = null;
    /**
     * Not read by the XML builders, which always write the SERVICE_NAME constant instead.
     */
    private String service = null;
    /**
     * Written into every XML form and defaults to 1.0.0 unless setVersion replaces it.
     */
    private String version = "1.0.0";
    private String layer = null;
    /**
     * Joined with commas into the childlayer attribute of a feature-info request when it is
     * non-null and non-empty.
     */
    private String[] childLayer = null;
    private String format = null;
    private String infoformat = null;
    private String style = null;
    private String tileMatrixSet = null;
    private String tileMatrix = null;
    /**
     * Tile indexes written as tileRow and tileCol in GetTile and OGC feature-info requests.
     */
    private int tileRow = 0;
    private int tileCol = 0;
    /**
     * Pixel position inside a tile, written as J (row) and I (column) in OGC feature info.
     */
    private int pixelRow = 0;
    private int pixelCol = 0;
    /**
     * Point position used in MapViewer-client feature info when no bbox is in effect.
     */
    private double pixelX = 0.0;
    private double pixelY = 0.0;
    /**
     * Read only when useMBR is true, as four values written in order as the bbox attribute.
     */
    private double [] BBOX = null;
    /**
     * Zero means no srid attribute is written.
     */
    private int SRID = 0;
    /**
     * Chooses bbox output (true) or x/y output (false) for MapViewer-client feature info. setBBox
     * sets it and setPixelX and setPixelY clear it, so the last of these calls wins.
     */
    private boolean useMBR = false;
    private int zoomLevel = 0;
    /**
     * Selects the Encoding attribute of GetCapabilities: true gives KVP, false gives RESTful.
     */
    private boolean KVPEncoding = true;
    /**
     * Starts at -1, which matches neither REQUEST_TYPE_OGC nor REQUEST_TYPE_MV. Feature info
     * therefore returns an empty string until setRequestType is called with one of them.
     */
    private int request_type = -1;
    /**
     * Values for request_type. 1 selects the OGC tile and pixel fields; 2 selects the
     * MapViewer-client zoom, srid and bbox-or-point fields.
     */
    public static final int REQUEST_TYPE_OGC = 1;
    public static final int REQUEST_TYPE_MV = 2;
    public static final int GETFEATUREINFO_WINDOWSIZE = 5;

    /**
     * Constructor
     */
    public WMTSRequest() {
        
    }
    /**
     * Alternative constructor for preset request values
     * @param inRequest 
     */
    public WMTSRequest(String inRequest){
        // Same as calling setRequest after the no-argument constructor; all other fields keep
        // their defaults.
        setRequest(inRequest);
    }
    /**
     * Sets the service type
     * @param inServiceName - type of service to provide
     */
    public void setService( String inServiceName){
        service = inServiceName;
    }
    /**
     * Gets the service name
     * @return a String with the service name
     */
    public String getService(){
        return service;
    }
    /**
     * Sets the request type
     * @param req - GETTILE, GETCAPABILITIES, or GETFEATUREINFO
     */
    public void setRequest(String req) {
        request = req;
    }
    /**
     * Gets the request type
     * @return a String that states if the the request is for GETTILE, 
     * GETCAPABILITIES, or GETFEATUREINFO
     */
    public String getRequest() {
        return request;
    }
    
    /**
     * Sets the version number
     * @param inVersion The version number of WMTS server to request
     */
    public void setVersion(String inVersion){
        version = inVersion;
    }
    /**
     * Gets the version number
     * @return the version number of the WMTS request
     */
    public String getVersion(){
        return version;
    }    
    /**
     *  Set layer to request
     *  @param layer The layer to request content from
     */
    public void setLayer(String layer) {
        this.layer = layer;
    }
    /**
     * Gets the layer name
     * @return the layer name
     */
    public String getLayer() {
        return layer;
    }
    /**
     * Sets the tile row
     * @param row the tile row
     */
    public void setTileRow(int row) {
        tileRow = row;
    }

    /**
     * Gets the tile row
     * @return The tile row
     */
    public int getTileRow() {
        return tileRow;
    }

    /**
     * Sets the pixel Row
     * @param row The pixel row
     */
    public void setPixelRow(int row) {
        pixelRow = row;
    }


    /**
     * Gets the bbox
     * @return bbox
     */    
    public double[] getBBox() {
        return BBOX;
    }

    /**
     * Sets the bbox
     * @param bbox The bounding box
     */    
    public void setBBox(double [] bbox) {
        this.BBOX = bbox;
        // A bbox replaces any earlier point for MapViewer-client feature info.
        useMBR = true;
    }

    /**
     * Gets the pixel value in the X direction
     * @return The pixel value in the X direction
     */
    public double getPixelX() {
        return pixelX;
    }

    /**
     * Sets the pixel value in the X direction
     * @param x pixel value in the X direction
     */
    public void setPixelX(double x) {
        pixelX = x;
        // Setting either pixel coordinate switches MapViewer-client feature info back to point
        // output, even if a bbox was set before.
        useMBR = false;
    }

    /**
     * Gets the pixel value in the Y direction
     * @return The pixel value in the Y direction
     */
    public double getPixelY() {
        return pixelY;
    }

    /**
     * Sets the pixel value in the Y direction
     * @param y Pixel vale in the Y direction
     */
    public void setPixelY(double y) {
        pixelY = y;
        // Same switch as setPixelX, so setting only Y also drops an earlier bbox.
        useMBR = false;
    }


    /**
     * Gets zoom level
     * @return the zoom level
     */
    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Sets zoom level
     * @param zoomLevel zoom level
     */
    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }    


    /**
     * Gets the SRID
     * @return the SRID
     */
    public int getSRID() {
        return SRID;
    }

    /**
     * Sets the SRID
     * @param srid Srid id
     */
    public void setSRID(int srid) {
        SRID = srid;
    }

    /**
     * Gets the Pixel row
     * @return pixel row
     */
    public int getPixelRow() {
        return pixelRow;
    }


    /**
     * Sets pixel col
     * @param col The pixel col
     */
    public void setPixelCol(int col) {
        pixelCol = col;
    }

    /**
     * Gets the pixel col
     * @return pixelCol 
     */
    public int getPixelCol() {
        return pixelCol;
    }

    /**
     * Sets the tile col
     * @param col The tile col
     */
    public void setTileCol(int col) {
        tileCol = col;
    }

    /**
     * Gets tile col
     * @return The tile col
     */
    public int getTileCol() {
        return tileCol;
    }


    /**
     * Sets tile matrix set
     * @param tileMatrixSet Tile matrix set name
     */
    public void setTileMatrixSet(String tileMatrixSet) {
        this.tileMatrixSet = tileMatrixSet;
    }

    /**
     * Gets tile matrix set
     * @return The tile matrix set name
     */
    public String getTileMatrixSet() {
        return tileMatrixSet;
    }

    /**
     * Sets the tile matrix
     * @param tileMatrix Tile matrix
     */
    public void setTileMatrix(String tileMatrix) {
        this.tileMatrix = tileMatrix;
    }
    
    /**
     * Only affects the Encoding attribute written by toXMLCapabilitiesRequest.
     */
    public void setKVPEncoding(boolean  kvpEncoding) {
        this.KVPEncoding = kvpEncoding;
    }

    /**
     * Gets the tile matrix
     * @return The tile matrix
     */
    public String getTileMatrix() {
        return tileMatrix;
    }


    /**
     * Sets the format
     * @param inFormat The requested format
     */
    public void setFormat(String inFormat) {
        format = inFormat;
    }


    /**
     * Gets request format
     * @return format
     */
    public String getFormat() {
        return format;
    }
  
    /**
     * Sets the child layer
     * @param childLayers as a list of strings
     */
    public void setChildLayer(String[] childLayers) {
        childLayer = childLayers;
    }


    /**
     * Gets the child layer
     * @return child layer(s)
     */
    public String[] getChildLayer() {
        return childLayer;
    }

    /**
     * Sets the infoformat
     * @param inFormat The requested info format
     */
    public void setInfoFormat(String inFormat) {
        infoformat = inFormat;
    }


    /**
     * Gets request infoformat
     * @return infoformat
     */
    public String getInfoFormat() {
        return infoformat;
    }
    
    /**
     * Gets the request type
     * @return request_type
     */
    public int getRequestType() {
        return request_type;
    }


    /**
     * Sets request type
     * @param requestType OGC or Mapviewer_client
     */
    public void setRequestType(int requestType) {
        this.request_type = requestType;
    }   

    /**
     * Converts User request into an XML string
     * @return XML string of the GetTile request
     */
    public String toXMLGetTileRequest() {
        // The header is built first but is discarded by the early returns below.
        String strXML = "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
                        "<wmts_request\n";

        if (request == null) {  // Null request is not allowed
            return "";
        }

        // The match ignores case, so GetTile, gettile and GETTILE all pass, and the request name
        // written is always GetTile. Values are concatenated as they are, so an unset layer or
        // tile matrix appears as the text null.
        if (request.compareToIgnoreCase(GETTILE) == 0) {
            strXML += "  service=\""        + WMTSRequest.SERVICE_NAME +  "\"\n" +
                  "  request=\""        + "GetTile"           +"\"\n" +
                  "  format=\""        + getFormat()         +"\"\n" + 
                  "  version=\""        + getVersion()       +"\"\n"+
                  "  layer=\""        + getLayer()          +"\"\n" +
                  "  tileMatrixSet=\""      + getTileMatrixSet()  +"\"\n"+
                  "  tileMatrix=\""    + getTileMatrix()     +"\"\n"+
                  "  tileRow=\""       + getTileRow()        +"\"\n" +
                  "  tileCol=\""       + getTileCol()        +"\">\n";
        } else {
            // Any other request name, GetCapabilities and GetFeatureInfo included, yields an empty
            // string from this builder.
            log.warning("Service request not recognized. It must be " +
                       "\"GetTile, GetCapabilities, or GetFeatureInfo\"");
            return "";
        }

        strXML += "</wmts_request>";
        log.finest("request: " + strXML);
        return strXML;
    }
    /**
     * Converts a GetCapabilities request into an XML string
     * @return a GetCapabilities request in an XML string format
     */
    public String toXMLCapabilitiesRequest() {

        // Ignores the request field and always describes GetCapabilities, closing the root element
        // in the same tag. For example, the default version with KVPEncoding true gives version
        // 1.0.0 and Encoding KVP.
        String strXML =  "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
                         "<wmts_request " + 
                         "request=\"GetCapabilities\" " +
                         "version=\"" + version + "\" " +
                         "Encoding" + "=\"" +
                         ((KVPEncoding == true) ? ENCODING_KVP : ENCODING_REST) + "\"" + 
                         "/>\n";
        log.finest("request: " + strXML);
        return strXML;
    }
    /**
     * @return Returns a GetFeatureInfo request as an XML string
     */
    public String toXMLFeatureInfoRequest() {

        StringBuilder sb = new StringBuilder(); 
        sb.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
        sb.append("<wmts_request\n");

        // Checked after the StringBuilder is started; a null request returns an empty string
        // without a warning.
        if (request == null) {  // Null request is not allowed
            return "";
        }

        if (request.compareToIgnoreCase(GETFEATUREINFO) == 0) {
            // Common Feature Info request elements shared between OGC and MapViewer Client
            sb.append(  "  service=\""      + WMTSRequest.SERVICE_NAME  + "\"\n" + 
                        "  request=\""      + "GetFeatureInfo"                   + "\"\n" + 
                        "  version=\""      + getVersion()                       + "\"\n" +
                        "  layer=\""        + getLayer()                         + "\"\n");
            // Builds a comma list without a trailing comma, so {roads, rivers} gives childlayer
            // roads,rivers. A null or empty array omits the attribute.
            if (getChildLayer() != null && getChildLayer().length > 0) { 
                String[] subsets = getChildLayer();
                String childLayers = ""; 
                for (int i = 0; i < subsets.length; i++) {
                    childLayers+=subsets[i]; 
                    if (i != subsets.length-1) { 
                        childLayers+=","; 
                    }
                }
                sb.append("  childlayer=\"" + childLayers + "\"\n");
            }
            // infoformat is always written, as the text null when unset.
            sb.append("  infoformat=\"" + getInfoFormat()+"\"\n");
            
            if (request_type == REQUEST_TYPE_OGC) {  //OGC request
                sb.append("  format=\""        + getFormat()         +"\"\n" + 
                          "  tileMatrixSet=\""      + getTileMatrixSet()  +"\"\n"+
                          "  tileMatrix=\""    + getTileMatrix()     +"\"\n"+
                          "  tileRow=\""       + getTileRow()        +"\"\n" +
                          "  tileCol=\""       + getTileCol()        +"\"\n"+
                          "  J=\""       + getPixelRow()        +"\"\n"+
                          "  I=\""       + getPixelCol()        +"\">\n");
            } else if (request_type == REQUEST_TYPE_MV) { 
                // The MapViewer-client form always writes zoomlevel and writes srid only when it
                // is non-zero.
                sb.append("  zoomlevel=\"" + getZoomLevel() + "\"\n");
                if (getSRID() != 0) { 
                   sb.append("  srid=\""  + getSRID() + "\"\n");
                }
                // useMBR decides the closing attribute. A bbox of {0,0,10,5} is written as
                // 0.0,0.0,10.0,5.0; otherwise x and y are written from pixelX and pixelY.
                if (useMBR) {
                    String bbox = "" + BBOX[0] + "," + BBOX[1] + "," + BBOX[2] + "," + BBOX[3];
                    sb.append("  bbox=\""  + bbox  + "\">\n");
                } else {
                    sb.append("  x=\""       + getPixelX()        +"\"\n"+
                      "  y=\""       + getPixelY()        +"\">\n");
                }
            } else { 
                // Reached while the request type is still -1 or is any value other than 1 or 2.
                log.warning("Request type (OGC or MapViewer Client) is not identified.");
                return "";
            }
        } else {
            log.warning("Service request not recognized. It must be " +
                       "\"GetTile, GetCapabilities, or GetFeatureInfo\"");
            return "";
        }
        sb.append("</wmts_request>");
        String strXML = sb.toString();
        log.finest("request: " + strXML);
        return strXML;
    }
}
