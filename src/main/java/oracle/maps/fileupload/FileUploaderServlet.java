/*
 * Accepts multipart uploads, parses every field into lists of FileItem keyed by field name, and
 * turns them into an MGRequest whose action selects one of four handlers. Validation and auto-fix
 * run a LayerValidator on the uploaded layerFile text and write either the resulting configuration
 * or the fixed layer contents, wrapped as callback(...) when a callback name is given. Index
 * creation and base-map updates build a new randomly named index folder in a tenant or the global
 * repository, fill it with copied maps and uploaded files, then ask the repository to switch to
 * it. Every outcome, success messages included, is written through MGUtil.errorResponse with a
 * status code. doGet and doPost turn any escaping exception into a 500 response.
 */
package oracle.maps.fileupload;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.maps.suggest.Action;
import oracle.maps.suggest.MGRequest;
import oracle.maps.suggest.repo.LayerConfig;
import oracle.maps.suggest.repo.RepositoryConfig;
import oracle.maps.suggest.repo.RepositoryLoader;
import oracle.maps.suggest.repo.TenantRepository;
import oracle.maps.suggest.util.LayerValidator;
import oracle.maps.suggest.util.MGUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.lucene.queryparser.classic.ParseException;

/**
 * Servlet for pre-validation and/or automatic correction of uploaded layer files,
 * and for uploading layer and configuration files to be indexed for a tenant.<br>
 * Possible actions handled by this servlet are: <br>
 * - VALIDATELAYER (default): validates an uploaded layer and returns its configuration or an error.<br>
 * - AUTOFIX: validates an uploaded layer, fixing issues where possible, and returns the new layer contents.<br>
 * - CREATEINDEX: stores the uploaded layer and configuration files in the tenant repository
 *   and sets the new index folder.<br>
 * - UPDATEBASEMAPS<br>
 */
public class FileUploaderServlet extends HttpServlet
{
   
