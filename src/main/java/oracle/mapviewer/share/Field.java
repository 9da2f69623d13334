/*
 * Keeps an attribute's name, a numeric type code chosen from the Java class of its value, and the
 * value as text; the typed getters parse that text again on each call.
 */
package oracle.mapviewer.share;

/**
 * A named attribute value, held as its text. Type codes: 1 to 4 integer, 5 float, 6 double,
 * 8 string, 9 boolean.
 */
public class Field {
  private final String name;
  private final int type;
  private final String svalue;

  /**
   * A string value without a name.
   */
  public Field(String value) {
    this(null, value);
  }

  /**
   * The type follows the value's class: Boolean, Float, Double, other Number (integer), else string.
   */
  public Field(String name, Object value) {
    this.name = name;
    // Integer, Long, Short and any other non-floating Number get 4; null and any value that is
    // neither Number nor Boolean get 8.
    this.type = value instanceof Boolean ? 9 : value instanceof Float ? 5 : value instanceof Double ? 6
        : value instanceof Number ? 4 : 8;
    // A null value stays null, so the numeric getters then throw and getBoolean returns false.
    this.svalue = value == null ? null : value.toString();
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the value's text.
   */
  public Object getValue() {
    return svalue;
  }

  public int getType() {
    return type;
  }

  public long getLong() {
    // Throws NumberFormatException for text that is not an integer, such as "1.5" from a Float
    // value.
    return Long.parseLong(svalue);
  }

  public float getFloat() {
    return Float.parseFloat(svalue);
  }

  public double getDouble() {
    return Double.parseDouble(svalue);
  }

  public boolean getBoolean() {
    return Boolean.parseBoolean(svalue);
  }

  public String getString() {
    return svalue;
  }

  public String getSvalue() {
    return svalue;
  }
}
