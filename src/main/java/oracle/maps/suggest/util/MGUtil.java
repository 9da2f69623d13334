/*
 * Static helpers used throughout the suggest service. getRequest turns servlet parameters into an
 * MGRequest, parsing filterColumns against the shared ontology, and errorResponse and its helpers
 * write JSON or JSONP errors. The file helpers copy, delete, store and unzip repository folders,
 * and the layer configuration helpers read a layer's .config.json anew on each call.
 * createBIReport and filterLayer do the match work: the first turns delimited text into a report,
 * and the second streams a GeoJSON layer, keeping only the features a cached report matched to it.
 */
package oracle.maps.suggest.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.maps.suggest.MGRequest;
import oracle.maps.suggest.bi.BIEntry;
import oracle.maps.suggest.bi.BIReport;
import oracle.maps.suggest.filter.ListFilter;
import oracle.maps.suggest.ontology.GeoOntologyBuilder;
import oracle.maps.suggest.ontology.GeoTag;
import oracle.maps.suggest.ontology.OntologyMappingsForLayer;
import oracle.maps.suggest.repo.Layer;
import oracle.maps.suggest.repo.LayerConfig;
import oracle.maps.suggest.repo.LayerMetadata;
import oracle.maps.suggest.repo.Repository;
import oracle.maps.suggest.repo.RepositoryConfig;

import org.apache.commons.fileupload.FileItem;

/**
 * Static helpers of the suggest service: requests and responses, files, layer configurations,
 * value checks and the match helpers.
 */
public class MGUtil {

    private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");
    /**
     * Shared by all helpers; a Jackson mapper can be used from many threads once it is configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Groups: 1 leading sign or hemisphere, 2 degrees, 3 minutes, 4 seconds, 5 trailing
     * hemisphere. Groups 1 and 5 always take part, empty when absent. "-3.7", "48.85N",
     * "N 48 51 24" and "48\u00b051'24\"N" match.
     */
    private static final Pattern LAT_OR_LONG = Pattern.compile(
            "^\\s*([-+NSEWnsew]?)\\s*(\\d{1,3}(?:\\.\\d+)?)"
            + "(?:(?:\\s*[\u00b0:]\\s*|\\s+)(\\d{1,2}(?:\\.\\d+)?)"
            + "(?:(?:\\s*['\u2032:]\\s*|\\s+)(\\d{1,2}(?:\\.\\d+)?)\\s*[\"\u2033]?|\\s*['\u2032])?|\\s*\u00b0)?"
            + "\\s*([NSEWnsew]?)\\s*$");
    /**
     * matches() needs the whole string, so surrounding spaces fail; "12.", ".5" and "-3.5e-2"
     * pass, "e3" and "1.2.3" do not.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    /**
     * No instances; all members are static.
     */
    private MGUtil() {
    }

    // ------------------------------------------------------------------ requests and responses

    /**
     * Builds the request from the parameters named after MGRequest's properties. Returns null
     * when the request has no parameter at all. Absent parameters leave the defaults (tenantId
     * stays null). Without a layer parameter the error text is set that getlayer answers with.
     */
    public static MGRequest getRequest(HttpServletRequest request) {
        // A request without any parameters has nothing to read, so null is returned instead of a
        // default request.
        if (request.getParameterMap().isEmpty()) {
            return null;
        }
        MGRequest mgr = new MGRequest();
        set(request, "action", mgr::setAction);
        set(request, "tenantId", mgr::setTenantId);
        set(request, "data", mgr::setData);
        set(request, "dataUrl", mgr::setDataUrl);
        set(request, "format", mgr::setFormat);
        set(request, "delimiter", v -> {
            // Only the first character counts: ";;" gives ';'. An empty value keeps the default.
            if (!v.isEmpty()) mgr.setDelimiter(v.charAt(0));
        });
        set(request, "measureColumn", mgr::setMeasureColumn);
        set(request, "geoNameColumns", mgr::setGeoNameColumns);
        set(request, "geoNameIdColumn", mgr::setGeoNameIdColumn);
        set(request, "countryColumn", mgr::setCountryColumn);
        set(request, "lonLatColumns", mgr::setLonLatColumns);
        set(request, "matchLayer", mgr::setMatchLayer);
        set(request, "skipLayer", mgr::setSkipLayer);
        set(request, "matchCountry", mgr::setMatchCountry);
        set(request, "filterColumns", v -> {
            // The raw text is kept alongside the parsed filters.
            mgr.setFilterColumnsData(v);
            mgr.setFilterColumns(parseFilterColumns(v));
        });
        set(request, "includeMBR", v -> mgr.setIncludeMBR(Boolean.parseBoolean(v)));
        set(request, "resultsNumber", v -> mgr.setResultsNumber(Integer.parseInt(v.trim())));
        set(request, "layer", v -> mgr.setLayer(new Layer(v, null)));
        // Checked after the layer parameter was applied; the error is only recorded, and the
        // remaining parameters are still read.
        if (mgr.getLayer() == null) {
            mgr.setError("No layer specified.");
        }
        set(request, "filterKey", v -> {
            mgr.setFilter(true);
            mgr.setFilterData(v);
        });
        String acceptEncoding = request.getHeader("Accept-Encoding");
        // Any header value containing gzip, e.g. "gzip, deflate", counts.
        mgr.setGzipAccepted(acceptEncoding != null && acceptEncoding.contains("gzip"));
        return mgr;
    }

