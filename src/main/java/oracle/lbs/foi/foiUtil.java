/*
 * Builds the JavaScript text a script client runs: a call of its callback with the answer as a
 * quoted string and the part number.
 */
package oracle.lbs.foi;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

/**
 * Helpers for answers sent to script clients.
 */
public class foiUtil
{
  /**
   * A JS call of the callback with text as a string literal and the part number, e.g.
   * <code>cb("text", 0);</code>.
   */
  public static String getJSWrapper(String text, String callbackId, int partNo)
  {
    // quoteAsString escapes quotes, backslashes and control characters for a JSON string, so the
    // text always stays inside its quotes.
    return callbackId + "(\"" + new String(JsonStringEncoder.getInstance().quoteAsString(text)) +
           "\", " + partNo + ");";
  }
}
