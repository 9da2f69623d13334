/*
 * Wraps each incoming request in a new MPHttpServletRequest; nothing else is added or checked.
 */
package oracle.lbs.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Turns an incoming servlet request into a map server request.
 */
public class MPRequestAssembler
{
  public static MPHttpServletRequest processRequest(HttpServletRequest request)
  {
    return new MPHttpServletRequest(request);
  }
}
