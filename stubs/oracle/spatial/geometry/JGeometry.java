/*
 * Stand-in for the geometry class of the spatial geometry library, which is not part of this
 * project. It keeps only the members this project calls: a geometry type, an SRID and the x,y
 * ordinates, from which the minimum bounding rectangle is computed.
 */
package oracle.spatial.geometry;

/**
 * A geometry made of a type code, an SRID and a flat array of x,y ordinates.
 */
public class JGeometry {

    private final int type;
    private final int srid;
    private final double[] ordinates;

    /**
     * @param type geometry type code
     * @param srid coordinate system id
     * @param ordinates x,y pairs: x1, y1, x2, y2, ...
     */
    public JGeometry(int type, int srid, double[] ordinates) {
        this.type = type;
        this.srid = srid;
        this.ordinates = ordinates;
    }

    public int getType() {
        return type;
    }

    public int getSRID() {
        return srid;
    }

    /**
     * Returns minX, minY, maxX, maxY over all ordinates, or null when there are none.
     */
    public double[] getMBR() {
        if (ordinates.length < 2) {
            return null;
        }
        double[] mbr = {ordinates[0], ordinates[1], ordinates[0], ordinates[1]};
        // Ordinates are always read as x,y pairs, so unlike the library's JGeometry this stub
        // never gives the six-value box of a three-dimensional geometry.
        for (int i = 2; i + 1 < ordinates.length; i += 2) {
            mbr[0] = Math.min(mbr[0], ordinates[i]);
            mbr[1] = Math.min(mbr[1], ordinates[i + 1]);
            mbr[2] = Math.max(mbr[2], ordinates[i]);
            mbr[3] = Math.max(mbr[3], ordinates[i + 1]);
        }
        return mbr;
    }
}
