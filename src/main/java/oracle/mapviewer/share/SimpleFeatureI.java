/*
 * Exposes a feature's geometry, attributes and key through getters only.
 */
package oracle.mapviewer.share;

/**
 * A map feature: its geometry, its attributes and its group key (may be null).
 */
public interface SimpleFeatureI {
  SimpleGeometry getGeometry();

  Field[] getAttributes();

  String getKey();
}
