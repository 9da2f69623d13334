/*
 * Checks a GeoJSON-style feature collection against allowed lists of collection types, SRIDs and
 * geometry types, or rewrites it into a completed copy. Each constructor fills the allowed lists
 * and the LayerConfig, then runs one pass: validateLayer streams the text and stops at the first
 * rule it breaks, while fixLayer builds a new tree that fills in missing metadata, bbox and
 * feature _id values. Both passes call quickParseFeature, which writes attribute names and the id
 * column into the shared LayerConfig as it reads. The outcome is left in fields that the getters
 * read after construction.
 */
package oracle.maps.suggest.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.maps.suggest.MGRequest;
import oracle.maps.suggest.repo.LayerConfig;
import oracle.maps.suggest.repo.SpatialDocument;
import oracle.spatial.geometry.JGeometry;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.lucene.document.Document;

public class LayerValidator {

  public static final List<String> DEFAULT_VALID_TYPES = Arrays.asList(new String[]{"FeatureCollection"});
  public static final List<Integer> DEFAULT_VALID_SRIDS = Arrays.asList(new Integer[]{3857, 8307, 54004, 505050, 1009801});
  public static final List<String> DEFAULT_VALID_GEOMETRY_TYPES = Arrays.asList(new String[]{"Point", "MultiPoint", "Polygon", "MultiPolygon"});
  private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");

  /**
   * Chooses between fixLayer and validateLayer only in the MGRequest constructor; the other two
   * constructors always run fixLayer.
   */
  private boolean autofix = false;

  /**
   * Stays false unless a pass finishes; isLayerValid returns it, so a failed or skipped pass reads
   * as invalid.
   */
  private boolean validationSuccess;
  private String validationMessage;
  /**
   * layerContents is the raw input text; newLayerContents is set only when fixLayer reaches its
   * end, and stays null otherwise.
   */
  private String layerContents, newLayerContents;
  private List<String> validTypes;
  private List<Integer> validSRIDs;
  private List<String> validGeometryTypes;
  private LayerConfig layerConfig;
  /**
   * Built only when validateLayer succeeds, so it stays null after any fixLayer run, including a
   * successful one.
   */
  private DefaultLayerConfiguration configuration;

  /**
   * Always runs fixLayer with the default lists; the caller's LayerConfig is changed in place by
   * the pass.
   */
  public LayerValidator(String data, LayerConfig layerConfig) {
    this.autofix = true;
    this.layerContents = data;
    this.layerConfig = layerConfig;

    validTypes = DEFAULT_VALID_TYPES;
    validSRIDs = DEFAULT_VALID_SRIDS;
    validGeometryTypes = DEFAULT_VALID_GEOMETRY_TYPES;
    fixLayer();

  }

  public LayerValidator(MGRequest mgr) {
    this(mgr, false); // fallback to the original validator behavior
  }

  /**
   * The allowed lists and layerConfig must be assigned before the pass runs, because both passes
   * read them.
   */
  public LayerValidator(MGRequest mgr, boolean autofix) {
    this.autofix = autofix;
    this.layerContents = mgr.getData();
    if (mgr.getValidTypes() == null) {
      validTypes = DEFAULT_VALID_TYPES;
    } else {
      validTypes = parseValidTypes(mgr.getValidTypes());
    }

    if (mgr.getValidSRIDs() == null) {
      validSRIDs = DEFAULT_VALID_SRIDS;
    } else {
      validSRIDs = parseValidSRIDs(mgr.getValidSRIDs());
    }

    if (mgr.getValidGeometryTypes() == null) {
      validGeometryTypes = DEFAULT_VALID_GEOMETRY_TYPES;
    } else {
      validGeometryTypes = parseValidGeometryTypes(mgr.getValidGeometryTypes());
    }

    layerConfig = mgr.getLayerConfig();

    if (this.autofix) {
      fixLayer();
    } else {
      validateLayer(layerContents);
    }
  }

