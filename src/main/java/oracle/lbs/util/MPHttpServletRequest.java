/*
 * Wraps a servlet request to read the two script-client parameters; every other call goes to the
 * wrapped request.
 */
package oracle.lbs.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A map server request, with the JS callback id and part number a script client may name.
 */
public class MPHttpServletRequest extends HttpServletRequestWrapper
{
  public MPHttpServletRequest(HttpServletRequest request)
  {
    super(request);
  }

  /** The request parameter jsCallBackId, or null. */
  public String getJSCallBackId()
  {
    return getParameter("jsCallBackId");
  }

  /** The request parameter partNumber, 0 if absent. */
  public int getPartNumber()
  {
    String part = getParameter("partNumber");
    // A non-numeric value throws NumberFormatException to the caller.
    return part == null ? 0 : Integer.parseInt(part);
  }
}
