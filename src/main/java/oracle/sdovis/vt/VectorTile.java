/*
 * Holds one tile's zoom, column and row, and computes its world bounds once from the tile scheme
 * at construction. Box intersection tests then compare against those cached bounds without asking
 * the scheme again.
 */
package oracle.sdovis.vt;

/**
 * One tile (zoom level z, column x, row y) of a tile scheme.
 */
public class VectorTile {
	private final TileScheme tileScheme;
	private final int z, x, y;
	private final double[] bounds;

	public VectorTile(TileScheme tileScheme, int z, int x, int y) {
		this.tileScheme = tileScheme;
		this.z = z;
		this.x = x;
		this.y = y;
		this.bounds = tileScheme.getTileBounds(z, x, y);
	}

	public TileScheme getTileScheme() {
		return tileScheme;
	}

	/**
	 * Returns the world bounds {minX, minY, maxX, maxY} of this tile.
	 */
	public double[] getBounds() {
		// The cached array itself is returned, so a caller that writes into it changes this tile's
		// bounds.
		return bounds;
	}

	/**
	 * Tells whether the 2D box {minX, minY, maxX, maxY} touches or overlaps this tile.
	 */
	public boolean anyinteract(double[] mbr) {
		// Edges compare inclusively, so a box that only shares a border counts: a box with maxX 2
		// touches a tile whose minX is 2.
		return mbr[0] <= bounds[2] && mbr[2] >= bounds[0] && mbr[1] <= bounds[3] && mbr[3] >= bounds[1];
	}

	public String getInfo() {
		return "tile " + z + "/" + x + "/" + y;
	}
}
