/*
 * Holds the application-wide security flag in a static field that MCSServlet.init sets and request
 * handlers read.
 */
package oracle.lbs.mapserver.core;

/**
 * Settings of the map server that hold for the whole web application.
 */
public class MapperConfig
{
  /**
   * False until set, so security is not enforced before init runs.
   */
  private static boolean enforceSecurityRole = false;

  /**
   * Whether map cache administration requests need the map_admin role, the same origin and a
   * CSRF token; set from the context parameter enforce_security_role.
   */
  public static boolean getEnforceSecurityRoleFlag()
  {
    return enforceSecurityRole;
  }

  public static void setEnforceSecurityRoleFlag(boolean flag)
  {
    enforceSecurityRole = flag;
  }
}
