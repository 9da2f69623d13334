/*
 * Builds one vector tile layer message from features fed one at a time. Each encodeFeature call
 * drops the feature unless its bounding box touches the tile, then encodes its geometry and turns
 * its attributes into pairs of key and value indices. Keys and values are deduplicated across the
 * whole layer, so a tag index refers to a position in tables that finishEncoding writes only at
 * the end. All encodeFeature calls must therefore come before finishEncoding.
 */
package oracle.sdovis.vt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SimpleFeatureI;
import oracle.mapviewer.share.SimpleGeometry;
import oracle.mapviewer.share.util.LogFactory;

public class LayerEncoder {
	private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	/**
	 * The list keeps keys in first-seen order and the map gives each key's position; that position
	 * is the tag index written into features.
	 */
	private ArrayList<String> uniqueKeys = new ArrayList<String>(32);
	/**
	 * Values are looked up by the Field's value cast to String, so the first Field stored for a
	 * given string decides the type that finishEncoding writes.
	 */
	private ArrayList<Field> uniqueValues = new ArrayList<Field>();
	private HashMap<String, Integer> uniqueKeysMap = new HashMap<String, Integer>();
	private HashMap<String, Integer> uniqueValuesMap = new HashMap<String, Integer>();

	private String layerName;

	private VectorTile vectorTile;
	private VectorTileProto.Tile.Layer.Builder lb;
	private long totalPoints = 0;
	/**
	 * Both counters appear only in the finishEncoding log; skipped counts only features whose
	 * geometry encoded to nothing, not those rejected earlier.
	 */
	private long totalEncodedFeatures = 0;
	private long totalSkippedFeatures = 0;

	public LayerEncoder(String layerName, VectorTile vt) {
		this.layerName = layerName;
		this.vectorTile = vt;
		this.lb = VectorTileProto.Tile.Layer.newBuilder();
		lb.setVersion(2);
		lb.setName(layerName);
	}

	/**
	 * Returns true only when the feature was added to the layer; a negative id leaves the feature
	 * without an id.
	 */
	public boolean encodeFeature(SimpleFeatureI feature, int id, String groupKeyAttr) {
		SimpleGeometry geometry = feature.getGeometry();
		if (geometry == null) {
			return false;
		}
		double[] mbr = geometry.getMbr();
		if (mbr == null || mbr.length < 4) {
			return false;
		}
		int dim = geometry.getDim();
		// With more than two dimensions the MBR holds all minimums then all maximums, so max x and
		// y are moved into slots 2 and 3; for dim 3, [x0,y0,z0,x1,y1,z1] gives slot 2 = x1 and
		// slot 3 = y1.
		if (dim > 2) {
			if (mbr.length < dim * 2) {
				log.warning("Invalid geometry MBR: dimension is " + dim + " but only has " + mbr.length + " values!");
				return false;
			}
			mbr[2] = mbr[dim];
			mbr[3] = mbr[dim + 1];
		}

		if (!vectorTile.anyinteract(mbr)) {
			return false;
		}

		VectorTileProto.Tile.Feature.Builder fb = VectorTileProto.Tile.Feature.newBuilder();
		if (id >= 0) {
			fb.setId(id);
		}

		VectorTileProto.Tile.GeomType type;
		switch (geometry.gtype) {
		case 1:
		case 5:
			type = VectorTileProto.Tile.GeomType.POINT;
			break;
		case 2:
		case 6:
			type = VectorTileProto.Tile.GeomType.LINESTRING;
			break;
		case 3:
		case 7:
			type = VectorTileProto.Tile.GeomType.POLYGON;
			break;
		// Other gtype codes are still encoded, typed UNKNOWN.
		default:
			type = VectorTileProto.Tile.GeomType.UNKNOWN;
			break;
		}

		fb.setType(type);

		// geometry encode
		GeometryEncoder geomEncoder = new GeometryEncoder(this.vectorTile);
		int[] geomEncoded = geomEncoder.encode(geometry);
		if (geomEncoded == null || geomEncoded.length == 0) {
			this.totalSkippedFeatures++;
			return false;
		}
		for (int i = 0; i < geomEncoded.length; i++) {
			fb.addGeometry(geomEncoded[i]);
		}
		// Upper-cased names let the group key check below ignore case.
		ArrayList<String> attrNames = new ArrayList<String>();
		// attributes
		Field[] attrs = feature.getAttributes();
		for (Field attr : attrs) {
			// Attributes with a null name or value add no tags.
			if (attr.getName() == null || attr.getValue() == null) {
				continue;
			}
			int keyIndex = addToUniqueKeyList(attr.getName());
			int valueIndex = addToUniqueValueList(attr);
			// Tags go in key, value pairs; a first feature with NAME="A" gets 0,0 and a later one
			// with NAME="B" gets 0,1.
			fb.addTags(keyIndex).addTags(valueIndex);
			attrNames.add(attr.getName().toUpperCase());
		}
		// add the group key attribute if the feature's attributes don't already include it
		if (groupKeyAttr != null && feature.getKey() != null) {
			if (!attrNames.contains(groupKeyAttr.toUpperCase())) {
				int keyIndex = addToUniqueKeyList(groupKeyAttr);
				int valueIndex = addToUniqueValueList(new Field(feature.getKey()));
				fb.addTags(keyIndex).addTags(valueIndex);
			}
		}
		lb.addFeatures(fb.build());
		this.totalEncodedFeatures++;
		return true;
	}

