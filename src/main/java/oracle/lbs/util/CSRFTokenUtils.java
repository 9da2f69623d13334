/*
 * Two checks a request must pass when security is enforced: its header token must equal the one
 * stored in its session, and its Origin or Referer must name this server's host.
 */
package oracle.lbs.util;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Checks that a request comes from a page of this server: its CSRF token and its origin.
 */
public class CSRFTokenUtils
{
  /** The request header that carries the CSRF token. */
  private static final String CSRF_HEADER = "X-CSRF-Token";
  /** The session attribute that holds the session's CSRF token. */
  private static final String CSRF_SESSION_ATTR = "csrfToken";

  /**
   * True if the token in the request header equals the one kept in the request's session.
   */
  public static boolean validateCSRFTokenFromHeader(HttpServletRequest request)
  {
    // false: checking must not create a session; without one there is no token and the check
    // fails.
    HttpSession session = request.getSession(false);
    Object token = session == null ? null : session.getAttribute(CSRF_SESSION_ATTR);
    // A missing header compares unequal, so it fails too.
    return token != null && token.equals(request.getHeader(CSRF_HEADER));
  }

  /**
   * True if the Origin header, or else the Referer header, names the request's own host.
   */
  public static boolean sameOrigin(HttpServletRequest request)
  {
    String from = request.getHeader("Origin");
    if (from == null)
      from = request.getHeader("Referer");
    if (from == null)
      return false;
    try
    {
      // Only the host is compared, ignoring case; scheme and port are not. A relative Referer has
      // no host and fails.
      return request.getServerName().equalsIgnoreCase(URI.create(from).getHost());
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }
}
