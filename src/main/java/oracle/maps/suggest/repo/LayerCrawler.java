/*
 * Streams a GeoJSON-style object with Jackson and writes each feature to a Lucene index. crawl
 * reads the top-level members, keeping the spatial reference, bounding box and language in local
 * state and the layer's summary in a LayerMetadata. For every element of "features" it calls
 * parseFeature, which turns the feature's id, gnids, properties and geometry into a Document and
 * hands its terms to the autocomplete indexer. crawl then tags the document with layer and file,
 * and writeToIndex adds it with a boost, plus one extra document per alternate name found for its
 * gnids. Members are read in stream order, so "srs" and "language" take effect only for features
 * that come after them.
 */
package oracle.maps.suggest.repo;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.maps.suggest.suggester.AutoCompleteIndexer;
import oracle.maps.suggest.util.MGUtil;
import oracle.maps.suggest.util.SimpleGeoJsonParser;
import oracle.spatial.geometry.JGeometry;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatDocValuesField;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;

/**
 * This class parses a JSON file, which is supposed to contain GeoJSON data,
 * and writes its features to the index.
 */
public class LayerCrawler {
    private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");

    /**
     * Reads the whole stream and closes both the parser and the given stream before returning,
     * also when parsing fails, so the caller cannot reuse the stream. The returned metadata always
     * has the file date; srid, bounding box, feature count and geometry type are set only when the
     * data supplies them.
     */
    public LayerMetadata crawl(Layer layer, InputStream is, IndexWriter writer, JsonNode alternateNames, String configFolder, AutoCompleteIndexer autocompleter) throws IOException {
        LayerMetadata metadata = new LayerMetadata(layer);

        JsonParser jp = null;

        try {
            // The configuration is looked up by the layer's display name in the given folder;
            // parseFeature relies on it for the id, gnid, number and boost settings.
            LayerConfig layerConf = MGUtil.parseLayerConfig(layer.getDisplayName(), configFolder);

            // File.lastModified gives 0 when the file does not exist or cannot be read.
            metadata.setLastIndexDate(new File(layer.getFileName()).lastModified());

            long srid = -1;
            String language = null;
            
            jp = (new JsonFactory()).createJsonParser(new InputStreamReader(is, "UTF-8"));
            
            // Only a JSON object is accepted at the top level; an array or a scalar ends the crawl
            // with an IOException.
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Malformed JSON: Invalid start of data");
            }

            // Each pass starts on a member name and must leave the parser on the last token of
            // that member's value, so every branch either reads a scalar, consumes a whole array
            // or skips the children.
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

                if ("srs".equalsIgnoreCase(fieldName)) {
                    // Read as a number, the value is both kept for the geometry parser and
                    // reported in the metadata.
                    srid = jp.getLongValue();
                    metadata.setSrid(srid);
                } else if ("bbox".equalsIgnoreCase(fieldName)) {
                    // Expects four numbers in the order minX, minY, maxX, maxY, or six with the
                    // minimum and maximum z after each y. For example, [1,2,5,8] gives a rectangle
                    // at x=1, y=2 with width 4 and height 6.
                    Double[] layerMBR = new Double[6];
                    // i ends as the count of numbers read, and max = i / 2 points at maxX: with
                    // four numbers max is 2, with six it is 3, which skips minZ. For
                    // [0,0,0,10,20,5], max is 3 and the rectangle is at 0,0 with width 10 and
                    // height 20.
                    int i = 0;
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        layerMBR[i++] = jp.getDoubleValue();
                    }
                    int max = i / 2;
                    metadata.setMbr(new Rectangle2D.Double(layerMBR[0], layerMBR[1],
                       layerMBR[max] - layerMBR[0], layerMBR[max + 1] - layerMBR[1]));
                } else if ("language".equalsIgnoreCase(fieldName)) {
                    // Applied only to features parsed after this point.
                    language = jp.getValueAsString();
                } else if ("features".equalsIgnoreCase(fieldName)) {
                    // i counts features and is passed on 1-based, so a fourth feature without an
                    // id gets "key_4".
                    int i = 0;
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        SpatialDocument doc =  parseFeature(jp, srid, layerConf, autocompleter, i + 1);
                        if (i == 0) {
                            metadata.setGeomType(doc.getGeomType());
                            metadata.setJsonGeomType(doc.getJsonGeomType());
                        }
                        
                        doc.setLanguage(language);
                        // These fields are added after parsing, and writeToIndex copies them onto
                        // every alternate-name document.
                        StringField featureField = new StringField("layer", layer.getDisplayName(), Field.Store.YES);
                        StringField featureFieldFile = new StringField("file", layer.getFileName(), Field.Store.YES);
                        doc.getDocument().add(featureField);
                        doc.getDocument().add(featureFieldFile);

                        // add info to the index
                        writeToIndex(writer, alternateNames, doc.getDocument());
                        i++;
                    }
                    // Set only when a "features" member exists; otherwise the count is left
                    // untouched.
                    metadata.setNumFeatures(i);                    
                } else {
                    jp.skipChildren();
                }
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            // make sure resources are closed
            if (jp != null) {
                try {
                    // Close failures are logged, not thrown, so they cannot replace an exception
                    // already leaving the try block.
                    jp.close();
                } catch (IOException ex) {
                    log.log(Level.WARNING, ex.toString(), ex);
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    log.log(Level.WARNING, ex.toString(), ex);
                }
            }
            
            // Runs in finally, so the line is logged even after a failure, with whatever count had
            // been set by then.
            log.log(Level.FINE, "Number of features indexed: {0}, layer={1}", 
                    new Object[] {metadata.getNumFeatures(), layer.getDisplayName()});
        }

        return metadata;
    }

    /**
     * Adds boost value as a field in index and writes the document, plus one
     * document per alternate name, into the index.
     * 
     * @param writer
     * @param alternateNamesNode
     * @param doc
     * @return true if written, false if writing failed
     */
    private boolean writeToIndex(IndexWriter writer, JsonNode alternateNamesNode, Document doc) {
        try {
            // There is one "field_boost" value for each property that parseFeature indexed. Their
            // product becomes the document boost, raised to at least 1. Boosts 2 and 1.5 give 3,
            // 0.5 and 4 give 2, 0.5 alone gives 1, and no boosted fields give 1.
            IndexableField[] boostFields = doc.getFields("field_boost");
            
            // calculate boost as a product of field boosts
            float boost = 1f;
            for (IndexableField field : boostFields) {
                boost *= field.numericValue().floatValue();
            }
            if (boost < 1f) {
                boost = 1f;
            }
            // Stored as a per-document doc value named "boost"; the alternate documents get the
            // same value.
            doc.add(new FloatDocValuesField("boost", boost));

            writer.addDocument(doc);

            //
            // Alternate Names
            //
            String[] gnidFields = doc.getValues("gnid");
            // crawl and parseFeature always set "id", "layer" and "file", so these three are
            // present for the StringFields built below. "mbr" and "srid" are missing when the
            // feature had no usable geometry, hence their null checks.
            String idStr = doc.get("id");
            String layerStr = doc.get("layer");
            String layerFile = doc.get("file");
            String[] countryArray = doc.getValues("country");
            String mbrStr = doc.get("mbr");
            String sridStr = doc.get("srid");
            
            // Alternate documents are made only when the feature has a gnid and an alternate-names
            // tree was supplied.
            if (gnidFields != null && gnidFields.length > 0 && alternateNamesNode != null) {
                String[] alternateNames = searchAlternateNames(gnidFields, alternateNamesNode);
                if (alternateNames != null && alternateNames.length > 0) {
                    for (String alternate : alternateNames) {
                        //
                        // Begin: Initialize the new index document
                        //
                        
                        Document alternateDoc = new Document();

                        // copy the fields of the incoming record
                        StoredField gnidField = new StoredField("gnid", Long.parseLong(gnidFields[0]));
                        alternateDoc.add(gnidField);
                        
                        LongPoint gnidPointField = new LongPoint("gnid", Long.parseLong(gnidFields[0]));
                        alternateDoc.add(gnidPointField);
                        
                        StringField idField = new StringField("id", idStr, Field.Store.YES);
                        alternateDoc.add(idField);
                        
                        StringField layerField = new StringField("layer", layerStr, Field.Store.YES);
                        alternateDoc.add(layerField);
                        
                        StringField layerFileField = new StringField("file", layerFile, Field.Store.YES);
                        alternateDoc.add(layerFileField);
                        
                        // The alternate name and the country values are the only searchable
                        // content of this document; the feature's own properties are not copied.
                        TextField alternateField = new TextField("content", alternate, Field.Store.YES);
                        alternateDoc.add(alternateField);
                        
                        if (countryArray != null) {
                            for (String countryEntry : countryArray) {
                                TextField countryField = new TextField("country", countryEntry, Field.Store.YES);
                                alternateDoc.add(countryField);
                                
                                countryField = new TextField("content", countryEntry, Field.Store.YES);
                                alternateDoc.add(countryField);
                            }
                        }
                        
                        if (mbrStr != null) {
                            StringField mbrField = new StringField("mbr", mbrStr, Field.Store.YES);
                            alternateDoc.add(mbrField);
                        }
                        
                        if (sridStr != null) {
                            StringField sridField = new StringField("srid", sridStr, Field.Store.YES);
                            alternateDoc.add(sridField);
                        }

                        // Add new boost to the document
                        alternateDoc.add(new FloatDocValuesField("boost", boost));
                        //
                        // End: Initialize the new index document
                        //

                        // Add the new document to the index
                        writer.addDocument(alternateDoc);
                    }
                }
            }
            return true;
        } catch (IOException ex) {
            // Any IOException, from either kind of document, is logged and reported as false;
            // documents added before it stay in the writer.
            log.log(Level.SEVERE, "Exception writing index!", ex);
            return false;        
        }
    }

    /**
     * Scans the elements of the alternate-names tree once per gnid and stops at the first element
     * whose "_gnid" matches, collecting every "_name" under its "_names". The match compares JSON
     * text, so a numeric _gnid 123 matches "123", while a string "123" is rendered with its quotes
     * and does not match. Returns an empty array when nothing matches.
     */
    private String[] searchAlternateNames(String[] gnidFields, JsonNode alternateNamesNode) {
        ArrayList<String> result = new ArrayList<>();
        for (String gnid : gnidFields) {
            Iterator<JsonNode> jsonNodes = alternateNamesNode.elements();
            boolean dataFound = false;
            while (jsonNodes.hasNext() && !dataFound) {
                JsonNode resultNode = jsonNodes.next();	
                
                // findValue searches the element's whole subtree, not just its top level.
                JsonNode gnidNode = resultNode.findValue("_gnid");
                
                if (gnidNode != null && gnidNode.toString().equals(gnid)) {
                    dataFound = true;

                    JsonNode namesNode = resultNode.findValue("_names");
                    if (namesNode != null) {
                        for (JsonNode currentName : namesNode) {
                            // toString gives the name as quoted JSON text, and removeQuotes strips
                            // the quotes.
                            result.add(removeQuotes(currentName.get("_name").toString()));
                        }
                    }
                }
            }
        }
        return result.toArray(new String[0]);
    }
    
    private String removeQuotes(String text) {
        return text.replaceAll("\"", "");
    }

    /**
     * Parse single feature from the input stream. When this method is finished,
     * input stream is positioned at the end of the feature object. The terms
     * of the feature are passed to the autocomplete indexer.
     *
     * @param jp JSON parser
     * @param srid
     * @param layerConf
     * @param autocompleter
     * @param featureNumber
     * @return
     */
    private SpatialDocument parseFeature(JsonParser jp, long srid, LayerConfig layerConf, AutoCompleteIndexer autocompleter, int featureNumber) throws IOException {
        String featureId = null;
        String country = null;
        ArrayList<String> featureTerms = new ArrayList<>();

        Document doc = new Document();
        
        SpatialDocument spatialDoc = new SpatialDocument(doc);
        // The context of the feature object, captured on its START_OBJECT, lets the geometry error
        // recovery find its way back to the feature's members.
        JsonStreamContext featureContext = jp.getParsingContext();
        
        // The layer's default country seeds the feature's country; an ontology country may replace
        // it later.
        if (layerConf.getDefaultCountry() != null)
        {
            country = addCountryField(doc, layerConf.getDefaultCountry());
        }

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String featFieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            // Every member is checked against the gnid columns first, whatever branch it takes
            // below. getText reads the value without moving the parser, and only text that
            // MGUtil.isInteger accepts is stored.
            if (layerConf.getGNIdArray().size() > 0)
            {
                for (String gnIdColumn : layerConf.getGNIdArray()) 
                {
                    if (gnIdColumn.equalsIgnoreCase(featFieldName))
                    {
                        String gnid = jp.getText();
                        if (MGUtil.isInteger(gnid))
                        {
                            // Stored for retrieval and indexed as a LongPoint for numeric queries.
                            StoredField gnidField = new StoredField("gnid", Long.parseLong(gnid));
                            doc.add(gnidField);

                            LongPoint gnidPointField = new LongPoint("gnid", Long.parseLong(gnid));
                            doc.add(gnidPointField);                        
                        }
                    }
                }
            }
            
            // The id may come from a top-level member or from properties. Both add an "id" field,
            // and the one read later sets featureId.
            if (layerConf.getIdColumn().equalsIgnoreCase(featFieldName)) {
                featureId = addIdField(doc, jp.getText().trim());
            } else if ("properties".equalsIgnoreCase(featFieldName)) {
                // A null properties value is a VALUE_NULL token whose text is "null", so it is
                // passed over.
                if ((jp.getCurrentToken() != null) && !"null".equalsIgnoreCase(jp.getCurrentToken().asString())) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {

                        String propField = jp.getCurrentName();
                        
                        // Names are trimmed and lowercased, so number-list entries, boost keys and
                        // ontology mappings must be lowercase to match. Names taken from a nested
                        // object below are used as they are.
                        if (propField != null)
                            propField = propField.trim().toLowerCase();
                        
                        String propValue = null;
                        JsonToken fieldValueToken = jp.nextToken();
                        // The value text is captured here because the nested-object loop may
                        // replace it.
                        String propText = jp.getText();
                        // A nested object gives its last member's name and value.
                        if (fieldValueToken == JsonToken.START_OBJECT) {
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                propField = jp.getCurrentName();
                                fieldValueToken = jp.nextToken();
                                propText = jp.getText();
                                jp.skipChildren();
                            }
                        }
                        // An array, or an object left as the value, is passed over and not indexed.
                        jp.skipChildren();
                        if (!fieldValueToken.isScalarValue()) {
                            continue;
                        }
                        // The indexed value is lowercased, while the id below keeps its original
                        // case.
                        propValue = propText.trim().toLowerCase();
                        
                        if (layerConf.getIdColumn().equalsIgnoreCase(propField)) {
                            featureId = addIdField(doc, propText.trim());
                        }

                        // if attribute is supposed to be exposed via ontology
                        // it should be indexed under ontology name and not column
                        // name. We check if ontologyMappings contain this attr.
                        // name, if found we add into index as such                        
                        if (layerConf.getOntologyMappings() != null && 
                                layerConf.getOntologyMappings().getOntologyMapping(propField) != null) {
                            String ontoCountry = addOntologyField(doc, propValue, 
                                    layerConf.getOntologyMappings().getOntologyMapping(propField));
                            
                            // A longer ontology country wins over the current one: with the
                            // default "us", a mapped value "united states" replaces it.
                            if (ontoCountry != null && (country == null || ontoCountry.length() > country.length()))
                            {
                                country = ontoCountry;
                            }
                        }
                        
                        // Values of columns in the number list are always indexed; other values
                        // are indexed only when MGUtil.isNumeric rejects them.
                        if (isIndexable(propField, layerConf.getNumberArray(), propValue)) 
                        {
                            float currentBoost = 1f;

                            if ( layerConf.getBoostValues().containsKey(propField) ) {
                                currentBoost = layerConf.getBoostValues().get(propField);
                            }

                            // If boost is 0 or less the term is ignored
                            if (currentBoost > 0) {
                                // add the field to the Lucene document
                                TextField field = new TextField("content", propValue, Field.Store.YES);
                                doc.add(field);
                                // One boost point is added per indexed term, and writeToIndex
                                // multiplies them into the document boost.
                                FloatPoint boostField = new FloatPoint("field_boost", currentBoost);
                                doc.add(boostField);                                

                                // collect the term for the autocomplete index
                                featureTerms.add(propValue);
                            }
                        }
                    }
                }
            } else if ("geometry".equalsIgnoreCase(featFieldName)) {
                try {
                    // srid is -1 when no "srs" preceded "features". A geometry failure is logged,
                    // the rest of the geometry is passed over, and the feature is kept without
                    // "mbr" and "srid".
                    JGeometry geom = SimpleGeoJsonParser.GeoJson2JGeometry(jp, (int)srid, spatialDoc);
                    // The bounding box is stored as comma-separated numbers, such as
                    // "1.0,2.0,5.0,8.0" for [1,2,5,8].
                    addStringField(doc, "mbr", getMBRString(geom.getMBR()));
                    addStringField(doc, "srid", geom.getSRID() + "");                    
                } catch (Exception ex) {
                    log.log(Level.WARNING, ex.toString(), ex);
                    // Tokens are read until the context is the feature object again, which happens
                    // on the geometry's closing token, so the outer loop resumes at the next
                    // member.
                    while (jp.getParsingContext() != featureContext) {
                        jp.nextToken();
                    }
                }
            } else {
                jp.skipChildren();
            }
        }
        
        // A feature with no id anywhere gets "key_" plus its 1-based position, stored but not
        // added to the searchable content.
        if (featureId == null)
        {
            featureId = addIdField(doc, "key_" + featureNumber, false);
        }
        
        // Terms go to the autocompleter only after the whole feature is read, so each carries the
        // final id and country even when those appear after properties.
        for (String term : featureTerms)
        {
            autocompleter.addTerm(term, layerConf.getLayerName(), featureId, country);
        }
        
        return spatialDoc;
    }

    private boolean isIndexable(String columnName, List<String> numberArray, String columnValue) {
        if ( numberArray.contains(columnName) ) {
            return true;
        } else {
            return !MGUtil.isNumeric(columnValue);
        }
    } 

    /**
     * A null MBR gives an empty string, which is still stored as "mbr".
     */
    private String getMBRString(double[] mbr) {
        StringBuilder mbrString = new StringBuilder();
        if (mbr != null) {
            String separator = "";
            for (double coordinate : mbr) {
                mbrString.append(separator);
                mbrString.append(coordinate);
                separator = ",";                
            }
        }
        
        return mbrString.toString();
    }
    
    private void addStringField(Document doc, String fieldName, String value) {
        StringField stringField = new StringField(fieldName, value, Field.Store.YES);
        doc.add(stringField);        
    }
    
    private String addIdField(Document doc, String id) {
        return addIdField(doc, id, true);
    }
    
    /**
     * The id is always stored; when it is searchable it is also indexed as content text.
     */
    private String addIdField(Document doc, String id, boolean isSearchable) {
        addStringField(doc, "id", id);
        if (isSearchable)
        {
            TextField idIndexField = new TextField("content", id, Field.Store.YES);
            doc.add(idIndexField);            
        }
        return id;
    }
    
    private String addCountryField(Document doc, String countryInfo) {
        TextField countryField = new TextField("country", countryInfo, Field.Store.YES);
        doc.add(countryField);
        return countryInfo;
    }
    
    /**
     * Adds the value once under each mapped ontology name, lowercased, and returns the value when
     * one of those names is "country", otherwise null. For mappings ["Country","Region"] and the
     * value "france", the fields country and region both get "france", and "france" is returned.
     */
    private String addOntologyField(Document doc, String columnValue, List<String> ontologyFields) {
        String country = null;
        
        for (String ontologyField : ontologyFields) {
            String fieldName = getLuceneIndexMappingForOntology(ontologyField);
            TextField textField = new TextField(fieldName, columnValue, Field.Store.YES);
            doc.add(textField);     
            if (fieldName.equalsIgnoreCase("country"))
            {
                country = columnValue;
            }
        }
        
        return country;
    }
    
    // TODO: Add more Lucene metadata fields if necessary right here
    private String getLuceneIndexMappingForOntology(String ontologyField) {
        
        return ontologyField.toLowerCase();
    }
    
    /**
     * Tracks the smallest and largest finite number added; both stay NaN until the first one, and
     * NaN or infinite input is ignored.
     */
    private class Range {
        double min = Double.NaN;
        double max = Double.NaN;

        public void add(double number) {
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                return;
            }
            if (Double.isNaN(min) || Double.compare(number, min) < 0) {
                min = number;
            }
            if (Double.isNaN(max) || Double.compare(number, max) > 0) {
                max = number;
            }
        }
    }
}
