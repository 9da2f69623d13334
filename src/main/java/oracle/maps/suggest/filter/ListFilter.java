/*
 * Pairs a geotag with the values to look for; MGUtil.parseFilterColumns builds these from a
 * request's filterColumns.
 */
package oracle.maps.suggest.filter;

import java.util.ArrayList;
import java.util.List;

import oracle.maps.suggest.ontology.GeoTag;

/**
 * A filter of a match: an ontology geotag, whose name lower-cased names the index field, and the
 * values looked for in that field.
 */
public class ListFilter {

    private final GeoTag geoTag;
    private final ArrayList<String> values;

    public ListFilter(GeoTag geoTag, ArrayList<String> values) {
        this.geoTag = geoTag;
        this.values = values;
    }

    public GeoTag getGeoTag() {
        return geoTag;
    }

    public List<String> getValues() {
        // The list passed in, not a copy: changes to it show through the filter.
        return values;
    }
}
