/*
 * The two link types the ontology uses, each with the label that is written in JSON and accepted
 * on input.
 */
package oracle.maps.suggest.ontology;

/**
 * Relationships between two geographic tags of an ontology.
 */
public enum Relationship {
    SUB_CLASS_OF("subClassOf"),
    CONTAINED_IN("containedIn");

    public final String label;

    Relationship(String label) {
        this.label = label;
    }

    /**
     * @param label a relationship label such as "subClassOf", in any case
     * @return the relationship, or null if the label names none
     */
    public static Relationship getRelationship(String label) {
        for (Relationship r : values()) {
            // equalsIgnoreCase gives false for null, so a null label returns null.
            if (r.label.equalsIgnoreCase(label)) {
                return r;
            }
        }
        return null;
    }
}