  /**
   * Builds a new LayerConfig named after the upload's file name without its directory; idColumn is
   * later used by fixLayer to copy a property into each feature's _id. If the UTF-8 decoding
   * fails, no pass runs and validationSuccess stays false.
   */
  public LayerValidator(FileItem fileItem, String idColumn) {
    try {
      this.layerContents = fileItem.getString("UTF-8");

      validTypes = DEFAULT_VALID_TYPES;
      validSRIDs = DEFAULT_VALID_SRIDS;
      validGeometryTypes = DEFAULT_VALID_GEOMETRY_TYPES;

      layerConfig = new LayerConfig();
      layerConfig.setLayerName(FilenameUtils.getName(fileItem.getName()));
      layerConfig.setIdColumn(idColumn);

      fixLayer();
    } catch (UnsupportedEncodingException ex) {
      log.severe("Could not encode file contents to UTF-8.");
      this.validationMessage = "Could not encode file contents to UTF-8.";
    }
  }

  /**
   * Splits on commas without trimming, so "FeatureCollection,Other" gives two entries, but a space
   * after a comma stays part of the next entry and will not match an exact type.
   */
  private List<String> parseValidTypes(String input) {
    if (input == null || input.isEmpty()) {
      return DEFAULT_VALID_TYPES;
    }

    String[] args = input.split(",");
    List<String> types = new ArrayList<>();
    types.addAll(Arrays.asList(args));
    return types;
  }

  private List<Integer> parseValidSRIDs(String input) {
    if (input == null || input.isEmpty()) {
      return DEFAULT_VALID_SRIDS;
    }

    // Entries are not trimmed, so "8307, 3857" drops " 3857" as non-numeric. If no entry parses,
    // the defaults are used.
    String[] args = input.split(",");
    List<Integer> srids = new ArrayList<>();
    for (String srid : args) {
      try {
        srids.add(Integer.parseInt(srid));
      } catch (NumberFormatException e) {
        log.warning("Invalid SRID input received. Ignoring entry.");
      }
    }
    if (srids.isEmpty()) {
      return DEFAULT_VALID_SRIDS;
    }

    return srids;
  }

  /**
   * Entries are compared exactly, with case, against each feature's JSON geometry type, so spacing
   * and case must match.
   */
  private List<String> parseValidGeometryTypes(String input) {
    if (input == null || input.isEmpty()) {
      return DEFAULT_VALID_GEOMETRY_TYPES;
    }

    String[] args = input.split(",");
    List<String> geomTypes = new ArrayList<>();
    geomTypes.addAll(Arrays.asList(args));
    return geomTypes;
  }

  public boolean isLayerValid() {
    return validationSuccess;
  }