    /**
     * Logs under the suggest logger name rather than a class-based one, so its level and handlers
     * follow that logger's configuration.
     */
    private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");
    
    
   /**
    * Handles the HTTP <code>GET</code> method. Catches exceptions and sends an error response.
    * @param request servlet request
    * @param response servlet response
    * @throws ServletException if a servlet-specific error occurs
    * @throws IOException if an I/O error occurs
    */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET goes through the same multipart parsing as POST. The callback for the error response
        // is read from the plain request parameters, not from the parsed multipart map.
        try {
            processRequest(request, response);
        } catch ( Exception ex ) {
            MGUtil.errorResponse(response, 
                                 HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                 ex.getMessage(), 
                                 MGUtil.cleanCallbackName(request.getParameter("callback")));
        }
    }

   /**
    * Handles the HTTP <code>POST</code> method.  Catches exceptions and sends an error response.
    * @param request servlet request
    * @param response servlet response
    * @throws ServletException if a servlet-specific error occurs
    * @throws IOException if an I/O error occurs
    */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch ( Exception ex ) {
            PrintWriter out = response.getWriter();
            MGUtil.errorResponse(response,
                                 HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                 ex.getMessage(),
                                 MGUtil.cleanCallbackName(request.getParameter("callback")));
            out.close();
        }
    }

    @Override
    public String getServletInfo() {
        return "Oracle Map File Uploader Server";
    }
    
    @Override
    public void destroy() {
        log.info("*** Oracle Map File Uploader Server shutting down. ***");
        super.destroy();
    }

    private void processRequest(HttpServletRequest request, HttpServletResponse response) throws
            ServletException, IOException, ParseException {
        // Must run before the body is read; otherwise the container's default encoding applies.
        request.setCharacterEncoding("UTF-8");
        Map<String, List<FileItem>> parameterMap = parseRequest(request);
        // parseRequest returns null only when the upload library throws FileUploadException.
        if (parameterMap == null) {
            MGUtil.errorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "Error parsing request.",
                                 MGUtil.cleanCallbackName(request.getParameter("callback")));
            return;
        }
        MGRequest mgr = parseRequestFromMap(parameterMap);
        // From here on the callback comes from the parsed form fields. MGUtil picks the content
        // type from it before any handler writes.
        String callback = MGUtil.cleanCallbackName(getParamValue(parameterMap, "callback"));
        MGUtil.setResponseContentType(response, callback);
        
        Action action = mgr.getAction();
        // Any action other than the three named cases, VALIDATELAYER included, is handled as
        // validation.
        switch (action) {
            case UPDATEBASEMAPS:
                doUpdateBaseMaps(response, mgr, callback, parameterMap);
                break;
            case CREATEINDEX:
                doCreateIndex(response, mgr, callback, parameterMap);
                break;
            case AUTOFIX:
                doAutoFix(response, mgr, callback);
                break;
            default: // Includes action == Validatelayer
                doValidateLayer(response, mgr, callback);
                break;
        }
    }

    private Map<String, List<FileItem>> parseRequest(HttpServletRequest request) {
        Map<String, List<FileItem>> parameterMap = null;
        try {
            // DiskFileItemFactory with its defaults keeps small items in memory and writes larger
            // ones to temporary files. parseParameterMap groups all items, form fields and files
            // alike, by field name.
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
            parameterMap = upload.parseParameterMap(request);
        } catch (FileUploadException e) {
            log.warning("Error parsing request.");
        }
        return parameterMap;
    }    
    

    /**
     * Returns the first item's content decoded as UTF-8. A missing name, an empty list or a failed
     * decoding all give null.
     */
    private String getParamValue(Map<String, List<FileItem>> parameterMap, String parameter) {
        if (!parameterMap.containsKey(parameter)) {
            return null;
        }
        
        List<FileItem> items = parameterMap.get(parameter);
        if (items == null || items.isEmpty()) return null;
        String paramValue = null;
        try {
            paramValue = items.get(0).getString("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            log.severe("Parameter encoding to UTF-8 not supported!");
        }
        
        return paramValue;
    }

    /**
     * Same lookup as getParamValue but returns the raw first FileItem, so callers can read its
     * file name as well as its contents.
     */
    private FileItem getFileItem(Map<String, List<FileItem>> parameterMap, String parameter) {
        if (!parameterMap.containsKey(parameter)) {
            return null;
        }
        
        List<FileItem> items = parameterMap.get(parameter);
        if (items == null || items.isEmpty()) return null;
        
        return items.get(0);
    }

    
    private MGRequest parseRequestFromMap(Map<String, List<FileItem>> parameterMap) {
        String action = getParamValue(parameterMap, "action");
        MGRequest mgr = new MGRequest();
        LayerConfig layerConfig = new LayerConfig();
        mgr.setLayerConfig(layerConfig);
        
        // A missing action field defaults to VALIDATELAYER; a present value is handed to
        // MGRequest.setAction as text.
        if (action == null) {
            mgr.setAction(Action.VALIDATELAYER);     //default
        }
        else {
            mgr.setAction(action);
        }
        
        switch (mgr.getAction()) {
            // Base-map updates read no fields beyond the action.
            case UPDATEBASEMAPS:
                break;
            case CREATEINDEX:
                mgr.setTenantId(getParamValue(parameterMap, "tenantId"));
                // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
                // field gives false.
                mgr.setCopyBaseMaps(Boolean.parseBoolean(getParamValue(parameterMap, "copybasemaps")));
                mgr.setDeleteLayer(getParamValue(parameterMap, "deleteLayer"));
                break;
            default: // AutoFix and ValidateLayer
                // Each list is passed on as the raw text of its field, or null when the field is
                // absent.
                mgr.setValidTypes(getParamValue(parameterMap, "validTypes"));
                mgr.setValidSRIDs(getParamValue(parameterMap, "validSRIDs"));
                mgr.setValidGeometryTypes(getParamValue(parameterMap, "validGeometryTypes"));

                // Only the first layerFile is used here. The layer name is the bare file name, so
                // an upload named dir/roads.json gives roads.json. With no layerFile, the data and
                // name stay unset.
                FileItem item = getFileItem(parameterMap, "layerFile");
                if (item != null) { 
                    try {
                        mgr.setData(item.getString("UTF-8"));
                    } catch (UnsupportedEncodingException ex) {
                        log.warning("Parameter encoding to UTF-8 not supported!");
                    }
                    layerConfig.setLayerName(FilenameUtils.getName(item.getName()));
                }
                break;
        }
        
        return mgr;
    }
    
    /*
     * Validates the contents of a layer file, auto-fixing at least the geometries.
     * Writes the response.
     */
    private void doAutoFix(HttpServletResponse response, MGRequest mgr, String callback) {
        // Same flow as doValidateLayer, except that the validator is built with true and the body
        // is its new layer contents rather than its configuration string.
        LayerValidator validator = new LayerValidator(mgr, true);
        
        if (validator.isLayerValid()) {
            PrintWriter out = null;    
            try {
                out = response.getWriter();
                // JSONP wrapping: a callback cb turns body B into cb(B);, while a null or empty
                // callback sends B alone.
                if (callback != null && callback.length() > 0) {
                    out.print(callback + "(");
                }
                out.write(validator.getNewLayerContents());
                if (callback != null && callback.length() > 0) {
                    out.print(");");
                }
            } catch (IOException ex) {
                // If getting or using the writer fails, the error is logged and a 500 response is
                // attempted with the same callback.
                log.log(Level.INFO, ex.toString(), ex);
                MGUtil.errorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                     ex.getMessage(), callback);
            }
            finally {
                if (out != null) out.close();
            }
        }
        else {
            // Invalid layers answer 400 with the validator's message.
            MGUtil.errorResponse(response, HttpServletResponse.SC_BAD_REQUEST, 
                                 validator.getValidationMessage(), callback);
        }
        
    }
    
    /*
     * Simply validates the contents of a layer file.
     * Writes the response.
     */
    private void doValidateLayer(HttpServletResponse response, MGRequest mgr, String callback) {
        // Plain validation: the body is the validator's layer configuration string, wrapped in the
        // callback when one is given.
        LayerValidator validator = new LayerValidator(mgr);
        
        if (validator.isLayerValid()) {
            PrintWriter out = null;    
            try {
                out = response.getWriter();
                if (callback != null && callback.length() > 0) {
                    out.print(callback + "(");
                }
                out.write(validator.getLayerConfiguration().getConfigurationString());
                if (callback != null && callback.length() > 0) {
                    out.print(");");
                }
            } catch (IOException ex) {
                log.log(Level.INFO, ex.toString(), ex);
                MGUtil.errorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                     ex.getMessage(), callback);
            }
            finally {
                if (out != null) out.close();
            }
        }
        else {
            MGUtil.errorResponse(response, HttpServletResponse.SC_BAD_REQUEST, 
                                 validator.getValidationMessage(), callback);
        }
        
    }
    
    private void doUpdateBaseMaps(HttpServletResponse response, MGRequest mgr, String callback, Map<String, List<FileItem>> parameterMap) {
        // Works on the global repository. A fresh random folder under its path receives the base
        // maps, then setNewIndexFolder switches to it. The request and the parameter map are not
        // consulted.
        TenantRepository repository = RepositoryLoader.getGlobalRepository();
        String indexFolder = RepositoryLoader.getNextRandomIndexFolder(repository.getRepositoryPath());
        RepositoryLoader.copyBaseMapsToFolder(repository.getRepositoryPath() + File.separator + indexFolder);
        // A false result means the repository refused the switch and is reported as a 500. Success
        // is a 200 that is also sent through errorResponse.
        if (repository.setNewIndexFolder(indexFolder, 0)) {
            MGUtil.errorResponse(response, HttpServletResponse.SC_OK, "Indexing request processed successfully.", callback);
        } else {
            MGUtil.errorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                 "Indexing request rejected! High volume of requests at this time.", callback);
        }
    }
    
    private void doCreateIndex(HttpServletResponse response, MGRequest mgr, String callback, Map<String, List<FileItem>> parameterMap) {
        log.info("A new \"createindex\" request has been received.");
        
        // Either list is null when that field was not uploaded.
        List<FileItem> layers = parameterMap.get("layerFile");
        List<FileItem> configs = parameterMap.get("configFile");        
        
        // Checked before getOrCreateRepository, whose call below would otherwise make every tenant
        // look existing.
        boolean repositoryExists = RepositoryLoader.exists(mgr.getTenantId());
        
        // -------------------- validations ---------------------
        if (!repositoryExists && !mgr.getCopyBaseMaps()) {
            
            // Uploaded files are required only for a tenant with no repository that is not seeded
            // with base maps. In that case layer and configuration files must both be present and
            // equal in number, so two layers with one config give a 400.
            if (!parameterMap.containsKey("layerFile")) {
                MGUtil.errorResponse(response, HttpServletResponse.SC_BAD_REQUEST, 
                                     "Layer files not found.", callback);
                return;
            }

            if (!parameterMap.containsKey("configFile")) {
                MGUtil.errorResponse(response, HttpServletResponse.SC_BAD_REQUEST, 
                                     "Configuration files not found.", callback);
                return;
            }

            if (layers.size() != configs.size()) {
                MGUtil.errorResponse(response, HttpServletResponse.SC_BAD_REQUEST, 
                                     "Number of layer files vs. config files mismatch.", callback);
                return;
            }
        }
        // -------------------- end of validations ---------------------
        
        TenantRepository repository = RepositoryLoader.getOrCreateRepository(mgr.getTenantId());
        // Each request writes into its own new folder under the tenant's repository path. The
        // current index is replaced only by the setNewIndexFolder call at the end.
        String indexFolder = RepositoryLoader.getNextRandomIndexFolder(repository.getRepositoryPath());
        String layerDestinationFolder = repository.getRepositoryPath() + File.separator + indexFolder;
        
        // Base maps take priority. Otherwise an existing tenant's current root folder is copied,
        // with deleteLayer passed along to copyOldMapsToFolder.
        if (mgr.getCopyBaseMaps()) {
            RepositoryLoader.copyBaseMapsToFolder(layerDestinationFolder);
        } else if (repositoryExists && repository.getDefaultRepository() != null) {
            RepositoryLoader.copyOldMapsToFolder(repository.getDefaultRepository().getConfig().getRepositoryRootFolder(), layerDestinationFolder, mgr.getDeleteLayer());
        }
        
        // Files are saved only when both fields were uploaded; otherwise the new folder holds only
        // what was copied above.
        if (layers != null && configs != null) {
            // -------------------- save files ---------------------
            //First, layer files.
            try {
                // Layer files are stored in the autofix folder of the new index folder. A failed
                // mkdir is only logged, and the loop still stores into that path.
                File autoFixFolder = new File(RepositoryConfig.getAutofixFolderFor(layerDestinationFolder));
                if (!autoFixFolder.mkdir()) {
                    log.log(Level.SEVERE, "Could not create _autofix_ folder for {0} in request: {1}", new Object[]{mgr.getTenantId(), indexFolder});
                }
                for (FileItem item : layers) {
                    String fileName = FilenameUtils.getName(item.getName());
                    // One bad name discards the whole new folder, including files stored by
                    // earlier iterations, and answers 400.
                    if (!validateFileName(fileName)) {
                        MGUtil.deleteDirectory(new File(layerDestinationFolder));
                        MGUtil.errorResponse(response, HttpServletResponse.SC_BAD_REQUEST, 
                                             "Invalid file name specified.", callback);
                        return;
                    }
                    // Contents are stored as UTF-8 text under the bare file name checked just
                    // above.
                    MGUtil.storeLayerInFileSystem(autoFixFolder.getCanonicalPath(), fileName, item.getString("UTF-8"));
                }
            } catch (IOException e) {
                log.log(Level.SEVERE, "Error trying to save layer file: {0}", e.getMessage());
                MGUtil.errorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                         "Error trying to save layer files.", callback);
                return;
            }

            // --------------------- start: save config files ---------------------
            String configDestinationFolder = RepositoryConfig.getConfigurationFolderForRootPath(layerDestinationFolder);
            try {
                for (FileItem item : configs) {
                    // Configuration names are checked by canonical-path containment instead of
                    // validateFileName. Any extension is accepted as long as the resolved path
                    // stays inside the configuration folder.
                    if (!isInsideFolder(configDestinationFolder, item.getName())) {
                        log.warning("Uploaded configuration file name resolves outside of the configuration folder.");
                        MGUtil.deleteDirectory(new File(layerDestinationFolder));
                        MGUtil.errorResponse(response, HttpServletResponse.SC_BAD_REQUEST, 
                                             "Invalid file name specified.", callback);
                        return;
                    }
                    MGUtil.storeLayerInFileSystem(configDestinationFolder, item);
                }
            } catch (IOException e) {
                log.log(Level.SEVERE, "Error trying to save configuration file: {0}", e.getMessage());
                MGUtil.errorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                         "Error trying to save configuration files.", callback);
                return;
            }
        }
        // --------------------- end: save files ---------------------
        
        // --------------------- start: update repository ---------------------
        if (repository.setNewIndexFolder(indexFolder, 0)) {
            log.info("Indexing request processed successfully.");
            MGUtil.errorResponse(response, HttpServletResponse.SC_OK, "Indexing request processed successfully.", callback);
        } else {
            log.log(Level.SEVERE, "Error starting indexing. High volume of requests at this time.");
            MGUtil.errorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                     "Indexing request rejected! High volume of requests at this time.", callback);
        }
        // ---------------------- end: update repository ---------------------
    }
    
    /**
     * Resolves both paths canonically, then requires the target to start with the base plus a
     * separator. For base /r/cfg, the name a.json gives /r/cfg/a.json and passes, and ../x gives
     * /r/x and fails. ../cfg2/a gives /r/cfg2/a and also fails, because the required prefix is
     * /r/cfg/ rather than /r/cfg. A null or empty name is rejected outright.
     */
    private static boolean isInsideFolder(String folder, String fileName) throws IOException {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        String base = new File(folder).getCanonicalPath();
        String target = new File(folder, fileName).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
    
    /**
     * Accepts a relative name ending in .json whose part before the last dot holds no path-list
     * separator, slash, backslash or double dot. For example, roads.json passes, roads.JSON and
     * roads fail the extension check, and ../roads.json and a/b.json fail the path check.
     */
    static boolean validateFileName(String fileName) {
        log.log(Level.FINE, "Validating File: {0}", fileName); 
        File file = new File(fileName);
        // validate absolute path
        if (file.isAbsolute()) {
            log.warning("Uploaded file name must not be absolute!");
            return false;
        }        
        int idx = fileName.lastIndexOf(".");
        // With no dot, idx is -1 and substring(0) is the whole name; the idx < 0 test then rejects
        // it.
        String fileExt = fileName.substring(idx+1);
        if (idx < 0 || fileExt == null || !fileExt.equals("json")) {
            log.warning("Uploaded file name does not have valid extension.");
            return false;
        }
        fileName = fileName.substring(0, idx);
        // File.pathSeparator is the path-list separator, a colon on Unix-like systems and a
        // semicolon on Windows, so names containing it are rejected too.
        if (fileName.contains(File.pathSeparator) || 
            fileName.contains("/") || 
            fileName.contains("\\") ||
            fileName.contains("..")) {
            log.warning("Uploaded file name contains relative path.");
            return false;
        }
        
        return true;
    }
    
    

}
