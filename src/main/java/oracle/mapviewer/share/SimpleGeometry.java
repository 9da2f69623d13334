/*
 * Holds a geometry's type code, dimension and ordinate arrays as given, and computes their
 * bounding box on request.
 */
package oracle.mapviewer.share;

/**
 * A geometry as lists of ordinates, dim values (x, y first) per point.
 * gtype 1/5: point/multipoint, one element holding all points; 2/6: line/multiline, one
 * element per line; 3/7: polygon/multipolygon, one element per ring (closed or not), the first
 * one exterior, holes wound opposite to the exterior ring they lie in.
 */
public class SimpleGeometry {
  public final int gtype;
  private final int dim;
  /**
   * The arrays are stored and returned without copying, so callers share them with this object.
   */
  private final double[][] elements;

  public SimpleGeometry(int gtype, int dim, double[]... elements) {
    this.gtype = gtype;
    this.dim = dim;
    this.elements = elements;
  }

  public int getDim() {
    return dim;
  }

  public double[][] getElements() {
    return elements;
  }

  /**
   * Returns a new array with the minimums of all dimensions followed by their maximums.
   */
  public double[] getMbr() {
    double[] mbr = new double[dim * 2];
    for (int d = 0; d < dim; d++) {
      mbr[d] = Double.POSITIVE_INFINITY;
      mbr[dim + d] = Double.NEGATIVE_INFINITY;
    }
    // With no elements, or only empty ones, the infinities stay, so minimums are +Infinity and
    // maximums -Infinity.
    for (double[] ordinates : elements) {
      for (int i = 0; i < ordinates.length; i++) {
        // i % dim picks the dimension of each ordinate; with dim 3, ordinate 4 is y of the second
        // point and updates mbr[1] and mbr[4].
        mbr[i % dim] = Math.min(mbr[i % dim], ordinates[i]);
        mbr[dim + i % dim] = Math.max(mbr[dim + i % dim], ordinates[i]);
      }
    }
    return mbr;
  }
}
