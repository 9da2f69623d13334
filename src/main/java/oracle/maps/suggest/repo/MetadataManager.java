/*
 * Keeps a map from layer file name to its metadata, in insertion order, and persists it as one
 * JSON file in a folder. loadMetadata replaces the map wholesale from the file, saveMetadata
 * writes every entry plus a save timestamp, and the other methods read and change the map in
 * between. Callers must save after changes, since nothing is written automatically.
 */
package oracle.maps.suggest.repo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the metadata of the indexed layers, keyed by layer file name. It is saved as JSON in the
 * index root folder, with the time of the save, and loaded back from there.
 */
public class MetadataManager {
    private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");
    private static final String METADATA_FILE = "metadata.json";
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * A LinkedHashMap, so entries are saved in the order they were first added; replacing a key
     * keeps its place.
     */
    private Map<String, LayerMetadata> metadata = new LinkedHashMap<>();
    private long lastSaveTime = 0;

    /**
     * Replaces the metadata held with the one saved in the folder. Nothing is held, and the save
     * time is 0, when the folder has no metadata file or it cannot be read.
     */
    public void loadMetadata(String folder) {
        // A new map rather than clear(): collections handed out before keep showing the old
        // entries.
        metadata = new LinkedHashMap<>();
        lastSaveTime = 0;
        File file = new File(folder, METADATA_FILE);
        if (!file.exists()) {
            return;
        }
        try {
            JsonNode root = mapper.readTree(file);
            // path gives a missing node when "layers" is absent, and iterating that yields
            // nothing.
            for (JsonNode node : root.path("layers")) {
                LayerMetadata lm = new LayerMetadata(new Layer(node.path("layer").textValue(),
                        node.path("file").textValue(), node.path("config").textValue()));
                // Absent numbers read as 0 and absent texts as null, so a saved entry without srid
                // loads as 0, not the -1 default.
                lm.setLastIndexDate(node.path("lastIndexDate").asLong());
                lm.setNumFeatures(node.path("numFeatures").asInt());
                lm.setSrid(node.path("srid").asLong());
                lm.setGeomType(node.path("geomType").asInt());
                lm.setJsonGeomType(node.path("jsonGeomType").textValue());
                JsonNode mbr = node.path("mbr");
                // Stored as [minX, minY, maxX, maxY] and turned into origin plus size: [0, 10, 4,
                // 16] gives x 0, y 10, width 4, height 6. Any other length leaves the MBR null.
                if (mbr.size() == 4) {
                    lm.setMbr(new Rectangle2D.Double(mbr.get(0).asDouble(), mbr.get(1).asDouble(),
                            mbr.get(2).asDouble() - mbr.get(0).asDouble(), mbr.get(3).asDouble() - mbr.get(1).asDouble()));
                }
                addMetadata(lm);
            }
            // Read after the layers, so a failure leaves the save time at 0.
            lastSaveTime = root.path("saved").asLong();
        } catch (IOException ex) {
            log.log(Level.WARNING, "Cannot read layer metadata from " + file, ex);
            // Drops the layers already loaded, so a broken file never leaves a partial map.
            metadata.clear();
        }
    }

    /**
     * Writes the metadata held into the folder, which must exist. The MBR is written as minX,
     * minY, maxX, maxY.
     */
    public void saveMetadata(String folder) {
        // Taken before writing, so the file's "saved" value and lastSaveTime agree.
        long now = System.currentTimeMillis();
        ObjectNode root = mapper.createObjectNode();
        root.put("saved", now);
        ArrayNode layers = root.putArray("layers");
        for (LayerMetadata lm : metadata.values()) {
            ObjectNode node = layers.addObject();
            node.put("layer", lm.getLayer().getDisplayName());
            node.put("file", lm.getLayer().getFileName());
            node.put("config", lm.getLayer().getConfigFileName());
            node.put("lastIndexDate", lm.getLastIndexDate());
            node.put("numFeatures", lm.getNumFeatures());
            node.put("srid", lm.getSrid());
            node.put("geomType", lm.getGeomType());
            // A null type is written as JSON null.
            node.put("jsonGeomType", lm.getJsonGeomType());
            Rectangle2D mbr = lm.getMbr();
            if (mbr != null) {
                node.putArray("mbr").add(mbr.getMinX()).add(mbr.getMinY()).add(mbr.getMaxX()).add(mbr.getMaxY());
            }
        }
        try {
            mapper.writeValue(new File(folder, METADATA_FILE), root);
            // Updated only when the write succeeded; a failure is logged, not thrown.
            lastSaveTime = now;
        } catch (IOException ex) {
            log.log(Level.SEVERE, "Cannot save layer metadata in " + folder, ex);
        }
    }

    /**
     * Milliseconds of the last save, 0 if the metadata was never saved.
     */
    public long getLastMetadataSaveTime() {
        return lastSaveTime;
    }

    /**
     * Replaces any metadata held for the same layer file.
     */
    public void addMetadata(LayerMetadata lm) {
        // Keyed by file name, so two layers sharing a file share one entry.
        metadata.put(lm.getLayer().getFileName(), lm);
    }

    public void removeMetadata(String layerFileName) {
        metadata.remove(layerFileName);
    }

    public LayerMetadata getMetadata(String layerFileName) {
        return metadata.get(layerFileName);
    }

    public LayerMetadata getMetadata(Layer layer) {
        return getMetadata(layer.getFileName());
    }

    public Collection<String> getAllMetadataLayerFileNames() {
        // Live views of the map: changes through them affect it, and after loadMetadata they no
        // longer reflect what is held.
        return metadata.keySet();
    }

    public Collection<LayerMetadata> getAllMetadata() {
        return metadata.values();
    }
}
