/*
 * Describes a kind of place by its name, a readable name and alternative spellings; it answers
 * alias lookups and writes itself as the opening of a JSON object.
 */
package oracle.maps.suggest.ontology;

import java.util.ArrayList;
import java.util.List;

/**
 * A geographic tag such as "Country", with a display name and lower-case aliases.
 */
public class GeoTag {
    public final String name;
    public final String displayName;
    /**
     * Always lower case, since addAliases lowers each one; duplicates are kept.
     */
    private final List<String> aliases = new ArrayList<String>();

    public GeoTag(String name) {
        this(name, getDisplayName(name));
    }

    public GeoTag(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /**
     * Splits a camel-case tag name into words: "WorldRegion" gives "World Region".
     */
    public static String getDisplayName(String name) {
        // Only a lower-case letter followed by a capital splits, so "Postcode" and "ABCity" stay
        // as they are.
        return name.replaceAll("([a-z])([A-Z])", "$1 $2");
    }

    public GeoTag addAliases(String... names) {
        for (String alias : names) {
            aliases.add(alias.toLowerCase());
        }
        // Returns this, so aliases can be added where the tag is created.
        return this;
    }

    /**
     * The tag name in any case counts as an alias, so "stateprovince" finds "StateProvince".
     * Underscores count as spaces, so "zip_code" finds the alias "zip code".
     */
    public boolean hasAlias(String alias) {
        // A null alias gives false instead of an exception.
        return alias != null && (name.equalsIgnoreCase(alias) || aliases.contains(alias.toLowerCase().replace('_', ' ')));
    }

    /**
     * @return the aliases separated by spaces, empty when there are none
     */
    public String getAllAliases() {
        return String.join(" ", aliases);
    }

    /**
     * Writes the tag as a JSON object without its closing brace, so callers can add members.
     */
    void appendJson(StringBuilder sb) {
        sb.append("{\"name\": \"").append(name).append("\", \"displayName\": \"").append(displayName)
          .append("\", \"aliases\": [");
        for (int i = 0; i < aliases.size(); i++) {
            sb.append(i > 0 ? ", \"" : "\"").append(aliases.get(i)).append('"');
        }
        // The object is left open; GeoHierarchy adds "children" and the closing brace.
        sb.append(']');
    }
}
