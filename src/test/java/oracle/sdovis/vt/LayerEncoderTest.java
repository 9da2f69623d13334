/*
 * Checks that LayerEncoder builds one vector tile layer from features and that GeometryEncoder
 * turns world coordinates into tile commands. The first test parses the finished layer back from
 * protobuf bytes and compares its keys, values, tags and geometry. The second test calls
 * GeometryEncoder directly. Geometry is compared as text made by decode.
 */
package oracle.sdovis.vt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SimpleFeatureI;
import oracle.mapviewer.share.SimpleGeometry;

public class LayerEncoderTest {

	/**
	 * Record components carry getter names, so the generated accessors getGeometry, getAttributes
	 * and getKey are what this record offers SimpleFeatureI.
	 */
	record Feature(SimpleGeometry getGeometry, Field[] getAttributes, String getKey) implements SimpleFeatureI {
	}

	// zoom 1 tile (1, 0) covers x 0..180, y 0..90; tile x = lon / 180 * 4096, tile y = (90 - lat) / 90 * 4096
	private final VectorTile tile = new VectorTile(new TileScheme(-180, -90, 180, 90, 4096), 1, 1, 0);

	@Test
	public void encodesFeaturesOfOneTile() throws Exception {
		LayerEncoder encoder = new LayerEncoder("cities", tile);
		// Point 45,45 maps to 45 / 180 * 4096 = 1024 and (90 - 45) / 90 * 4096 = 2048, the
		// M1024,2048 checked below.
		Feature point = new Feature(new SimpleGeometry(1, 2, new double[] { 45, 45 }), new Field[] {
				new Field("name", "Paris"), new Field("pop", 2100000), new Field("area", 105.4), new Field("capital", true) }, "K1");
		// exterior ring counter-clockwise in world coordinates, hole clockwise
		Feature polygon = new Feature(new SimpleGeometry(3, 2,
				new double[] { 45, 22.5, 135, 22.5, 135, 67.5, 45, 67.5, 45, 22.5 },
				new double[] { 67.5, 33.75, 67.5, 56.25, 112.5, 56.25, 112.5, 33.75, 67.5, 33.75 }),
				new Field[] { new Field("name", "Box"), new Field("pop", 2100000), new Field("capital", true) }, "K2");
		// Longitude -100 lies outside the tile's x range 0..180, so encodeFeature must return
		// false and add no keys or values.
		Feature outside = new Feature(new SimpleGeometry(1, 2, new double[] { -100, 45 }),
				new Field[] { new Field("name", "Outside"), new Field("note", "x") }, "K3");
		assertTrue(encoder.encodeFeature(point, 1, "gkey"));
		assertTrue(encoder.encodeFeature(polygon, 2, "gkey"));
		assertFalse(encoder.encodeFeature(outside, 3, "gkey"));

		byte[] bytes = VectorTileProto.Tile.newBuilder().addLayers(encoder.finishEncoding()).build().toByteArray();
		VectorTileProto.Tile.Layer layer = VectorTileProto.Tile.parseFrom(bytes).getLayers(0);
		assertEquals(4096, layer.getExtent());
		// The last key is the name passed to encodeFeature, and its values are each feature's
		// getKey, K1 and K2.
		assertEquals(List.of("name", "pop", "area", "capital", "gkey"), layer.getKeysList());
		// the one field set in each value: string, int, double, bool
		assertEquals(List.of("Paris", 2100000L, 105.4, true, "K1", "Box", "K2"),
				layer.getValuesList().stream().map(v -> v.getAllFields().values().iterator().next()).toList());
		assertEquals(2, layer.getFeaturesCount());
		VectorTileProto.Tile.Feature f1 = layer.getFeatures(0), f2 = layer.getFeatures(1);
		assertEquals(1, f1.getId());
		assertEquals(VectorTileProto.Tile.GeomType.POINT, f1.getType());
		assertEquals(List.of(0, 0, 1, 1, 2, 2, 3, 3, 4, 4), f1.getTagsList());
		assertEquals("M1024,2048", decode(f1.getGeometryList()));
		assertEquals(VectorTileProto.Tile.GeomType.POLYGON, f2.getType());
		// Pairs read name=Box (5), pop (1), capital=true (3) and gkey=K2 (6): equal values are
		// stored once and reused.
		assertEquals(List.of(0, 5, 1, 1, 3, 3, 4, 6), f2.getTagsList());
		// exterior ring clockwise in tile coordinates (y down, positive area), hole counter-clockwise
		assertEquals("M1024,1024 L3072,1024 L3072,3072 L1024,3072 Z M2560,2560 L2560,1536 L1536,1536 L1536,2560 Z",
				decode(f2.getGeometryList()));
	}

	@Test
	public void keepsWindingLinesAndDropsCollapsedGeometry() {
		// With three ordinates per point, 0,90,5 and 180,0,7 map to 0,0 and 4096,4096; 10,10 and
		// 10.001,10.001 both land near x 227.6, y 3640.9.
		GeometryEncoder encoder = new GeometryEncoder(tile);
		// exterior ring already clockwise in tile coordinates: kept as given, without the closing point
		assertEquals("M1024,3072 L1024,1024 L3072,1024 L3072,3072 Z", decode(encoder.encode(new SimpleGeometry(7, 2,
				new double[] { 45, 22.5, 45, 67.5, 135, 67.5, 135, 22.5, 45, 22.5 }))));
		// third ordinate ignored, no ClosePath
		assertEquals("M0,0 L4096,4096", decode(encoder.encode(new SimpleGeometry(2, 3, new double[] { 0, 90, 5, 180, 0, 7 }))));
		// a line whose points round to one tile coordinate, a ring of no area in tile coordinates
		assertArrayEquals(new int[0], encoder.encode(new SimpleGeometry(2, 2, new double[] { 10, 10, 10.001, 10.001 })));
		// Every point has latitude 90, so tile y is 0 throughout and the ring has no area.
		assertArrayEquals(new int[0], encoder.encode(new SimpleGeometry(3, 2, new double[] { 0, 90, 45, 90, 90, 90 })));
	}

	private static String decode(List<Integer> commands) {
		// Unboxes the protobuf Integer list so both callers share one decoder.
		return decode(commands.stream().mapToInt(Integer::intValue).toArray());
	}

	/** Absolute tile coordinates of MoveTo (M), LineTo (L) and ClosePath (Z) commands. */
	private static String decode(int[] commands) {
		StringBuilder sb = new StringBuilder();
		// Coordinates are deltas from the previous point, so x and y carry across commands.
		int x = 0, y = 0;
		for (int i = 0; i < commands.length;) {
			// The low three bits are the command id and the rest the repeat count; for example 9
			// is id 1 (MoveTo) repeated once.
			int id = commands[i] & 7, count = commands[i++] >>> 3;
			for (int c = 0; c < count; c++) {
				// ClosePath has no parameters, so i is not advanced.
				if (id == 7) {
					sb.append(" Z");
					continue;
				}
				// Zigzag decoding: (n >>> 1) ^ -(n & 1) turns 3 into -2 and 4 into 2.
				x += (commands[i] >>> 1) ^ -(commands[i++] & 1);
				y += (commands[i] >>> 1) ^ -(commands[i++] & 1);
				sb.append(sb.length() == 0 ? "" : " ").append(id == 1 ? "M" : "L").append(x).append(',').append(y);
			}
		}
		return sb.toString();
	}
}
