/*
 * A mutable record filled while a layer is indexed, then saved or restored by MetadataManager;
 * only the layer is fixed at construction.
 */
package oracle.maps.suggest.repo;

import java.awt.geom.Rectangle2D;

/**
 * What indexing found out about one layer: when its data file was indexed, how many features it
 * has, its bounding box and SRID, and the geometry type of its first feature.
 */
public class LayerMetadata {
    private final Layer layer;
    private long lastIndexDate;
    private int numFeatures;
    /**
     * Null when the layer gave no "bbox".
     */
    private Rectangle2D mbr;
    /**
     * -1 until set; MetadataManager's load sets it from the saved file, where a missing srid reads
     * as 0.
     */
    private long srid = -1;
    /**
     * A numeric code and its GeoJSON name, such as "Point"; the two are set separately and are not
     * checked against each other.
     */
    private int geomType;
    private String jsonGeomType;

    public LayerMetadata(Layer layer) {
        this.layer = layer;
    }

    public Layer getLayer() {
        return layer;
    }

    public long getLastIndexDate() {
        return lastIndexDate;
    }

    public void setLastIndexDate(long lastIndexDate) {
        this.lastIndexDate = lastIndexDate;
    }

    public int getNumFeatures() {
        return numFeatures;
    }

    public void setNumFeatures(int numFeatures) {
        this.numFeatures = numFeatures;
    }

    public Rectangle2D getMbr() {
        return mbr;
    }

    public void setMbr(Rectangle2D mbr) {
        this.mbr = mbr;
    }

    public long getSrid() {
        return srid;
    }

    public void setSrid(long srid) {
        this.srid = srid;
    }

    public int getGeomType() {
        return geomType;
    }

    public void setGeomType(int geomType) {
        this.geomType = geomType;
    }

    public String getJsonGeomType() {
        return jsonGeomType;
    }

    public void setJsonGeomType(String jsonGeomType) {
        this.jsonGeomType = jsonGeomType;
    }
}
