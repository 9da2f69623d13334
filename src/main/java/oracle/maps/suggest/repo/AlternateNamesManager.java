/*
 * Builds a JSON file of alternate place names for every geoname id found in the repository's layer
 * files. getAllGeoNameIds streams each configured GeoJSON layer and collects numeric ids from the
 * layer's configured id columns. extractNamesFromDB then runs one SQLite query per distinct id for
 * the supported languages. writeJson serialises the resulting map. The three steps must run in
 * that order and share only the repository configuration, which supplies the file names, folders
 * and output path.
 */
package oracle.maps.suggest.repo;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.maps.suggest.util.MGUtil;

public class AlternateNamesManager {
    
    Repository repository;
    /**
     * Each entry becomes one bound parameter of the IN clause, so these 22 codes plus the entity
     * id give 23 parameters per query; rows match only on these exact strings.
     */
    private static final String[] supportedLanguages = new String[]{"en", "ja", "zh", "zh-CN", "de", "fr", "es", "it", "pt", "ko", 
                                                                    "zh-TW", "cs", "nl", "hu", "pl", "ru", "da", "fi", "no", "ro", "sv", "tr"};

    public AlternateNamesManager(Repository repo) {
        repository = repo;
    }

    /**
     * Only fields that sit directly inside a feature object are compared with the id columns;
     * nested values such as a properties object are jumped over by skipChildren. The list may hold
     * the same id more than once, from repeated fields or several layers.
     */
    private ArrayList<Integer> getAllGeoNameIds() throws IOException {

        ArrayList<Integer> geoNamesList = new ArrayList<>();
        String[] layerFileNames;
        List<String> gnIdColumnArray;
        // Declared outside the loop so the error message names the file whose path was built last;
        // it stays null if the failure comes before any path is built.
        StringBuilder fileNameFullPath = null;
        InputStream fis;
        JsonParser jp;

        layerFileNames = repository.getConfig().getLayerFileNames();
        try {
            for (String fileName : layerFileNames) {
                String layerName = getLayerName(fileName);
                // An empty column list still lets the layer be parsed, but no ids are taken from
                // it.
                gnIdColumnArray = MGUtil.getGeoNameIdColumn(layerName, repository.getConfig().getConfigRootFolder());
                fileNameFullPath = new StringBuilder(repository.getConfig().getRepositoryRootFolder());
                fileNameFullPath.append(File.separator);
                fileNameFullPath.append(fileName);
                fis = MGUtil.openFile(fileNameFullPath.toString());
                jp = new JsonFactory().createJsonParser(new InputStreamReader(fis, "UTF-8"));
                jp.nextToken(); // START_OBJECT of the root
                // Walks the root object's fields; every field other than "features" is skipped
                // whole.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String featFieldName = jp.getCurrentName();
                    jp.nextToken(); // moving on to value
                    if ("features".equals(featFieldName)) {
                        // Loop on FeatureCollection array 
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            // Loop on Feature objects 
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                featFieldName = jp.getCurrentName();
                                jp.nextToken(); // moving on to value
                                if (gnIdColumnArray.size() > 0) {
                                    for(String gnIdColumn: gnIdColumnArray){
                                        // Field names match case-insensitively, so a column "GNID"
                                        // matches a field "gnid". If two configured columns match
                                        // the same field, the id is added twice; the duplicate
                                        // check in extractNamesFromDB removes it.
                                        if (gnIdColumn.equalsIgnoreCase(featFieldName)) {
                                            String id = jp.getText();
                                            if (MGUtil.isNumeric(id)) {
                                                geoNamesList.add(Integer.valueOf(id));
                                            }
                                        }
                                    }
                                }
                                
                                // On a scalar value this does nothing. On an object or array it
                                // moves to the matching end token, so the next nextToken lands on
                                // the following field name.
                                jp.skipChildren();
                            }
                        }
                    } else {
                        // Skipping other fields
                        jp.skipChildren();
                    }
                }
                jp.close();
            }
        } catch (Exception e) {
            // Every failure, including malformed JSON and a bad layer file name, reaches the
            // caller as one IOException.
            throw new IOException("Cannot read the geoname ids of layer file " + fileNameFullPath, e);
        }

        return geoNamesList;
    }

    private String getLayerName(String fileName) {
        // Returns the text before the first ".json", so "roads.json" gives "roads". A name without
        // ".json" makes indexOf return -1 and substring throw, and getAllGeoNameIds wraps that in
        // an IOException.
        return fileName.substring(0, fileName.indexOf(".json"));
    }
    
    /**
     * A null list or a missing alternateNames.db yields an empty map, not an error. Every distinct
     * id gets an entry, even if its list of names is empty.
     */
    private HashMap<Integer, ArrayList<AlternateName>> extractNamesFromDB(ArrayList<Integer> geoNamesList) throws SQLException {
        
        HashMap<Integer, ArrayList<AlternateName>> alternateNamesMap = new HashMap();
        
        if (geoNamesList == null) {
            return alternateNamesMap;
        }
        
        Connection geoNamesConnection = null;
        String dbPath = repository.getConfig().getGeoNamesFolder() + File.separator + "alternateNames.db";
        File dbFile = new File(dbPath);
        
        if (dbFile.exists()) {
            try {
                try {
                    // A failure to load the driver is ignored here; getConnection then throws
                    // SQLException if no driver accepts the sqlite URL.
                    Class.forName("org.sqlite.JDBC");
                } catch (ClassNotFoundException e) {}

                geoNamesConnection = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
                if (geoNamesConnection != null) {
                    for (Integer geoNameId: geoNamesList) {
                        // Repeated ids are queried only once; the first result is kept.
                        if (!alternateNamesMap.containsKey(geoNameId)) {
                            alternateNamesMap.put(geoNameId, searchAlternateNames(geoNamesConnection, geoNameId, supportedLanguages));
                        }
                    }
                }
            } finally {
                // Close errors are swallowed so they cannot replace an exception thrown by a
                // query.
                if (geoNamesConnection != null) {
                    try {
                        geoNamesConnection.close();
                    } catch (SQLException ex) {}
                }
            }
        }
        
        return alternateNamesMap;
    }
    
    /**
     * Runs one parameterised query per call and keeps the name and language of each returned row.
     * A null connection gives an empty list.
     */
    private ArrayList<AlternateName> searchAlternateNames(Connection geoNamesConnection, Integer geoNameId, String[] languages) throws SQLException {

        ArrayList<AlternateName> result = new ArrayList<>();
        
        if (geoNamesConnection != null) {
            String tableName = "alternateNames";
            PreparedStatement stmt = null;
            ResultSet rs;
            int paramCounter = 1;

            try {
                String languageParams = getQuestionMarksForLanguages(languages.length);
                String query = "SELECT * FROM " + tableName + " WHERE entity=? AND type IN (" + languageParams + ") ORDER BY entity ASC";
                stmt = geoNamesConnection.prepareStatement(query);
                // Parameter 1 is the entity. Parameters 2 onwards are the languages in array
                // order, matching the marks built by getQuestionMarksForLanguages.
                stmt.setInt(paramCounter++, geoNameId);

                for (String currentLanguage : languages) {
                    stmt.setString(paramCounter++, currentLanguage);
                }

                rs = stmt.executeQuery();

                while (rs.next()) {
                    // Column 2 holds the name and column 3 the language. Both are lowercased, so a
                    // row matched as "zh-CN" is written with language "zh-cn". A row without a name
                    // is passed over.
                    if (rs.getString(2) == null) {
                        continue;
                    }
                    String name = rs.getString(2).toLowerCase();
                    String language = rs.getString(3).toLowerCase();
                    result.add(new AlternateName(language, name));
                }
            } finally {
                // Closing the statement also closes its result set.
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
        return result;
    }
    
    /**
     * For 3 languages the loop appends ",?" twice after the first mark, giving "?,?,?". A count of
     * 0 or less still returns a single "?".
     */
    private String getQuestionMarksForLanguages(int numberOfLanguages) {
        StringBuilder questionMarks = new StringBuilder("?");

        for (int langCounter = 1; langCounter < numberOfLanguages; langCounter++) {
            questionMarks.append(",?");
        }

        return questionMarks.toString();
    }
    
    /**
     * Writes {"_alternateNames":[{"_gnid":n,"_names":[{"_lang":..,"_name":..}]}]}. Entries come in
     * HashMap iteration order, not in the order the ids were found. A null map writes nothing at
     * all.
     */
    private void writeJson(HashMap<Integer, ArrayList<AlternateName>> alternateNamesMap) throws IOException {
        if(alternateNamesMap != null) {
            JsonGenerator json = null;
            try {
                new File(repository.getConfig().getGeoNamesFolder()).mkdirs();
                // Creates the output file or truncates an existing one, after mkdirs has ensured
                // that the geoNames folder exists.
                PrintWriter writer = new PrintWriter(repository.getConfig().getAlternateNamesFile(), "UTF-8");
                json = new JsonFactory().createGenerator(writer);
                json.useDefaultPrettyPrinter();
                json.writeStartObject();
                json.writeFieldName("_alternateNames");
                json.writeStartArray();
                for(Integer gnid: alternateNamesMap.keySet()) {
                    json.writeStartObject();
                    json.writeFieldName("_gnid");
                    json.writeNumber(gnid);
                    json.writeFieldName("_names");
                    json.writeStartArray();
                    for(AlternateName currentName: alternateNamesMap.get(gnid)) {
                        json.writeStartObject();
                        json.writeFieldName("_lang");
                        json.writeString(currentName.getLanguage());
                        json.writeFieldName("_name");
                        json.writeString(currentName.getName());
                        json.writeEndObject();
                    }
                    json.writeEndArray();
                    json.writeEndObject();
                }
                json.writeEndArray();
                json.writeEndObject();
                json.flush();
                // A PrintWriter keeps its write errors to itself until asked.
                if (writer.checkError()) {
                    throw new IOException("Cannot write " + repository.getConfig().getAlternateNamesFile());
                }
            } finally {
                if (json != null) {
                    try {
                        // By Jackson's default, closing the generator also closes the PrintWriter
                        // beneath it.
                        json.close();
                    } catch (IOException ex) {}
                }
            }
        }
    }

    /**
     * If the database is absent, this still writes a file with an empty _alternateNames array. A
     * layer file that cannot be read, or a database that cannot be queried, fails before the file is
     * written.
     */
    public void generateAlternateNamesJsonFile() throws IOException, SQLException {
        // Each step consumes the previous step's result, so the order cannot change.
        ArrayList<Integer> gnids = getAllGeoNameIds();
        HashMap<Integer, ArrayList<AlternateName>> alternateNamesFromDB = extractNamesFromDB(gnids);
        writeJson(alternateNamesFromDB);
    }
    
    /**
     * args[0] is passed to the Repository constructor. After running the same three steps as
     * generateAlternateNamesJsonFile, main reads the file back and prints the names found for a
     * few sample ids.
     */
    public static void main(String... args) throws IOException, SQLException {
        Repository rep = new Repository(args[0], false);
        AlternateNamesManager altNames = new AlternateNamesManager(rep);
        ArrayList<Integer> gnids = altNames.getAllGeoNameIds();
        HashMap<Integer, ArrayList<AlternateName>> alternateNamesFromDB = altNames.extractNamesFromDB(gnids);
        altNames.writeJson(alternateNamesFromDB);

        // Each id is compared with the textual form of the numeric _gnid node, so "2523083"
        // matches the number 2523083. "-1" and "0" go through the same lookup.
        String[] gnidFields = {"2523083", "-1", "0", "2419622", "4005539"};
        ArrayList<String> result = new ArrayList<>();

        try {

            InputStream gnidStream = MGUtil.openFile(rep.getConfig().getAlternateNamesFile());
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(gnidStream);
            JsonNode resultNode;
            JsonNode gnidNode;
            JsonNode namesNode;
            JsonNode alternateNamesNode = rootNode.get("_alternateNames");
            Iterator<JsonNode> jsonNodes;
            boolean dataFound;

            for (String gnid : gnidFields) {

                jsonNodes = alternateNamesNode.elements();
                dataFound = false;

                // The search stops at the first entry whose _gnid matches, so only that entry's
                // names are collected.
                while (jsonNodes.hasNext() && !dataFound) {
                    resultNode = jsonNodes.next();
                    gnidNode = resultNode.findValue("_gnid");

                    if (gnidNode != null && gnidNode.toString().equals(gnid)) {
                        dataFound = true;
                        namesNode = resultNode.findValue("_names");
                        if (namesNode != null) {

                            for (JsonNode currentName : namesNode) {
                                // toString on a text node keeps the JSON quotation marks, so each
                                // printed name appears in quotes.
                                result.add((currentName.get("_name")).toString());
                            }
                        }
                    }

                }

            }
        } catch (IOException ex) {
            // A failure to read the file is logged, and whatever was collected before it is still
            // printed.
            Logger.getLogger(IndexManager.class.getName()).log(Level.SEVERE, null, ex);
        }

        System.out.println("Results: " + result.toString());
        System.out.println("Finish!");
    }
/**
 * An inner class holding one language and name pair as produced by searchAlternateNames. Each
 * instance is bound to its enclosing manager because the class is not static.
 */
private class AlternateName {

        private String language;
        private String name;

        public AlternateName(String language, String name) {
            this.language = language;
            this.name = name;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
