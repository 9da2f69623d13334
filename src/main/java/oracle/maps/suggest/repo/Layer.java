/*
 * Mutable holder for one layer's source: a display name, the path of its data file, an optional
 * configuration file name, a key geo tag and a tenant id. LayerCrawler uses the display name to
 * find the layer's configuration and to tag every indexed document. It uses the file name for the
 * last-modified date and a stored "file" field.
 */
package oracle.maps.suggest.repo;

public class Layer {
    private String displayName;
    private String fileName;
    private String configFileName;
    private String keyGeoTag;
    private String tenantId = null;

    /**
     * Leaves the configuration file name null.
     */
    public Layer(String displayName, String fileName) {
        this(displayName, fileName, null);
    }
    
    public Layer(String displayName, String fileName, String configFileName) {
        this.displayName = displayName;
        this.fileName = fileName;
        this.configFileName = configFileName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public void setConfigFileName(String configFileName) {
        this.configFileName = configFileName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getKeyGeoTag() {
        return keyGeoTag;
    }

    public void setKeyGeoTag(String keyGeoTag) {
        this.keyGeoTag = keyGeoTag;
    }
    
    
}