	/**
	 * Keys and values are written in index order so every tag index resolves.
	 */
	public VectorTileProto.Tile.Layer finishEncoding() {
		for (String key : this.uniqueKeys) {
			this.lb.addKeys(key);
		}
		for (Field field : this.uniqueValues) {
			this.lb.addValues(encodeFieldValue(field));
		}
        this.lb.setExtent(this.vectorTile.getTileScheme().getTileExtent());
		VectorTileProto.Tile.Layer layerMessage = this.lb.build();
		log.fine("======> " + this.vectorTile.getInfo() + ": features skipped: " + this.totalSkippedFeatures + ", encoded: " + this.totalEncodedFeatures);
		return layerMessage;
	}

	private VectorTileProto.Tile.Value encodeFieldValue(Field field) {
		VectorTileProto.Tile.Value.Builder vb = VectorTileProto.Tile.Value.newBuilder();
		// Types 1 to 4 become integers, 5 a float, 6 a double and 9 a boolean; all other types
		// become strings, with null written as an empty string.
		switch (field.getType()) {
		case 1:
		case 2:
		case 3:
		case 4:
			vb.setIntValue(field.getLong());
			break;
		case 5:
			vb.setFloatValue(field.getFloat());
			break;
		case 6:
			vb.setDoubleValue(field.getDouble());
			break;
		case 9:
			vb.setBoolValue(field.getBoolean());
			break;
		case 8:
			if (field.getString() == null)
				vb.setStringValue("");
			else
				vb.setStringValue(field.getString());
			break;
		default:
			if (field.getSvalue() == null)
				vb.setStringValue("");
			else
				vb.setStringValue(field.getSvalue());
			break;
		}
		return vb.build();
	}

	/**
	 * Returns the existing index, or the list size before appending, so the third distinct key
	 * gets 2.
	 */
	private int addToUniqueKeyList(String item) {
		int currentSize = this.uniqueKeys.size();
		Integer index = uniqueKeysMap.get(item);
		if (index != null) {
			return index.intValue();
		}
		this.uniqueKeys.add(item);
		uniqueKeysMap.put(item, new Integer(currentSize));
		return currentSize;
	}

	private int addToUniqueValueList(Field item) {
		int currentSize = this.uniqueValues.size();
		Integer index = uniqueValuesMap.get((String) item.getValue());
		if (index != null) {
			return index.intValue();
		}
		this.uniqueValues.add(item);
		uniqueValuesMap.put((String) item.getValue(), new Integer(currentSize));
		return currentSize;
	}
}
