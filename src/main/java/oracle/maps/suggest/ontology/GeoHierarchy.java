/*
 * Collects the triples of one relationship and writes them as nested JSON, starting from the
 * triples with no object and recursing into the tags whose object has the parent's name.
 */
package oracle.maps.suggest.ontology;

import java.util.ArrayList;
import java.util.List;

/**
 * The tree that one relationship builds over the tags: each triple links its subject to its
 * object, and a triple with a null object makes its subject a root.
 */
public class GeoHierarchy {
    private final Relationship relationship;
    private final List<GeoTriple> triples = new ArrayList<GeoTriple>();

    public GeoHierarchy(Relationship relationship) {
        this.relationship = relationship;
    }

    public void addTriple(GeoTriple t) {
        triples.add(t);
    }

    /**
     * Writes the hierarchy as a JSON member named after the relationship, whose value lists the
     * root tags, each with its "children" (tags are matched by name).
     */
    public String toJsonString() {
        StringBuilder sb = new StringBuilder("\"").append(relationship.label).append("\": ");
        appendChildren(sb, null);
        return sb.toString();
    }

    private void appendChildren(StringBuilder sb, GeoTag parent) {
        sb.append('[');
        String sep = "";
        for (GeoTriple t : triples) {
            GeoTag o = t.getObject();
            // Roots are triples with a null object; children match their parent by name, not
            // identity. Each call scans every triple, and the names must not form a cycle, or the
            // recursion never ends.
            if (parent == null ? o == null : o != null && o.name.equals(parent.name)) {
                sb.append(sep);
                t.getSubject().appendJson(sb);
                sb.append(", \"children\": ");
                appendChildren(sb, t.getSubject());
                // Closes the object that appendJson left open, after its children are added.
                sb.append('}');
                sep = ",\n";
            }
        }
        sb.append(']');
    }
}
