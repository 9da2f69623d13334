/*
 * An immutable value: the four strings are fixed at construction, and no setter changes them
 * later.
 */
package oracle.maps.suggest.suggester;

/**
 * One autocomplete suggestion: the feature key, the display name, its country and its layer.
 */
public class SuggestEntry {
    private final String geokey;
    private final String name;
    private final String country;
    private final String layer;

    public SuggestEntry(String geokey, String name, String country, String layer) {
        this.geokey = geokey;
        this.name = name;
        this.country = country;
        this.layer = layer;
    }

    public String getGeokey() {
        return geokey;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public String getLayer() {
        return layer;
    }
}
