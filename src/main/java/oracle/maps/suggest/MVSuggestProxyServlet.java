package oracle.maps.suggest;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.maps.suggest.repo.RepositoryLoader;
import oracle.maps.suggest.repo.TenantRepository;
import oracle.maps.suggest.util.MGUtil;

import org.apache.lucene.queryparser.classic.ParseException;

/**
 * This servlet dispatches requests to the repository of the tenant given in the request.
 */
public class MVSuggestProxyServlet extends HttpServlet {

  private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");
  /**
   * Allows only letters, digits and underscore, at least one of them.
   */
  private static final String TENANT_ID_REGEX = "^[a-zA-Z0-9_]+$";

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    log.info("*** Oracle Map Suggestion Server (Firewall) started. ***");

  }

  /**
   * Handles the HTTP <code>GET</code> method by delegating to <code>doPost</code>.
   *
   * @param request servlet request
   * @param response servlet response
   * @throws ServletException if a servlet-specific error occurs
   * @throws IOException if an I/O error occurs
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException {
    doPost(request, response);
  }

  /**
   * Handles the HTTP <code>POST</code> method.
   *
   * @param request servlet request
   * @param response servlet response
   * @throws ServletException if a servlet-specific error occurs
   * @throws IOException if an I/O error occurs
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException {
    // Any exception becomes a 500 response carrying its message, with the callback parameter
    // passed through cleanCallbackName.
    try {
      processRequest(request, response);
    } catch (Exception ex) {
      MGUtil.errorResponse(response, 500, ex.getMessage(),
              MGUtil.cleanCallbackName(request.getParameter("callback")));
    }
  }

  /**
   * Returns a short description of the servlet.
   *
   * @return a String containing servlet description
   */
  @Override
  public String getServletInfo() {
    return "Oracle Map Suggestion Server (Firewall)";
  }

  @Override
  public void destroy() {
    log.info("*** Oracle Map Suggestion Server (Firewall) shutting down. ***");
    super.destroy();
  }

  private void processRequest(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException, ParseException {
    // Must run before any parameter is read; the servlet API ignores it afterwards.
    request.setCharacterEncoding("UTF-8");
    MGRequest mgr = MGUtil.getRequest(request);

    if (mgr == null) {
      MGUtil.errorResponse(response, 400, "No data found in the request.",
              MGUtil.cleanCallbackName(request.getParameter("callback")));
      return;
    }
    String tenantId = mgr.getTenantId();
    // A missing tenant id is answered with a plain 400 through sendError, without the callback
    // handling errorResponse applies.
    if (tenantId == null) {
      log.fine("No tenantId specified in proxy endpoint.");
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    } else {
      tenantId = tenantId.trim();
      // The trimmed id is what is checked and passed on, so surrounding spaces do not select a
      // different repository.
      if (tenantId.matches(TENANT_ID_REGEX)) {
        log.log(Level.FINE, "Processing request using index for {0}", tenantId);
        // Repositories are looked up by tenant id and created on first use.
        TenantRepository repo = RepositoryLoader.getOrCreateRepository(tenantId);
        repo.processRequest(request, response, mgr);
      } else {
        MGUtil.errorResponse(response, 404, "Invalid tenantID",
                MGUtil.cleanCallbackName(request.getParameter("callback")));
      }

    }

  }
}