  /**
   * Reads the top-level fields in document order, and the loop ends at the first failure through
   * stillGood. When the document has no srs or geodetic field, srid stays 8307 and geodetic stays
   * true.
   */
  private void validateLayer(String workingLayer) {
    log.fine("Validating map data file...");
    String type = null;
    boolean geodetic = true;
    int srid = 8307;
    int numFeatures = 0;
    String collectionName;
    int gType = 0;
    List<String> attrNames;
    boolean hasGeometry = false;

    // The list is shared with layerConfig, so the names that quickParseFeature collects end up on
    // the config.
    if (layerConfig.getAttrNames() == null) {
      attrNames = new ArrayList<String>(6);
      layerConfig.setAttrNames(attrNames);
    } else {
      attrNames = layerConfig.getAttrNames();
    }

    boolean stillGood = true;
    try {
      JsonParser jp = new JsonFactory().createJsonParser(workingLayer);

      if (jp.nextToken() != JsonToken.START_OBJECT) {
        throw new IOException("Malformed JSON: Invalid start of data");
      }

      // Each round reads a field name and then advances to its value, so every branch starts on
      // the value token.
      while (stillGood && jp.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = jp.getCurrentName();
        jp.nextToken();
        if ("type".equalsIgnoreCase(fieldName)) {
          type = jp.getValueAsString();
          if (!validTypes.contains(type)) {
            stillGood = false;
            validationMessage = "Layer validation fail. Invalid json type.";
          }
        } else if ("collectionName".equalsIgnoreCase(fieldName)) {
          collectionName = jp.getValueAsString();
          log.log(Level.INFO, "Processing collection: {0}", collectionName);
          layerConfig.setLayerName(collectionName);
        } else if ("srs".equalsIgnoreCase(fieldName)) {
          String sridStr = jp.getValueAsString();
          try {
            srid = Integer.parseInt(sridStr);
          } catch (NumberFormatException e) {
            // A non-numeric srs becomes Integer.MIN_VALUE, which is not in the default list, so it
            // fails the check below.
            srid = Integer.MIN_VALUE;
          }
          if (!validSRIDs.contains(srid)) {
            stillGood = false;
            validationMessage = "Layer validation fail. Invalid SRS type.";
          }
        } else if ("geodetic".equalsIgnoreCase(fieldName)) {
          geodetic = Boolean.parseBoolean(jp.getValueAsString());
        } else if ("bbox".equalsIgnoreCase(fieldName)) {
          // Gathers at most six numbers; a non-numeric entry sets errorInMbr, and then the layer
          // MBR is not set at all.
          boolean errorInMbr = false;
          Double[] layerMBR = new Double[6];
          int i = 0;
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            String mbrStr = jp.getValueAsString();
            try {
              // The index advances even when parsing fails, so a bad entry leaves a null slot. A
              // seventh value throws out of bounds and ends validation as a parse failure.
              layerMBR[i++] = Double.parseDouble(mbrStr);
            } catch (NumberFormatException e) {
              errorInMbr = true;
            }
          }
          if (!errorInMbr) {
            // minX, minY, maxX, maxY; a bbox of six numbers has the minimum and maximum z after each y.
            int max = i / 2;
            // With four values i is 4 and max is 2, which picks indexes 0, 1, 2, 3; with six
            // values max is 3, which picks 0, 1, 3, 4 and skips both z values.
            layerConfig.setLayerMBR(new Double[]{layerMBR[0], layerMBR[1], layerMBR[max], layerMBR[max + 1]});
          }
        } else if ("attr_names".equalsIgnoreCase(fieldName)) {
          // Appends to any names already on the config, so names listed there before are kept and
          // may repeat.
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            attrNames.add(jp.getText());
          }
        } else if ("features".equalsIgnoreCase(fieldName)) {
          // Features are read with whatever srid has been parsed so far, so an srs field placed
          // after features does not reach their geometry. gType ends up holding the type of the
          // last feature that had a geometry.
          numFeatures = 0;
          while (stillGood && jp.nextToken() != JsonToken.END_ARRAY) {
            SpatialDocument spatialDoc = new SpatialDocument(new Document());
            JGeometry geom = quickParseFeature(jp, srid, spatialDoc, layerConfig);
            if (geom != null) {
              hasGeometry = true;
              gType = geom.getType();
            }

            if (!validGeometryTypes.contains(spatialDoc.getJsonGeomType())) {
              stillGood = false;
              // Features are counted from one in the message, so a failure on the first feature
              // reports "feature 1".
              validationMessage = "Layer validation fail. Invalid geometry type on feature " + (numFeatures + 1) + ".";
            }
            numFeatures++;

          }
        } else {
          jp.skipChildren();
        }
      }
      if (!stillGood) {
        // validation failed
        log.log(Level.FINE, validationMessage);
      } else {
        // Checked in order: missing type, then no features, then no feature with a geometry; only
        // when all three pass does validation succeed.
        if (type == null) {
          validationMessage = "Layer validation fail. Invalid json type.";
        } else if (numFeatures == 0) {
          log.fine("Layer validation fail. No features parsed in input json.");
          validationMessage = "Layer validation fail. No features parsed in input json.";
        } else if (!hasGeometry) {
          log.fine("Layer validation fail. No geometry parsed in input json.");
          validationMessage = "Layer validation fail. No geometry parsed in input json.";
        } else {
          log.log(Level.FINE, "Validation success. Features parsed:{0}, GType={1}", new Object[]{numFeatures, gType});
          validationSuccess = true;
          validationMessage = "Layer validation success. Features parsed:" + numFeatures + ", GType:" + gType;
        }
      }
    } catch (Throwable ex) {
      log.warning("Layer validation fail. Unable to parse geoJson map data.");
      log.log(Level.WARNING, ex.toString(), ex);
      validationMessage = "Layer validation fail. Unable to parse geoJson map data.";
    }
    // Geodetic and srid are copied to the config only on success, and only then is configuration
    // built from it.
    if (validationSuccess) {
      log.fine("Layer validation success!");
      layerConfig.setGeodetic(geodetic);
      layerConfig.setSrid(srid);
      configuration = new DefaultLayerConfiguration(layerConfig);
    }
  }

  /**
   * Works in two passes over the same text: a Jackson tree supplies metadata and the features to
   * copy, and a streaming parse reads each geometry for its SRID and MBR. The output node is built
   * from scratch, so it holds only type, collectionName, srs, geodetic, attr_names, attr_types,
   * bbox and features.
   */
  private void fixLayer() {

    boolean calculateAttrs = false,
            calculateTypes = false,
            calculateBBox = false;
    boolean isGeodetic = true;
    int srid = 8307;
    int numFeatures = 0;

    try {
      ObjectMapper mapper = new ObjectMapper();
      JsonNode layerObject = mapper.readTree(layerContents);
      ObjectNode node = mapper.createObjectNode();

      // fix top-level layer metadata

      node.put("type", layerObject.get("type") == null ? "FeatureCollection"
              : layerObject.get("type").textValue()); // type
      // A missing collectionName falls back to the config's layer name, which in the upload
      // constructor is the file name.
      node.put("collectionName", layerObject.get("collectionName") == null ? layerConfig.getLayerName()
              : layerObject.get("collectionName").textValue()); // collection name

      if (layerObject.get("srs") != null) {
        srid = layerObject.get("srs").intValue();
      }
      node.put("srs", srid);

      JsonNode bboxArray;
      if (layerObject.get("geodetic") != null) {
        isGeodetic = layerObject.get("geodetic").booleanValue();
      }
      node.put("geodetic", isGeodetic);

      JsonNode attrNamesArray;
      if (layerObject.get("attr_names") == null) {
        attrNamesArray = mapper.createArrayNode();
        calculateAttrs = true;
      } else {

        attrNamesArray = layerObject.get("attr_names");
      }
      node.put("attr_names", attrNamesArray);

      JsonNode attrTypesArray;
      // Types are rebuilt whenever names were missing, even if attr_types was supplied, so both
      // arrays come from the same first feature.
      if (layerObject.get("attr_types") == null || calculateAttrs) {
        attrTypesArray = mapper.createArrayNode();
        calculateTypes = true;
      } else {

        attrTypesArray = layerObject.get("attr_types");
      }
      node.put("attr_types", attrTypesArray);

      if (layerObject.get("bbox") == null) {
        bboxArray = mapper.createArrayNode();
        calculateBBox = true;
      } else {
        bboxArray = layerObject.get("bbox");
      }

      node.put("bbox", bboxArray);
      // A features value that is not an array throws on this cast and is caught below as a parse
      // failure.
      ArrayNode features = (ArrayNode) layerObject.get("features");
      JsonNode newFeatures;

      if (features != null) {
        newFeatures = mapper.createArrayNode();
        node.put("features", newFeatures);
        // The infinities let the first real coordinate replace each bound; if no feature has a
        // geometry, these infinities are what goes into a computed bbox.
        double minX = Double.POSITIVE_INFINITY,
                minY = Double.POSITIVE_INFINITY,
                maxX = Double.NEGATIVE_INFINITY,
                maxY = Double.NEGATIVE_INFINITY;
        // path returns a missing node for an empty array, whose properties have no fields, so both
        // derived arrays stay empty.
        JsonNode featureOne = features.path(0);
        // fix layer properties and features

        // derive attribute names and types from the first feature
        if (calculateAttrs) {
          JsonNode props = featureOne.path("properties");
          Iterator<String> fields = props.fieldNames();
          while (fields.hasNext()) {
            String field = fields.next();
            ((ArrayNode) attrNamesArray).add(field);
          }

        }

        if (calculateTypes) {
          JsonNode props = featureOne.path("properties");
          Iterator<String> fields = props.fieldNames();
          while (fields.hasNext()) {
            String field = fields.next();

            ((ArrayNode) attrTypesArray).add(getTypeOf(props.get(field).asText()));
          }
        }

        // The text is parsed again as a stream so quickParseFeature can build a JGeometry for each
        // feature, filling the config's names and id column along the way.
        JsonParser jp = new JsonFactory().createJsonParser(layerContents);
        if (jp.nextToken() != JsonToken.START_OBJECT) {
          throw new IOException("Malformed JSON: Invalid start of data");
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {

          String fieldName = jp.getCurrentName();
          jp.nextToken();
          if ("features".equalsIgnoreCase(fieldName)) {
            numFeatures = 0;
            if (layerConfig.getAttrNames() == null) {
              layerConfig.setAttrNames(new ArrayList<String>(6));
            }

            while (jp.nextToken() != JsonToken.END_ARRAY) {
              // while running, update the mbr
              SpatialDocument spatialDoc = new SpatialDocument(new Document());
              JGeometry geom = quickParseFeature(jp, srid, spatialDoc, layerConfig);
              if (geom != null) {
                // Each geometry's SRID replaces srid and is passed to the next feature's parse, so
                // the last geometry decides the srs that is written.
                srid = geom.getSRID();
                double[] mbr = geom.getMBR();
                // Treats the first four MBR entries as minX, minY, maxX and maxY and widens the
                // running bounds to include them.
                if (minX > mbr[0]) {
                  minX = mbr[0];
                }
                if (minY > mbr[1]) {
                  minY = mbr[1];
                }
                if (maxX < mbr[2]) {
                  maxX = mbr[2];
                }
                if (maxY < mbr[3]) {
                  maxY = mbr[3];
                }
              }

              numFeatures++;
            }
          } else {
            jp.skipChildren();
          }
        }
        // update srid field
        node.set("srs", mapper.convertValue(srid, JsonNode.class));

        // update mbr, if necessary
        if (calculateBBox) {
          ((ArrayNode) bboxArray).add(minX);
          ((ArrayNode) bboxArray).add(minY);
          ((ArrayNode) bboxArray).add(maxX);
          ((ArrayNode) bboxArray).add(maxY);
        }

        // add missing _ids to each feature
        for (int featureCount = 0; featureCount < features.size(); featureCount++) {
          // Features come from the original tree and are changed in place by the put calls before
          // a copy of each is added to the output.
          JsonNode currentFeature = features.get(featureCount);
          // add _id if missing
          if (currentFeature.path("_id").isMissingNode()) {
            // When an id column other than _id is set, its property text becomes _id; if
            // properties or that key is missing, the exception gives the generated key instead, so
            // a third feature without one gets "key_3". Because quickParseFeature sets the id
            // column to "_id" once any feature has that field, all features missing _id then get
            // generated keys.
            if (layerConfig.getIdColumn() != null && !layerConfig.getIdColumn().equalsIgnoreCase("_id")) {
              try {
                String id = currentFeature.get("properties").get(layerConfig.getIdColumn()).asText();
                ((ObjectNode) (currentFeature)).put("_id", id); // set key column as _id
              } catch (Exception e) { // default autogenerated key column
                ((ObjectNode) (currentFeature)).put("_id", "key_" + (featureCount + 1));
              }
            } else { // default autogenerated key column
              ((ObjectNode) (currentFeature)).put("_id", "key_" + (featureCount + 1));
            }
          }

          ((ArrayNode) newFeatures).add(cloneNode(mapper, currentFeature));
        }

        // Success here does not check the allowed lists, and validationMessage is left unset.
        this.validationSuccess = true;
        log.log(Level.FINE, "Autofix process complete. Features found: {0}", numFeatures);

        newLayerContents = mapper.writeValueAsString(node);

      } else {
        log.severe("No features found in GeoJSON layer.");
        this.validationMessage = "Layer validation fail. No features found in GeoJSON layer.";
      }
    } catch (Exception ex) {
      log.log(Level.SEVERE, "Error reading layer json. {0}", ex.toString());
      this.validationMessage = "Layer validation fail. Unable to parse geoJson map data.";
    }
  }

  /**
   * Makes a separate copy by writing the node to text and reading it back; returns null if that
   * round trip fails.
   */
  private JsonNode cloneNode(ObjectMapper mapper, JsonNode original) {

    try {
      String nodeStr = mapper.writeValueAsString(original);
      return mapper.readTree(nodeStr);
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * Float.parseFloat also accepts forms like "1e5", "NaN" and "2f", so these count as "number";
   * only a Java null gives "null".
   */
  private String getTypeOf(String data) {
    if (data == null) {
      return "null";
    }

    if (data.equalsIgnoreCase("true") || data.equalsIgnoreCase("false")) {
      return "boolean";
    }

    try {
      Float.parseFloat(data);
      return "number";

    } catch (NumberFormatException ex) {
      return "string";
    }
  }

  /**
   * Null after a successful fixLayer, which sets no message.
   */
  public String getValidationMessage() {
    return validationMessage;
  }

  public DefaultLayerConfiguration getLayerConfiguration() {
    return configuration;
  }

  /**
   * Expects the parser to be at a feature's START_OBJECT and reads through its END_OBJECT, so the
   * caller's loop resumes at the next array element. It returns null when the feature has no
   * geometry field. Properties are read only while the config's name list is empty, so names come
   * from the first feature with non-null properties, and later ones are skipped.
   */
  private JGeometry quickParseFeature(JsonParser jp, int srid, SpatialDocument spatialDoc, LayerConfig layerConfig) throws Exception {

    JGeometry geom = null;
    while (jp.nextToken() != JsonToken.END_OBJECT) {

      String featFieldName = jp.getCurrentName();
      jp.nextToken();
      if ("_id".equalsIgnoreCase(featFieldName)) {
        layerConfig.setIdColumn(featFieldName);
      } else if (layerConfig.getAttrNames().isEmpty() && "properties".equalsIgnoreCase(featFieldName)) {
        //collect attribute names only if not already defined
        getPropertyNames(jp, layerConfig.getAttrNames());
      } else if ("geometry".equalsIgnoreCase(featFieldName)) {

        geom = SimpleGeoJsonParser.GeoJson2JGeometry(jp, srid, spatialDoc);
      } else {
        jp.skipChildren();
      }
    }
    return geom;
  }

  /**
   * Adds one name for each top-level property, trimmed; for a nested object it keeps the last
   * inner name untrimmed, so {"a":{"b":1,"c":2}} adds "c" while {"a":{}} adds "a". A null
   * properties value adds nothing and leaves the parser on that token.
   */
  private List<String> getPropertyNames(JsonParser jp, List<String> attrNames) throws Exception {
    if (jp.getCurrentToken() == null || "null".equalsIgnoreCase(jp.getCurrentToken().asString())) {
      // NULL property found
    } else {
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String propField = jp.getCurrentName();
        if (propField != null) {
          propField = propField.trim();
        }
        if (jp.nextToken() == JsonToken.START_OBJECT) {
          // nested property found
          // take just the last subproperty name
          while (jp.nextToken() != JsonToken.END_OBJECT) {
            propField = jp.getCurrentName();
            jp.nextToken();
            jp.skipChildren();
          }
        }
        // An array value is passed over whole and named by its own field.
        jp.skipChildren();
        attrNames.add(propField);
      }
    }
    return attrNames;
  }

  /**
   * Holds the completed layer as JSON text; null unless fixLayer reached its end.
   */
  public String getNewLayerContents() {
    return newLayerContents;
  }
}
