/*
 * Tracks, per layer, whether an autocomplete term still points to one feature, and orders such
 * entries ahead of ambiguous ones.
 */
package oracle.maps.suggest.suggester;

import java.util.Objects;

/**
 * A layer in which an autocomplete term occurs, with the key and country of the feature the term
 * came from. When the term occurs in more features of the same layer, key and country are kept
 * only while they agree and become null otherwise, since the term then names no single feature.
 * Entries that still name a single feature sort first, then entries are ordered by layer name.
 */
public class IndexLayer implements Comparable<IndexLayer> {
    private final String layer;
    private String id;
    private String country;

    public IndexLayer(String layer, String id, String country) {
        this.layer = layer;
        this.id = id;
        this.country = country;
    }

    public String getLayer() {
        return layer;
    }

    public String getId() {
        return id;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Records one more feature of this layer holding the term.
     */
    public void setId(String id, String country) {
        // Once different values have been seen the field stays null: "7"/"FR" followed by
        // setId("9", "FR") leaves id null and country "FR".
        this.id = Objects.equals(this.id, id) ? id : null;
        this.country = Objects.equals(this.country, country) ? country : null;
    }

    @Override
    public int compareTo(IndexLayer other) {
        // Exactly one of the two ids is null: the entry with an id sorts first.
        if ((id == null) != (other.id == null)) {
            return id == null ? 1 : -1;
        }
        // Ids are otherwise ignored, so in a TreeSet two entries of the same layer that are both
        // single or both ambiguous count as one.
        return layer.compareTo(other.layer);
    }
}