    private static void set(HttpServletRequest request, String name, Consumer<String> setter) {
        String value = request.getParameter(name);
        // Present but empty values are passed on; only a missing parameter is skipped.
        if (value != null) {
            setter.accept(value);
        }
    }

    /**
     * Reads filterColumns, a JSON object whose keys name ontology tags and whose values are
     * arrays of strings, e.g. {"country": ["France", "Spain"]}. Keys that name no tag are skipped.
     */
    private static ArrayList<ListFilter> parseFilterColumns(String json) {
        ArrayList<ListFilter> filters = new ArrayList<>();
        try {
            // Invalid JSON fails here, before any filter is made; a top-level array or other
            // non-object has no fields and gives no filters.
            mapper.readTree(json).fields().forEachRemaining(e -> {
                GeoTag tag = GeoOntologyBuilder.getSimpleOntology().getBestMatchTag(e.getKey());
                if (tag == null) {
                    log.log(Level.WARNING, "filterColumns names no geotag: {0}", e.getKey());
                    return;
                }
                ArrayList<String> values = new ArrayList<>();
                // Each array element becomes text, numbers included; a value that is not an array,
                // such as "France", gives a filter with no values.
                e.getValue().forEach(v -> values.add(v.asText()));
                filters.add(new ListFilter(tag, values));
            });
        } catch (IOException ex) {
            // The list, empty in this case, is still returned; the error is not passed on.
            log.log(Level.WARNING, "Invalid filterColumns parameter: {0}", json);
        }
        return filters;
    }

    /**
     * Writes the status and the message as JSON through the response's writer, wrapped as
     * "callback(...);" when a callback is given. 304 sends the status alone.
     */
    public static void errorResponse(HttpServletResponse response, int status, String message, String callback) {
        // The status is set even when writing the body fails later.
        response.setStatus(status);
        if (status == HttpServletResponse.SC_NOT_MODIFIED) {
            // A 304 must not carry a body.
            return;
        }
        // The content type is set before getWriter, so the UTF-8 charset applies to the writer.
        setResponseContentType(response, callback);
        try {
            PrintWriter out = response.getWriter();
            String json = formatErrorResponse(status, message);
            // The callback is written as given: "cb" gives cb({"status":404,...});.
            out.print(callback != null ? callback + "(" + json + ");" : json);
            out.flush();
        } catch (IOException ex) {
            // Only logged; the caller is not told that writing failed.
            log.log(Level.INFO, ex.toString(), ex);
        }
    }

    /**
     * @return e.g. {"status":404,"message":"Layer not found."}
     */
    public static String formatErrorResponse(int status, String message) {
        ObjectNode node = mapper.createObjectNode();
        node.put("status", status);
        // Jackson escapes the message, and a null message becomes "message":null.
        node.put("message", message);
        return node.toString();
    }

