/*
 * Reads a JSON settings file, which may contain comments, from a configuration folder into fields
 * that the getters then expose. The names of the default, base maps, introspection and optional
 * tenants repositories are each turned into a canonical folder path by looking them up in the
 * repository_list array. The subfolders of the tenants folder become the tenant list, and the
 * numeric tunables are parsed with their defaults kept on bad input. The order of use is:
 * construct, call loadConfigFile, then read the getters; until the load succeeds, the name and
 * folder getters return null. A missing or unreadable file is logged rather than thrown.
 */
package oracle.maps.suggest;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles the configuration parameters of MVSuggest.
 */
public class MGConfig {

  private static Logger log = Logger.getLogger("oracle.mapviewer.suggest");
  private String configFolder = null;
  private String defaultRepositoryName = null;
  private String defaultRepositoryFolder = null;
  private String tenantsRepositoryName = null;
  private String tenantsRepositoryFolder = null;
  private String baseMapsRepositoryName = null;
  private String baseMapsRepositoryFolder = null;
  private String introspectionRepositoryName = null;
  private String introspectionRepositoryFolder = null;
  private ArrayList<String> tenantList = null;
  private int waitTime = 10;
  private int indexingThreads = 1;
  private int writeWaitTime = 60;
  private int maxRandomFolder = 100;
  private String serviceVersion = "18.1.0";
  private String baseMapsVersionFile = "version.txt";

  /**
   * Creates a configuration rooted at the given folder.
   * 
   * @param rootFolder folder holding the configuration file
   */
  public MGConfig(String rootFolder) {
    // Guarantees a trailing separator so that plain string concatenation with a file name forms a
    // path; on Unix, "/conf" becomes "/conf/" while "/conf/" is kept as is.
    configFolder = rootFolder.endsWith(File.separator) ? rootFolder : rootFolder + File.separator;
  }

  public void loadConfigFile(String fileName) {

    FileInputStream fis = null;
    try {

      // A null or empty name falls back to Services.MVSUGGEST_CONFIG_FILE, so callers may pass
      // null to get the standard file.
      if (fileName == null || fileName.length() <= 0) {
        fileName = Services.MVSUGGEST_CONFIG_FILE;
      }
      String configFile = configFolder + fileName;
      // Throw an exception if file doesn't exist
      if (!new File(configFile).exists()) {
        // This is caught by the FileNotFoundException handler below, so the caller sees only a
        // SEVERE log entry and every field keeps its prior value.
        throw new FileNotFoundException("MVSuggest's configuration file not found at load time: " + configFile);
      }

      // Load configuration from JSON file at configFile location
      ObjectMapper mapper = new ObjectMapper();
      JsonFactory factory = new JsonFactory();
      // Strict JSON rejects comments; enabling ALLOW_COMMENTS lets the file carry comments between
      // entries.
      factory.enable(JsonParser.Feature.ALLOW_COMMENTS);
      fis = new FileInputStream(configFile);
      JsonParser jp = factory.createJsonParser(fis);
      JsonNode rootNode = mapper.readTree(jp);

      JsonNode repositoryNode = rootNode.get("repository_list");

      defaultRepositoryName = rootNode.get("default_repository").asText();
      log.log(Level.INFO, "Default repository name is: {0}", defaultRepositoryName);
      // Stays null when no entry in repository_list has this name, or when that entry cannot be
      // resolved.
      defaultRepositoryFolder = getRepositoryPath(repositoryNode, defaultRepositoryName);

      baseMapsRepositoryName = rootNode.get("basemaps_repository").asText();
      log.log(Level.INFO, "Base Maps repository name is: {0}", baseMapsRepositoryName);
      baseMapsRepositoryFolder = getRepositoryPath(repositoryNode, baseMapsRepositoryName);

      introspectionRepositoryName = rootNode.get("introspection_repository").asText();
      log.log(Level.INFO, "Introspection repository name is: {0}", introspectionRepositoryName);
      introspectionRepositoryFolder = getRepositoryPath(repositoryNode, introspectionRepositoryName);

      JsonNode tenantsRepositoryNode = rootNode.get("tenants_repository");
      // The tenants repository is optional. When the key is absent, the name, the folder and
      // tenantList all stay null.
      if (tenantsRepositoryNode != null) {
        tenantsRepositoryName = tenantsRepositoryNode.asText();
        log.log(Level.INFO, "Tenants repository name is: {0}", tenantsRepositoryName);
        tenantsRepositoryFolder = getRepositoryPath(repositoryNode, tenantsRepositoryName);
      }
      if (tenantsRepositoryFolder != null) {
        // Create tenant folder if not already present
        File tenantsFile = new File(tenantsRepositoryFolder);
        // mkdir returns false when the folder already exists, which is the normal case after the
        // first start, so only a real creation is logged. It does not create missing parent
        // folders.
        if (tenantsFile.mkdir()) {
          log.log(Level.INFO, "Tenants folder was created in {0}", tenantsRepositoryFolder);
        }

        // Get list of sub folders under tenants folder
        File[] folders = null;
        try {
          // listFiles returns null when the path is not a readable directory; the catch covers
          // exceptions such as a security check failing. In both cases tenantList stays null.
          folders = tenantsFile.listFiles();
        } catch (Exception e) {
          log.log(Level.SEVERE, "Error reading tenant''s folder!{0}", e.getMessage());
        }
        if (folders != null) {
          tenantList = new ArrayList<>();
          for (File folder : folders) {
            // Only directories count as tenants, and each tenant id is the folder's name; plain
            // files in the tenants folder are skipped.
            if (folder.isDirectory()) {
              tenantList.add(folder.getName());
            }
          }
        }
      } else {
        log.log(Level.INFO, "Tenants repository information was not found.", tenantsRepositoryName);
      }

      JsonNode waitTimeNode = rootNode.get("init_load_wait_time");
      if (waitTimeNode != null) {
        try {
          // asText followed by parseInt accepts both a JSON number and a numeric string, so 20 and
          // "20" both give 20; "abc" leaves the default of 10.
          waitTime = Integer.parseInt(waitTimeNode.asText());
        } catch (NumberFormatException e) {
          log.log(Level.FINE, "Could not parse init_load_wait_time, using default={0}", waitTime);
        }
      }

      JsonNode indexingThreadsNode = rootNode.get("indexing_threads");
      if (indexingThreadsNode != null) {
        try {
          indexingThreads = Integer.parseInt(indexingThreadsNode.asText());
          // Values below one are clamped, so 0 or -3 both become 1, which keeps at least one
          // indexing thread.
          if (indexingThreads < 1) {
            indexingThreads = 1;
          }
        } catch (NumberFormatException e) {
          log.log(Level.FINE, "Could not parse indexing_threads, using default={0}", indexingThreads);
        }
      }

      JsonNode writeWaitTimeNode = rootNode.get("index_write_lock_wait_time");
      if (writeWaitTimeNode != null) {
        try {
          writeWaitTime = Integer.parseInt(writeWaitTimeNode.asText());
        } catch (NumberFormatException e) {
          log.log(Level.FINE, "Could not parse index_write_lock_wait_time, using default={0}", writeWaitTime);
        }
      }

      JsonNode maxRandomFolderNode = rootNode.get("max_random_folder");
      if (maxRandomFolderNode != null) {
        try {
          maxRandomFolder = Integer.parseInt(maxRandomFolderNode.asText());
        } catch (NumberFormatException e) {
          log.log(Level.FINE, "Could not parse max_random_folder, using default={0}", maxRandomFolder);
        }
      }

      JsonNode serviceVersionNode = rootNode.get("mvsuggest_version");
      if (serviceVersionNode != null) {
        serviceVersion = serviceVersionNode.asText();
      }
      
      JsonNode baseMapsVersionNode = rootNode.get("basemaps_version_file");
      if (baseMapsVersionNode != null) {
        baseMapsVersionFile = baseMapsVersionNode.asText();
      }
      

    } catch (FileNotFoundException ex) {
      log.log(Level.SEVERE, ex.getMessage(), ex);
    } catch (IOException ex) {
      log.log(Level.SEVERE, ex.getMessage(), ex);
    } finally {
      // Runs on every path, including the early throw, where fis is still null and nothing needs
      // closing.
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (IOException ex) {
        log.log(Level.SEVERE, ex.toString(), ex);
      }
    }
  }
  
