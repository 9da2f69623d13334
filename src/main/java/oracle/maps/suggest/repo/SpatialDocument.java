/*
 * Pairs a Lucene document with the geometry type facts and the language recorded while it is
 * filled; the document is fixed at construction and the rest is set later.
 */
package oracle.maps.suggest.repo;

import org.apache.lucene.document.Document;

/**
 * A feature's index document together with what the GeoJSON parser found out about its geometry:
 * the GeoJSON type name and the matching geometry type code.
 */
public class SpatialDocument {
    private final Document document;
    /**
     * 0 until set.
     */
    private int geomType;
    private String jsonGeomType;
    private String language;

    public SpatialDocument(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }

    public int getGeomType() {
        return geomType;
    }

    public void setGeomType(int geomType) {
        this.geomType = geomType;
    }

    /**
     * Null until a geometry has been parsed.
     */
    public String getJsonGeomType() {
        return jsonGeomType;
    }

    public void setJsonGeomType(String jsonGeomType) {
        this.jsonGeomType = jsonGeomType;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
