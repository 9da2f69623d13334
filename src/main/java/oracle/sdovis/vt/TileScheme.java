/*
 * Maps a zoom level, column and row to world coordinates by dividing the stored extent evenly at
 * each level. Rows count downward from maxY, so the Y axis of the tile grid is flipped against the
 * world axis.
 */
package oracle.sdovis.vt;

/**
 * Tiling of a world extent: zoom level z splits the extent into 2^z by 2^z tiles, column 0 at
 * the left, row 0 at the top. Each tile has tileExtent by tileExtent tile coordinates.
 */
public class TileScheme {
	private final double minX, minY, maxX, maxY;
	private final int tileExtent;

	public TileScheme(double minX, double minY, double maxX, double maxY, int tileExtent) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.tileExtent = tileExtent;
	}

	public int getTileExtent() {
		return tileExtent;
	}

	/**
	 * Returns the world bounds {minX, minY, maxX, maxY} of tile (x, y) at zoom level z.
	 */
	public double[] getTileBounds(int z, int x, int y) {
		// At z = 2 the extent splits into 1 << 2 = 4 tiles per side, so a width of 8 gives w = 2;
		// z above 30 overflows the int shift.
		double w = (maxX - minX) / (1 << z);
		double h = (maxY - minY) / (1 << z);
		// Rows are measured down from maxY: with maxY = 8 and h = 2, row 0 spans y 6..8 and row 1
		// spans y 4..6.
		return new double[] { minX + x * w, maxY - (y + 1) * h, minX + (x + 1) * w, maxY - y * h };
	}
}
