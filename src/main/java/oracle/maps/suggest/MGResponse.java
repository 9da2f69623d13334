/*
 * Carries the two results of a match back to the caller; the setters store the given objects and
 * the getters hand the same ones back.
 */
package oracle.maps.suggest;

import java.util.TreeSet;

import oracle.maps.suggest.bi.BIReport;
import oracle.maps.suggest.matcher.LayerScorer;

/**
 * The answer of Services.processRequest to a match: the layer scores, in ascending order, and the
 * report whose rows carry their geokeys and layers.
 */
public class MGResponse {

  /**
   * Ordered by LayerScorer's own comparison.
   */
  private TreeSet<LayerScorer> layerScores;
  private BIReport report;

  public TreeSet<LayerScorer> getLayerScores() {
    return layerScores;
  }

  public void setLayerScores(TreeSet<LayerScorer> layerScores) {
    this.layerScores = layerScores;
  }

  public BIReport getReport() {
    return report;
  }

  public void setReport(BIReport report) {
    this.report = report;
  }
}