  /**
   * Scans repository_list in order and stops at the first entry whose "name" equals
   * repositoryName. Its "uri" is used as given when that path exists, and is otherwise resolved
   * against configFolder. For example, with configFolder "/conf/" and a uri "repo/default" that
   * does not exist relative to the working directory, the result is "/conf/repo/default". An entry
   * that lacks "name" or "uri" throws inside the try; the exception is logged and the scan moves
   * on to the next entry.
   */
  private String getRepositoryPath(JsonNode repositoryListNode, String repositoryName) {
    String pathStr = null;
    if (repositoryListNode != null && repositoryListNode.isArray()) {
      Iterator<JsonNode> repositoryIterator = repositoryListNode.elements();
      while (pathStr == null && repositoryIterator.hasNext()) {
        JsonNode currentRepositoryNode = repositoryIterator.next();
        try {
          if (repositoryName.equals(currentRepositoryNode.get("name").asText())){
            String uriStr = currentRepositoryNode.get("uri").asText();
            File path = new File(uriStr);
            if (!path.exists()) {
              // If neither location exists, this config-relative path is still returned, so the
              // folder a getter returns may not exist on disk.
              path = new File(configFolder, uriStr);
            }
            pathStr = path.getCanonicalPath();
          }
        } catch (Exception e) {
          log.log(Level.WARNING, "Error retrieving folder information for repository {0}", repositoryName);
        }
      }
    }
    return pathStr;
  }

  public String getDefaultRepositoryName() {
    return defaultRepositoryName;
  }

  public String getDefaultRepositoryFolder() {
    return defaultRepositoryFolder;
  }

  public String getBaseMapsRepositoryName() {
    return baseMapsRepositoryName;
  }

  public String getBaseMapsRepositoryFolder() {
    return baseMapsRepositoryFolder;
  }

  public String getIntrospectionRepositoryName() {
    return introspectionRepositoryName;
  }

  public String getIntrospectionRepositoryFolder() {
    return introspectionRepositoryFolder;
  }

  public String getTenantsRepositoryName() {
    return tenantsRepositoryName;
  }

  public String getTenantsRepositoryFolder() {
    return tenantsRepositoryFolder;
  }

  /**
   * Returns the internal list itself, not a copy, so changes a caller makes are seen by every
   * other caller.
   */
  public ArrayList<String> getTenantList() {
    return tenantList;
  }

  public int getWaitTime() {
    return waitTime;
  }

  public int getIndexingThreads() {
    return indexingThreads;
  }

  public int getWriteWaitTime() {
    return writeWaitTime;
  }

  public int getMaxRandomFolder() {
    return maxRandomFolder;
  }

  public String getServiceVersion() {
    return serviceVersion;
  }

  public String getBaseMapsVersionFile() {
    return baseMapsVersionFile;
  }

}
