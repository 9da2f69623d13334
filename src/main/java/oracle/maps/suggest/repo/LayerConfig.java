/*
 * Per-layer indexing settings, filled in through setters and read by LayerCrawler while it indexes
 * features. The crawler calls methods on the id column, the gnid list, the number list and the
 * boost map without null checks, so those four must be set before a crawl. Two setters normalise
 * their input: the layer name loses ".json" and the default country is trimmed and lowercased.
 */
package oracle.maps.suggest.repo;

import java.util.List;
import java.util.Map;

import oracle.maps.suggest.ontology.OntologyMappingsForLayer;

public class LayerConfig {
    private String layerName;       // TODO: Is there a layerName in the config file?
    private String idColumn;
    private String defaultCountry;
    private OntologyMappingsForLayer ontologyMappings;
    private List<String> gnIdArray;
    private Map<String, Float> boostValues;
    private List<String> numberArray;
    private List<String> attrNames;
    private Double[] layerMBR;
    private boolean geodetic;
    private int srid;
    
    public LayerConfig() {
    }
    
    /**
     * Stores the name as given; unlike setLayerName it does not strip ".json".
     */
    public LayerConfig(String layer) {
        this.layerName = layer;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        
        // replaceAll removes every ".json" anywhere in the name, so "roads.json" becomes "roads"
        // and "a.json.json" becomes "a".
        if (layerName != null) {
            layerName = layerName.replaceAll("\\.json", "");
        }
            
        this.layerName = layerName;
    }

    public String getIdColumn() {
        return idColumn;
    }

    public void setIdColumn(String idColumn) {
        this.idColumn = idColumn;
    }

    public String getDefaultCountry() {
        return defaultCountry;
    }

    public void setDefaultCountry(String defaultCountry) {
        // Normalised so " US " is stored as "us"; LayerCrawler uses this value as the starting
        // country of every feature.
        if (defaultCountry != null)
            defaultCountry = defaultCountry.trim().toLowerCase();
            
        this.defaultCountry = defaultCountry;
    }

    public OntologyMappingsForLayer getOntologyMappings() {
        return ontologyMappings;
    }

    public void setOntologyMappings(OntologyMappingsForLayer ontologyMappings) {
        this.ontologyMappings = ontologyMappings;
    }

    public List<String> getGNIdArray() {
        return gnIdArray;
    }

    public void setGNIdArray(List<String> gnIdArray) {
        this.gnIdArray = gnIdArray;
    }

    /**
     * Keys are matched against property names after the crawler lowercases them, so they must be
     * lowercase to match top-level properties; the same holds for entries of the number list.
     */
    public Map<String, Float> getBoostValues() {
        return boostValues;
    }

    public void setBoostValues(Map<String, Float> boostValues) {
        this.boostValues = boostValues;
    }

    public List<String> getNumberArray() {
        return numberArray;
    }

    public void setNumberArray(List<String> numberArray) {
        this.numberArray = numberArray;
    }

    public List<String> getAttrNames() {
        return attrNames;
    }

    public void setAttrNames(List<String> attrNames) {
        this.attrNames = attrNames;
    }

    public Double[] getLayerMBR() {
        return layerMBR;
    }

    public void setLayerMBR(Double[] layerMBR) {
        this.layerMBR = layerMBR;
    }

    public boolean isGeodetic() {
        return geodetic;
    }

    public void setGeodetic(boolean geodetic) {
        this.geodetic = geodetic;
    }

    public int getSrid() {
        return srid;
    }

    public void setSrid(int srid) {
        this.srid = srid;
    }
    
}