    /**
     * Keeps letters, digits, '_', '.' and '$'; null when nothing is left.
     */
    public static String cleanCallbackName(String callback) {
        if (callback == null) {
            return null;
        }
        // \w means ASCII letters, digits and '_', so "jQuery_1.cb()" becomes "jQuery_1.cb", and
        // "();" becomes empty and so null.
        callback = callback.replaceAll("[^\\w.$]", "");
        return callback.isEmpty() ? null : callback;
    }

    public static void setResponseContentType(HttpServletResponse response, String callback) {
        response.setContentType(callback == null ? "application/json;charset=UTF-8"
                : "application/javascript;charset=UTF-8");
    }

    /**
     * HTTP date (e.g. "Fri, 05 Dec 2014 20:19:51 GMT") to milliseconds; -1 when it cannot be read.
     */
    public static long parseDateHeader(String header) {
        try {
            // Surrounding spaces are trimmed; the other HTTP date forms are not accepted and give
            // -1.
            return ZonedDateTime.parse(header.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (DateTimeParseException ex) {
            return -1;
        }
    }

    // ------------------------------------------------------------------ files

    /**
     * @return a stream on the file, or null when it cannot be opened (missing file)
     */
    public static InputStream openFile(String fileName) {
        try {
            // The caller owns the stream and must close it. FileInputStream also fails this way
            // for a folder or an unreadable file.
            return new BufferedInputStream(new FileInputStream(fileName));
        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    public static String readTextFile(String fileName) throws IOException {
        // Invalid UTF-8 bytes become replacement characters rather than an error.
        return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
    }

    /**
     * Truncated to whole seconds, as HTTP dates carry them, so that If-Modified-Since with the
     * sent Last-Modified compares equal; 0 for a missing file.
     */
    public static long getFileLastModified(String fileName) {
        // E.g. 12345 ms becomes 12000.
        return new File(fileName).lastModified() / 1000 * 1000;
    }

    /**
     * Deletes the file or folder with everything in it; what cannot be deleted stays.
     */
    public static void deleteDirectory(File dir) {
        // Null for a plain file or when listing fails, so the recursion stops there.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDirectory(f);
            }
        }
        // Children go first, because a folder can only be deleted once it is empty; failures are
        // ignored.
        dir.delete();
    }

    /**
     * Copies a file or a folder tree. Entries (the source itself included) whose name is among
     * skipNames are not copied.
     */
    public static void copyDirectory(File source, File destination, String... skipNames) throws IOException {
        // Checked by name at every depth: skipping "index" drops every entry of that name anywhere
        // in the tree.
        if (Arrays.asList(skipNames).contains(source.getName())) {
            return;
        }
        if (source.isDirectory()) {
            // Existing folders are reused, and files already in them are left in place.
            destination.mkdirs();
            for (File f : source.listFiles()) {
                copyDirectory(f, new File(destination, f.getName()), skipNames);
            }
        } else {
            // Existing files at the destination are overwritten.
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies a repository folder into a new one without its index folders, which are rebuilt
     * there, and without the files named in filesToSkip (may be null).
     */
    public static void carryOverMapsDirectory(File source, File destination, List<String> filesToSkip) throws IOException {
        List<String> skip = new ArrayList<>(Arrays.asList(RepositoryConfig.getIndexFolderName(),
                RepositoryConfig.getAutoCompleteIndexFolderName()));
        if (filesToSkip != null) {
            skip.addAll(filesToSkip);
        }
        // The source folder itself is also skipped if its own name is in the list.
        copyDirectory(source, destination, skip.toArray(new String[0]));
    }

    /**
     * Writes the text (UTF-8) as folder/fileName, creating the folders.
     */
    public static void storeLayerInFileSystem(String folder, String fileName, String contents) throws IOException {
        File file = new File(folder, fileName);
        // fileName may hold subfolders, e.g. "a/b.json" creates folder/a first; an existing file
        // is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the uploaded file under its own name in the folder.
     */
    public static void storeLayerInFileSystem(String folder, FileItem item) throws IOException {
        // The upload is decoded as UTF-8 and written back as UTF-8.
        storeLayerInFileSystem(folder, item.getName(), item.getString("UTF-8"));
    }

    public static void unzipFile(String zipFile, String outputPath) throws IOException {
        // unzip closes the stream when done.
        unzip(new FileInputStream(zipFile), outputPath);
    }

    /**
     * Extracts folder/zipName, or when it is absent its numbered parts zipName.001, zipName.002,
     * ... read one after the other. No archive at all gives a FileNotFoundException.
     */
    public static void unzipSplittedFile(String folder, String zipName, String outputPath) throws IOException {
        File whole = new File(folder, zipName);
        Vector<InputStream> parts = new Vector<>();
        File part;
        // Parts are tried only while the whole archive is missing, from 001 up to the first gap:
        // with .001, .002 and .004 present, only the first two are read. %03d pads to three
        // digits, so part 1000 is named .1000.
        for (int i = 1; !whole.exists() && (part = new File(folder, String.format("%s.%03d", zipName, i))).exists(); i++) {
            parts.add(new FileInputStream(part));
        }
        // With no parts, the whole file is opened, which throws FileNotFoundException when it is
        // missing too.
        if (parts.isEmpty()) {
            unzipFile(whole.getPath(), outputPath);
        } else {
            // SequenceInputStream reads the parts back to back as one archive and closes each one
            // when it is exhausted.
            unzip(new SequenceInputStream(parts.elements()), outputPath);
        }
    }

    private static void unzip(InputStream in, String outputPath) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in))) {
            // getNextEntry also positions the stream at that entry's data.
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
                File file = new File(outputPath, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are created first, since an archive need not list its
                    // directory entries.
                    file.getParentFile().mkdirs();
                    // ZipInputStream reports end of input at the end of each entry, so this copies
                    // exactly one entry and leaves zis open.
                    Files.copy(zis, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // ------------------------------------------------------------------ layer configurations

    /**
     * Reads configFolder/layerName.config.json; a missing or unreadable file gives a missing node,
     * so every setting takes its default.
     */
    private static JsonNode readLayerConfig(String layerName, String configFolder) {
        File file = new File(configFolder, layerName + ".config.json");
        if (!file.exists()) {
            // A missing node answers every path() with another missing node, so asText(default)
            // returns the default throughout.
            return MissingNode.getInstance();
        }
        try {
            return mapper.readTree(file);
        } catch (IOException ex) {
            log.log(Level.WARNING, "Cannot read layer configuration " + file, ex);
            // A parse error is logged and treated like a missing file.
            return MissingNode.getInstance();
        }
    }

    /**
     * The settings used for indexing: the first of "keyColumns" as id column ("_id" by default),
     * "defaultCountry", "geoNameIdColumns", "numberColumns", "boostValues" and "ontologyMappings"
     * (column to list of ontology tags). Column names of numbers and boosts are lower-cased, as
     * the crawler compares them; lists and maps are empty when absent.
     */
    public static LayerConfig parseLayerConfig(String layerName, String configFolder) {
        // Each call reads the file anew, so edits on disk take effect at once; the getters below
        // each repeat the read.
        JsonNode node = readLayerConfig(layerName, configFolder);
        LayerConfig config = new LayerConfig();
        config.setLayerName(layerName);
        // Only the first key column is used; a string in place of an array has no element 0 and
        // gives "_id".
        config.setIdColumn(node.path("keyColumns").path(0).asText("_id"));
        config.setDefaultCountry(node.path("defaultCountry").asText(null));
        config.setGNIdArray(texts(node.path("geoNameIdColumns"), false));
        config.setNumberArray(texts(node.path("numberColumns"), true));
        Map<String, Float> boostValues = new HashMap<>();
        node.path("boostValues").fields().forEachRemaining(
                e -> boostValues.put(e.getKey().toLowerCase(), (float) e.getValue().asDouble()));
        config.setBoostValues(boostValues);
        OntologyMappingsForLayer mappings = new OntologyMappingsForLayer();
        node.path("ontologyMappings").fields().forEachRemaining(
                e -> e.getValue().forEach(tag -> mappings.addOntologyMapping(e.getKey(), tag.asText())));
        config.setOntologyMappings(mappings);
        return config;
    }

    private static List<String> texts(JsonNode array, boolean lowerCase) {
        List<String> list = new ArrayList<>();
        // A non-array gives an empty list; non-text elements become their text, so 5 becomes "5".
        array.forEach(n -> list.add(lowerCase ? n.asText().toLowerCase() : n.asText()));
        return list;
    }

    public static String getIdColumn(String layerName, String configFolder) {
        return parseLayerConfig(layerName, configFolder).getIdColumn();
    }

    public static List<String> getGeoNameIdColumn(String layerName, String configFolder) {
        return parseLayerConfig(layerName, configFolder).getGNIdArray();
    }

    public static OntologyMappingsForLayer getOntologyMappings(String layerName, String configFolder) {
        return parseLayerConfig(layerName, configFolder).getOntologyMappings();
    }

    /**
     * @return the layer's "keyGeoTag" lower-cased (e.g. "city"), or null
     */
    public static String getKeyGeoTagForLayer(String layerName, String configFolder) {
        // Read straight from the file, since parseLayerConfig does not carry this setting.
        String tag = readLayerConfig(layerName, configFolder).path("keyGeoTag").asText(null);
        return tag == null ? null : tag.toLowerCase();
    }

    // ------------------------------------------------------------------ repositories

    /**
     * @return the path of the repository's layer file with that display name (any case), or null
     */
    public static String getFileNameFromRepository(Repository repository, String displayName) {
        if (repository == null) {
            return null;
        }
        // When names differ only in case, the first layer in the repository's order wins.
        for (Layer layer : repository.getIndexManager().getLayersFromRepository()) {
            if (layer.getDisplayName().equalsIgnoreCase(displayName)) {
                return layer.getFileName();
            }
        }
        return null;
    }

    /**
     * @return the metadata of the indexed layer with that display name, or null
     */
    public static LayerMetadata getLayerMetadata(String displayName, Repository repository) {
        if (repository == null) {
            return null;
        }
        Layer layer = repository.getIndexManager().getLayer(displayName);
        // Both steps answer null when nothing matches, so a layer without metadata also gives
        // null.
        return layer == null ? null : repository.getIndexManager().getLayerMetadata(layer);
    }

    // ------------------------------------------------------------------ values

    /**
     * True for a decimal number such as "12", "-3.5" or "1e3".
     */
    public static boolean isNumeric(String value) {
        // Null gives false instead of an exception.
        return value != null && NUMBER.matcher(value).matches();
    }

    /**
     * True when the value parses as a long.
     */
    public static boolean isInteger(String value) {
        try {
            // Long range only: "+5" passes; a 20-digit number, "1.0" and null fail.
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * @return the digest as lower-case hexadecimal
     */
    public static String getHashKey(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // %02x prints a byte as two unsigned hex digits, so {0x0a, -1} gives "0aff"; the
            // result is twice as long as the digest.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static Matcher getLatOrLongMatcher(String value) {
        // A new matcher on each call, since a matcher holds state and cannot be shared between
        // threads. Call matches() before reading groups. Groups 3 and 4 are null when minutes or
        // seconds are absent, and only digit counts are checked, not whether minutes stay below
        // 60.
        return LAT_OR_LONG.matcher(value);
    }

    // ------------------------------------------------------------------ match helpers

    /**
     * Builds the report from the request's data, or from the text at dataUrl when data is absent,
     * split into lines and by the delimiter; the first line names the columns. A report with at
     * least one row is handed to mgr.setFormattedData and returned; otherwise null.
     */
    public static BIReport createBIReport(MGRequest mgr) {
        String text = mgr.getData();
        // data wins over dataUrl; a failed read is logged and treated as no data.
        if (text == null && mgr.getDataUrl() != null) {
            try {
                text = new String(readAllBytes(new URL(mgr.getDataUrl()).openStream()), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                log.log(Level.WARNING, "Cannot read dataUrl " + mgr.getDataUrl(), ex);
            }
        }
        if (text == null) {
            return null;
        }
        // Handles both line endings; split drops trailing empty lines.
        String[] lines = text.split("\r?\n");
        // Quoted so that delimiters such as '|' or '.' are taken literally, not as regex.
        String delimiter = Pattern.quote(String.valueOf(mgr.getDelimiter()));
        BIReport report = new BIReport();
        report.setColumnNames(splitLine(lines[0], delimiter));
        for (int i = 1; i < lines.length; i++) {
            // Blank lines inside the data are skipped, not turned into empty rows.
            if (!lines[i].trim().isEmpty()) {
                BIEntry entry = new BIEntry();
                entry.setValues(splitLine(lines[i], delimiter));
                report.addData(entry);
            }
        }
        // "name,pop\nParis,2\n\n" gives one row; text with only a header, or empty text, gives
        // null.
        if (report.getData().isEmpty()) {
            return null;
        }
        mgr.setFormattedData(report);
        return report;
    }

    private static String[] splitLine(String line, String delimiter) {
        // Limit -1 keeps trailing empty fields, so "a,," gives three values. Row lengths are not
        // checked against the header.
        String[] values = line.split(delimiter, -1);
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }

    /**
     * Copies the layer's GeoJSON from in to out keeping only the features whose keys the cached
     * report of the request's filter key placed in the requested layer. A feature's key is read
     * as the crawler reads it: the layer's key column, as a feature member or a property, else
     * "key_" and its 1-based number. Out is flushed, not closed.
     *
     * @throws IOException also when no report is cached under the filter key
     */
    public static void filterLayer(MGRequest mgr, InputStream in, OutputStream out,
                                   Map<String, BIReport> filterCache) throws IOException {
        // String.valueOf turns a missing filter key into "null", which is then looked up like any
        // other key.
        BIReport report = filterCache.get(String.valueOf(mgr.getFilterData()));
        if (report == null) {
            throw new IOException("No match found for filterKey " + mgr.getFilterData());
        }
        String layerName = mgr.getLayer().getDisplayName();
        Set<String> keys = new HashSet<>();
        Layer layer = null;
        for (BIEntry entry : report.getData()) {
            // Rows matched to another layer, or to none, are left out; the last matching row's
            // layer supplies the configuration.
            if (entry.getCandidate() != null && entry.getCandidate().getDisplayName().equalsIgnoreCase(layerName)) {
                layer = entry.getCandidate();
                keys.add(entry.getGeoKey());
            }
        }
        // With no matching row the key set is empty, so every feature is dropped whatever the key
        // column.
        String idColumn = layer == null ? "_id" : getIdColumn(layer.getDisplayName(),
                RepositoryConfig.getConfigFolderFor(new File(layer.getFileName()).getParent()));
        JsonFactory factory = mapper.getFactory();
        JsonParser jp = factory.createParser(in);
        // AUTO_CLOSE_TARGET is off, so the generator does not close out; the caller keeps it.
        JsonGenerator json = factory.createGenerator(out).disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        // Moves onto the start of the root object; the input must be a JSON object.
        jp.nextToken();
        json.writeStartObject();
        // Stops at the root's END_OBJECT.
        while (jp.nextToken() == JsonToken.FIELD_NAME) {
            String fieldName = jp.getCurrentName();
            // Steps onto the value, so that the feature loop or copyCurrentStructure starts there.
            jp.nextToken();
            json.writeFieldName(fieldName);
            if ("features".equals(fieldName)) {
                json.writeStartArray();
                // n counts every feature, kept or not, so "key_" + n is the feature's position in
                // the file; the loop ends when the next token is not the start of an object,
                // normally at the array's end.
                for (int n = 1; jp.nextToken() == JsonToken.START_OBJECT; n++) {
                    // Only one feature is held in memory at a time.
                    JsonNode feature = jp.readValueAsTree();
                    // A top-level member wins over properties; a third feature with neither gets
                    // "key_3".
                    JsonNode key = feature.has(idColumn) ? feature.get(idColumn) : feature.path("properties").get(idColumn);
                    // The key text is trimmed before the lookup.
                    if (keys.contains(key == null ? "key_" + n : key.asText().trim())) {
                        json.writeTree(feature);
                    }
                }
                json.writeEndArray();
            } else {
                // Other members, such as "type", are copied unchanged.
                json.copyCurrentStructure(jp);
            }
        }
        json.writeEndObject();
        json.flush();
    }
}
