/*
 * Converts a SimpleGeometry into a vector tile's integer command stream. encode maps each element
 * to tile pixels with toTile, skips elements that collapse, fixes ring winding by the sign of the
 * first ring kept and appends commands; command writes each point as a delta from the cursor cx,
 * cy, which carries over from one element to the next. The command list and cursor are instance
 * state reset at each encode, so one encoder must not encode two geometries at the same time.
 */
package oracle.sdovis.vt;

import java.util.ArrayList;
import java.util.Arrays;

import oracle.mapviewer.share.SimpleGeometry;

/**
 * Encodes a geometry as the vector tile commands MoveTo, LineTo and ClosePath with zig-zag
 * encoded deltas in tile coordinates (y pointing down). Exterior rings get a positive area in
 * tile coordinates, interior rings a negative one.
 */
public class GeometryEncoder {
	private static final int MOVE_TO = 1, LINE_TO = 2, CLOSE_PATH = 7;

	private final VectorTile vectorTile;
	private final ArrayList<Integer> commands = new ArrayList<Integer>();
	private int cx, cy;

	public GeometryEncoder(VectorTile vt) {
		this.vectorTile = vt;
	}

	/**
	 * Returns the commands, or an empty array when no point, line of two points or ring of
	 * non-zero area is left in tile coordinates.
	 */
	public int[] encode(SimpleGeometry geometry) {
		commands.clear();
		cx = cy = 0;
		// Folds multi types onto simple ones: 5 gives 1, 6 gives 2, 7 gives 3.
		int kind = geometry.gtype % 4;
		boolean first = true, reverse = false;
		for (double[] element : geometry.getElements()) {
			int[] p = toTile(element, geometry.getDim(), kind == 3);
			if (kind == 1 && p.length > 0) {
				command(MOVE_TO, p, 0, p.length);
			} else if (kind == 2 && p.length >= 4) {
				command(MOVE_TO, p, 0, 2);
				command(LINE_TO, p, 2, p.length);
			} else if (kind == 3 && p.length >= 6 && area(p) != 0) {
				// rings keep their winding relative to the first ring, which is exterior
				if (first) {
					// If the first kept ring comes out negative, every ring of this geometry is
					// reversed, so the exterior turns positive and holes wound opposite to it turn
					// negative.
					reverse = area(p) < 0;
					first = false;
				}
				if (reverse) {
					for (int i = 0, j = p.length - 2; i < j; i += 2, j -= 2) {
						int x = p[i], y = p[i + 1];
						p[i] = p[j];
						p[i + 1] = p[j + 1];
						p[j] = x;
						p[j + 1] = y;
					}
				}
				command(MOVE_TO, p, 0, 2);
				command(LINE_TO, p, 2, p.length);
				// ClosePath always has count 1, giving 1 << 3 | 7 = 15.
				commands.add(1 << 3 | CLOSE_PATH);
			}
		}
		return commands.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Tile coordinates x,y of the ordinates, without repeated points or a ring's closing point. */
	private int[] toTile(double[] ordinates, int dim, boolean ring) {
		double[] b = vectorTile.getBounds();
		int extent = vectorTile.getTileScheme().getTileExtent();
		int[] p = new int[ordinates.length / dim * 2];
		int n = 0;
		for (int i = 0; i + 1 < ordinates.length; i += dim) {
			// With x bounds 0 to 100 and extent 4096, x = 25 maps to 25 * 4096 / 100 = 1024.
			int x = (int) Math.round((ordinates[i] - b[0]) * extent / (b[2] - b[0]));
			// y is measured down from the top edge b[3], so the top of the bounds maps to 0.
			int y = (int) Math.round((b[3] - ordinates[i + 1]) * extent / (b[3] - b[1]));
			// Points that round to the same pixel as the previous kept point are dropped, which
			// can leave a line with fewer than two points.
			if (n == 0 || x != p[n - 2] || y != p[n - 1]) {
				p[n++] = x;
				p[n++] = y;
			}
		}
		// n > 2 keeps at least one point when dropping a closing point equal to the first.
		if (ring && n > 2 && p[0] == p[n - 2] && p[1] == p[n - 1]) {
			n -= 2;
		}
		return Arrays.copyOf(p, n);
	}

	/** Twice the signed area of a ring (surveyor's formula). */
	private static long area(int[] p) {
		long a = 0;
		for (int i = 0; i < p.length; i += 2) {
			int j = (i + 2) % p.length;
			// For the triangle (0,0), (4,0), (0,4) the terms are 0, 16 and 0, giving 16, twice its
			// area of 8.
			a += (long) p[i] * p[j + 1] - (long) p[j] * p[i + 1];
		}
		return a;
	}

	/** Appends a command for the points from..to of p, each as a zig-zag encoded delta. */
	private void command(int id, int[] p, int from, int to) {
		// Header holds the point count above the three-bit id; LineTo with 3 points is 3 << 3 | 2
		// = 26.
		commands.add((to - from) / 2 << 3 | id);
		for (int i = from; i < to; i += 2) {
			int dx = p[i] - cx, dy = p[i + 1] - cy;
			// Zig-zag maps 0, -1, 1, -2 to 0, 1, 2, 3; dx = -3 gives -6 ^ -1 = 5.
			commands.add(dx << 1 ^ dx >> 31);
			commands.add(dy << 1 ^ dy >> 31);
			cx = p[i];
			cy = p[i + 1];
		}
	}
}
