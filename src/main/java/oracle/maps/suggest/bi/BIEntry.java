package oracle.maps.suggest.bi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.maps.suggest.repo.Layer;

/**
 * Stores an entry (record) in a business intelligence report. 
 */
public class BIEntry {
    /**
     * Final and owned by the entry. setValues refills it in place and getValues returns this same
     * list, so callers that modify it change the entry and the values BIReport checks against its
     * column count.
     */
    private final ArrayList<String> values = new ArrayList<String>();
    private String entryKey = null;

    private Layer candidate = null;
    private String geoKey = null;
    private String mbr = null;
    private String srid = null;
    /**
     * Stored by reference and null until set.
     */
    private List<NameValue<String,String>> indexedFields = null;     
    
    public BIEntry(){
    }
    
    /**
     * Get the unique key for this entry (record) in the BI report
     * @return the key identifying this row
     */
    public String getEntryKey(){
        return entryKey;
    }    
    
    /**
     * Set the unique key for this entry (record) in the BI report
     * @param entryKey the key identifying this row
     */
    public void setEntryKey(String entryKey){
        this.entryKey = entryKey;
    }    

    /**
     * Get the list of values for this BI report entry
     * @return list of values for this BI report entry
     */
    public List<String> getValues() {
        return values;
    }

    /**
     * Set the list of values for this BI report entry
     * @param val list of values for this BI report entry
     */
    public void setValues(String[] val) {
        // The list is cleared before copying, so a null array leaves the entry empty and then
        // throws from Arrays.asList. Later changes to the passed array do not reach this list.
        values.clear();
        values.addAll(Arrays.asList(val));
    }

    /**
     * Get the map layer from the Geo catalog repository that matches
     * this BI report entry.
     * @return the map layer that matches this BI report entry 
     */
    public Layer getCandidate() {
        return candidate;
    }

    /**
     * Set the map layer from the Geo catalog repository that matches
     * this BI report entry.
     * @param candidate map layer that matches this BI report entry 
     */
    public void setCandidate(Layer candidate) {
        this.candidate = candidate;
    }

    /**
     * Get the geometric key matched against the map layer that described
     * by the getCandidate() method.
     * @return the geometric key matched against the map layer
     */
    public String getGeoKey() {
        return geoKey;
    }

    /**
     * Set the geometric key matched against the map layer
     * @param geoKey the geometric key to be matched against the map layer
     */
    public void setGeoKey(String geoKey) {
        this.geoKey = geoKey;
    }

    /**
     * Get the minimum bounding rectangle surrounding the geometry associated 
     * with this record. 
     * @return the minimum bounding rectangle surrounding the geometry associated 
     * with this record. 
     */
    public String getMBR() {
        return mbr;
    }
    
    /**
     * Set the minimum bounding rectangle surrounding the geometry associated 
     * with this record. 
     * @param mbr minimum bounding rectangle surrounding the geometry associated 
     * with this record. 
     */
    public void setMBR(String mbr) {
        this.mbr = mbr;
    }    

    /**
     * Get the spatial reference ID (SRID) of the source dataset to which this
     * record belongs
     * @return spatial reference ID (SRID) of the source dataset to which this
     * record belongs
     */
    public String getSRID() {
        return srid;
    }

    /**
     * Set the spatial reference ID (SRID) of the source dataset to which this
     * record belongs
     * @param srid spatial reference ID (SRID) of the source dataset to which this
     * record belongs
     */
    public void setSRID(String srid) {
        this.srid = srid;
    }
    
    /**
     * Get the indexed field names and values indexed for this geometry.
     * @return the list of indexed fields
     */
    public List<NameValue<String,String>> getIndexedFields() {
        return indexedFields;
    }
    
    /**
     * Set the indexed field names and values indexed for this geometry.
     * @param indexedFields the list of indexed fields
     */
    public void setIndexedFields(List<NameValue<String,String>> indexedFields){
        this.indexedFields = indexedFields;
    }     
    
    /**
     * Null values print as "null", so ["Paris", null, "FR"] gives "Paris null FR". An entry with
     * no values gives "".
     */
    @Override
    public String toString(){
        // values joined by single spaces
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for (String val : values) {
            sb.append(sep).append(val);
            sep = " ";
        }                
        return sb.toString();
    }    
}
