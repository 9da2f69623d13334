/*
 * Creates, once and lazily, the shared ontology of place types: eight tags, each a subclass of
 * Place, linked in a containment chain from Continent down to Airport, with Postcode under
 * Country.
 */
package oracle.maps.suggest.ontology;

/**
 * Builds the ontology shared by the suggest service.
 */
public class GeoOntologyBuilder {
    private static GeoOntology simpleOntology;

    /**
     * Returns the shared ontology, built with its tag index on first use. Tag names lower-cased
     * are the index field names: continent, worldregion, country, stateprovince, county, city,
     * postcode and airport.
     */
    public static synchronized GeoOntology getSimpleOntology() {
        // The method is synchronized, so concurrent first calls build the ontology once; the field
        // is set only after building succeeds, so a failure leaves it null and the next call tries
        // again.
        if (simpleOntology == null) {
            GeoTag continent = new GeoTag("Continent");
            GeoTag worldRegion = new GeoTag("WorldRegion").addAliases("world region", "subcontinent");
            GeoTag country = new GeoTag("Country").addAliases("nation", "country name", "country code", "iso country");
            GeoTag stateProvince = new GeoTag("StateProvince").addAliases("state", "province", "state/province", "territory", "region");
            GeoTag county = new GeoTag("County").addAliases("district", "parish");
            GeoTag city = new GeoTag("City").addAliases("town", "city name", "municipality", "village", "locality");
            GeoTag postcode = new GeoTag("Postcode").addAliases("postal code", "post code", "zip", "zip code", "zipcode");
            GeoTag airport = new GeoTag("Airport").addAliases("airport code", "iata", "icao");
            GeoOntology o = new GeoOntology();
            for (GeoTag t : new GeoTag[] {continent, worldRegion, country, stateProvince, county, city, postcode, airport}) {
                // Subclass links are flat: every tag sits directly under Place, whatever its
                // containment level.
                o.add(new GeoTriple(t, Relationship.SUB_CLASS_OF, GeoOntology.Place));
            }
            // Containment chain: Continent in Place, WorldRegion in Continent, Country in
            // WorldRegion, StateProvince and Postcode in Country, County in StateProvince, City in
            // County, Airport in City.
            o.add(new GeoTriple(continent, Relationship.CONTAINED_IN, GeoOntology.Place))
             .add(new GeoTriple(worldRegion, Relationship.CONTAINED_IN, continent))
             .add(new GeoTriple(country, Relationship.CONTAINED_IN, worldRegion))
             .add(new GeoTriple(stateProvince, Relationship.CONTAINED_IN, country))
             .add(new GeoTriple(postcode, Relationship.CONTAINED_IN, country))
             .add(new GeoTriple(county, Relationship.CONTAINED_IN, stateProvince))
             .add(new GeoTriple(city, Relationship.CONTAINED_IN, county))
             .add(new GeoTriple(airport, Relationship.CONTAINED_IN, city));
            // The index is built after all triples are added, so it covers them all.
            o.buildTagIndex();
            simpleOntology = o;
        }
        return simpleOntology;
    }
}
