/*
 * Turns a GeoJSON geometry object read from a Jackson stream into a JGeometry, flattening
 * coordinates of any nesting depth into one list of x,y ordinates. GeoJson2JGeometry walks the
 * object's fields, keeps the type, hands the coordinates array to the recursive readPositions and
 * stamps the type on the given SpatialDocument before building the geometry.
 */
package oracle.maps.suggest.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.maps.suggest.repo.SpatialDocument;
import oracle.spatial.geometry.JGeometry;

/**
 * Reads GeoJSON geometries from a streaming parser.
 */
public class SimpleGeoJsonParser {

    /**
     * The supported GeoJSON types. A type's geometry type code is its position plus one, as in
     * the well-known binary of the simple features standard: 1 Point to 6 MultiPolygon.
     */
    private static final List<String> GEOMETRY_TYPES = Arrays.asList("Point", "LineString", "Polygon",
            "MultiPoint", "MultiLineString", "MultiPolygon");

    /**
     * Reads the geometry object the parser is on, up to its END_OBJECT, and records its GeoJSON
     * type name and geometry type code on the document. Only x and y of each position are kept.
     *
     * @param jp parser on the geometry value
     * @param srid SRID given to the geometry
     * @param spatialDoc document of the feature
     * @return the geometry, or null for a null geometry
     * @throws IOException for a type other than the six supported ones, after reading the object
     */
    public static JGeometry GeoJson2JGeometry(JsonParser jp, int srid, SpatialDocument spatialDoc) throws IOException {
        // Any other current token, such as VALUE_NULL for a null geometry, yields null without
        // consuming anything.
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            return null;
        }
        String type = null;
        List<Double> ordinates = new ArrayList<>();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            // Moves from the field name onto its value, so each branch below starts on the value
            // token.
            jp.nextToken();
            if ("type".equalsIgnoreCase(fieldName)) {
                type = jp.getText();
            } else if ("coordinates".equalsIgnoreCase(fieldName)) {
                readPositions(jp, ordinates);
            } else {
                // Passes over unused object or array values whole, keeping the loop on the
                // geometry object's own fields.
                jp.skipChildren();
            }
        }
        // indexOf is case sensitive and gives -1 for an unknown or missing type, so gType is 0
        // then; "Polygon" is at index 2, giving 3.
        int gType = GEOMETRY_TYPES.indexOf(type) + 1;
        // The type is recorded on the document even when it is unsupported and the exception
        // follows.
        spatialDoc.setJsonGeomType(type);
        spatialDoc.setGeomType(gType);
        if (gType == 0) {
            throw new IOException("Unsupported geometry type: " + type);
        }
        return new JGeometry(gType, srid, ordinates.stream().mapToDouble(Double::doubleValue).toArray());
    }

    /**
     * Reads the array the parser is on, a position or an array of arrays at any depth, up to its
     * END_ARRAY, adding x and y of every position to the ordinates.
     */
    private static void readPositions(JsonParser jp, List<Double> ordinates) throws IOException {
        // Looks one token ahead: a nested array means this level holds arrays, so recurse into
        // each; otherwise the parser is already on a position's first value, or on END_ARRAY for
        // an empty array.
        if (jp.nextToken() == JsonToken.START_ARRAY) {
            do {
                // Each call starts on a START_ARRAY and ends on its END_ARRAY, so the next token
                // is either a sibling array or this level's end.
                readPositions(jp, ordinates);
            } while (jp.nextToken() != JsonToken.END_ARRAY);
        } else {
            // Reads up to the position's END_ARRAY; values after the second, such as z, are passed
            // over, so [1, 2, 30] adds only 1 and 2.
            for (int i = 0; jp.getCurrentToken() != JsonToken.END_ARRAY; i++, jp.nextToken()) {
                if (i < 2) {
                    ordinates.add(jp.getDoubleValue());
                }
            }
        }
    }
}
