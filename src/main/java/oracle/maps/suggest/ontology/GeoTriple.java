/*
 * An immutable statement linking two tags by a relationship; GeoOntologyBuilder creates these, and
 * GeoHierarchy reads subject and object to nest the tags.
 */
package oracle.maps.suggest.ontology;

/**
 * A statement "subject relationship object", such as "City containedIn County". A null object
 * marks the subject as a root.
 */
public class GeoTriple {
    private final GeoTag subject;
    private final Relationship relationship;
    /**
     * Compared by name, not identity, when GeoHierarchy nests tags.
     */
    private final GeoTag object;

    public GeoTriple(GeoTag subject, Relationship relationship, GeoTag object) {
        this.subject = subject;
        this.relationship = relationship;
        this.object = object;
    }

    public GeoTag getSubject() {
        return subject;
    }

    public Relationship getRelationship() {
        return relationship;
    }

    public GeoTag getObject() {
        return object;
    }
}
