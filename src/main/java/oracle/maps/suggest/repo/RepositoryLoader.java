/*
 * Keeps one process-wide registry of tenant repositories keyed by id, built by init from an
 * MGConfig. The constructor sets up the indexing executor, the match cache and the tunable
 * statics, and loadRepositories then creates the global base-maps repository and each configured
 * tenant. Each tenant root holds numbered index folders. Creating a repository picks the most
 * recently modified one and moves a non-numeric layout into a fresh numbered folder; for the
 * base-maps repository it rebuilds the folder from the base-maps source and zipped index when the
 * folder is missing or its version is older. Static accessors log and return null or false before
 * init, and destroy stops the executor and cache and closes each repository's index manager.
 */
package oracle.maps.suggest.repo;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.maps.suggest.MGConfig;
import oracle.maps.suggest.cache.CachedMatchResponse;
import oracle.maps.suggest.cache.MatchCacheService;
import oracle.maps.suggest.introspection.IntrospectionService;
import oracle.maps.suggest.ontology.GeoOntology;
import oracle.maps.suggest.ontology.GeoOntologyBuilder;
import oracle.maps.suggest.util.MGUtil;

/**
 * Static facade over the single instance held in loader; every public entry point reaches the
 * registry, executor and cache through that instance.
 */
public class RepositoryLoader {
    /**
     * These path defaults hold only until loadRepositories overwrites them from the config.
     */
    private static String GLOBAL_REPOSITORY = "_GLOBAL_";
    private static String TENANTS_PATH = "";
    private static String BASEMAPS_PATH = "";
    private static String INTROSPECTION_PATH = "";
    
    /**
     * These defaults hold only until the constructor overwrites them from the config.
     */
    private static int MAX_RANDOM_FOLDER = 100;
    private static int INIT_WAIT_TIME = 10;
    private static int WRITE_WAIT_TIME = 60;
    private static String SERVICE_VERSION = "18.1.0";
    private static String BASE_MAPS_VERSION_FILE = "version.txt";
    
    /**
     * Null until init, and each static accessor checks it before use.
     */
    private static RepositoryLoader loader;
    private Map<String, TenantRepository> repositories;
    /**
     * Static but assigned in the constructor, so getGeoOntology returns null before init.
     */
    private static GeoOntology simpleOntology = null;
    private ExecutorService executor;
    private MatchCacheService cacheService;
            
    private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");
    
    /**
     * Besides instance state, this overwrites the static tunables, so a later init replaces the
     * values every caller of the static getters sees.
     */
    private RepositoryLoader(MGConfig mgConfig) {
        if(mgConfig == null) {
            log.log(Level.SEVERE, "Cannot initialize mvsuggest service. Default layers not found?");
            throw new RuntimeException("Cannot initialize mvsuggest service. Default layers not found?");
        }
        
        simpleOntology = GeoOntologyBuilder.getSimpleOntology();
        
        // One configured thread gives a single-thread executor; any other count goes to
        // newFixedThreadPool, which throws IllegalArgumentException for zero or negative sizes.
        if(mgConfig.getIndexingThreads() == 1) {
            executor = Executors.newSingleThreadExecutor();
        } else {
            executor = Executors.newFixedThreadPool(mgConfig
                    .getIndexingThreads());
        }
        cacheService = MatchCacheService.initService();
        
        MAX_RANDOM_FOLDER = mgConfig.getMaxRandomFolder();
        INIT_WAIT_TIME = mgConfig.getWaitTime();
        WRITE_WAIT_TIME = mgConfig.getWriteWaitTime();
        SERVICE_VERSION = mgConfig.getServiceVersion();
        BASE_MAPS_VERSION_FILE = mgConfig.getBaseMapsVersionFile();
    }
    
    /**
     * Paths are assigned first because IntrospectionService and the static helpers used by
     * createTenantRepository, such as copyBaseMapsToFolder and getBaseMapsVersion, read
     * BASEMAPS_PATH and TENANTS_PATH.
     */
    private void loadRepositories(MGConfig mgConfig) {
        GLOBAL_REPOSITORY = mgConfig.getDefaultRepositoryName();
        TENANTS_PATH = mgConfig.getTenantsRepositoryFolder();
        BASEMAPS_PATH = mgConfig.getBaseMapsRepositoryFolder();
        INTROSPECTION_PATH = mgConfig.getIntrospectionRepositoryFolder();
        
        IntrospectionService.initService(BASEMAPS_PATH, INTROSPECTION_PATH);
        
        // Request threads look tenants up while getOrCreateRepository adds them.
        repositories = Collections.synchronizedMap(new HashMap<>());
        
        // Only the global repository passes true, so only its folder is seeded or rebuilt from the
        // base-maps source.
        TenantRepository baseMapsRepository = createTenantRepository(
                GLOBAL_REPOSITORY, mgConfig.getDefaultRepositoryFolder(), true);
        
        baseMapsRepository.setRepositoryAsBaseMaps();
        
        // Stored before the tenants, so a listed tenant with the same id replaces this entry, and
        // duplicate tenant ids keep the last one.
        repositories.put(GLOBAL_REPOSITORY, baseMapsRepository);

        ArrayList<String> tenantList = mgConfig.getTenantList();
        if(tenantList != null) {
            tenantList.stream().forEach((currentTenant) -> {
                log.log(Level.INFO, "Adding tenant {0} to RepositoryLoader.", currentTenant);
                repositories.put(currentTenant, createTenantRepository(currentTenant, TENANTS_PATH + File.separator + currentTenant));
            });
        }
        else {
            log.info("No tenant information loaded.");
        }
    }
    
    /**
     * An exception while closing one repository is swallowed so that the remaining repositories
     * still get closed.
     */
    private void closeRepositories() {
        if (repositories != null) {
            for (TenantRepository repository : repositories.values()) {
                try {
                    repository.getDefaultRepository().getIndexManager().closeRepository();
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Tenant repositories never receive a base-maps copy; their folder may end up with no index
     * folder at all.
     */
    private static TenantRepository createTenantRepository(String id, String rootPath) {
        return createTenantRepository(id, rootPath, false);
    }
    
    /**
     * The returned repository may carry a null index folder when the root has no subfolders and no
     * copy is requested; getLatestIndexFolder also creates the root if it is missing.
     */
    private static TenantRepository createTenantRepository(String id, String rootPath, boolean copyBaseMapsIfEmpty) {
        
        // Before anything, we need to check newest delta folder structure
        String indexFolder = getLatestIndexFolder(rootPath);
        if(indexFolder != null) {
            try {
                // A numeric name means the numbered layout is already in use. Only the newest
                // subfolder is tested: if it is named "abc", all root content moves into a new
                // numbered folder.
                Integer.parseInt(indexFolder);
            } catch(NumberFormatException e) {
                indexFolder = upgradeFolderStructure(rootPath);
            }
        }
        
        if(copyBaseMapsIfEmpty) {
            // If baseMaps folder is empty or outdated, recreate structure
            // by copying files
            
            if(indexFolder != null) {
                String currentIndex = rootPath + File.separator + indexFolder;
                // The index folder's version file is compared with the base-maps source's. An
                // older or unreadable indexed version causes the whole folder to be deleted and
                // rebuilt below.
                if(areBaseMapsOld(currentIndex)) {
                    MGUtil.deleteDirectory(new File(currentIndex));
                    indexFolder = null;
                }
            }
            
            if(indexFolder == null) {
                // Order matters: the numbered folder is created first, the source layers are
                // copied into it, and the zipped index is then unpacked there with its metadata
                // paths rewritten.
                indexFolder = getNextRandomIndexFolder(rootPath);
                // Create the destination subfolder to copy maps to
                String layerDestinationFolder = rootPath + File.separator + indexFolder;
                // Perform actual copy
                copyBaseMapsToFolder(layerDestinationFolder);
                extractBaseMapsIndexToFolder(rootPath, layerDestinationFolder);
            }
        }

        log.log(Level.INFO, "Creating TenantRepository in {0}, with last index folder: {1}", 
                new Object[]{rootPath, (indexFolder == null) ? "<Not_Found>" : indexFolder});
        
        return new TenantRepository(id, rootPath, indexFolder);
    }

    /*
        Move the existing content of the tenant folder into a new
        numbered index folder.
    */
    private static String upgradeFolderStructure(String rootPath) {
        
        File currentTenantFolder = new File(rootPath);
        log.log(Level.INFO, "Upgrading folder structure for tenant {0}", currentTenantFolder.getName());
        
        // The listing is taken before the numbered folder is created. The new folder can appear in
        // it only when getNextRandomIndexFolder gave up and returned a name that already existed.
        File[] files = currentTenantFolder.listFiles();
        String randomFolder = getNextRandomIndexFolder(rootPath);
        File indexFolder = new File(currentTenantFolder, randomFolder);
        
        for(File currentFile : files) {
            // The new numbered folder must not be copied into itself or deleted. Every other entry
            // is copied into it and then removed from the tenant root; one that fails to copy stays.
            if(!randomFolder.equals(currentFile.getName())) {
                try {
                    // Copy everything but the _index_ and _autocomplete_ folders
                    MGUtil.copyDirectory(currentFile, new File(indexFolder, currentFile.getName()), "_index_", "_autocomplete_");
                } catch (IOException e) {
                    log.log(Level.INFO, "Error copying content for tenant {0}", currentTenantFolder.getName());
                    continue;
                }
                try {
                    // Delete everything after copy
                    MGUtil.deleteDirectory(currentFile);
                } catch(Exception e) {
                    log.log(Level.INFO, "Error deleting content for tenant {0}", currentTenantFolder.getName());
                }
            }
        }
        
        return randomFolder;
    }
    
    /**
     * The argument is an index folder, not a tenant root. Example: source version 3 and no version
     * file in the index gives -1 < 3, so the folder is old. If both files are missing, -1 < -1 is
     * false and the folder is kept.
     */
    private static boolean areBaseMapsOld(String rootPath) {
        int currentVersion = getBaseMapsVersion();
        int indexedVersion = getBaseMapsVersion(rootPath);
        
        log.info("Comparing base maps versions, current: " + currentVersion +
                ", indexed: " + indexedVersion);
        
        return (indexedVersion < currentVersion);
    }
    
    private static int getBaseMapsVersion() {
        return getBaseMapsVersion(BASEMAPS_PATH);
    }
    
    /**
     * Reads the first integer token of the version file; a missing file or non-integer content
     * leaves the result at -1.
     */
    private static int getBaseMapsVersion(String path) {
        int version = -1;
        
        try (Scanner scanner = new Scanner(new File(path, BASE_MAPS_VERSION_FILE))) {
            version = scanner.nextInt();
        } catch(Exception e) {}
        
        return version;
    }
    
    /**
     * The constructor must run first: it sets MAX_RANDOM_FOLDER and BASE_MAPS_VERSION_FILE, which
     * loadRepositories relies on while building folders.
     */
    public static void init(MGConfig mgConfig) {
        loader = new RepositoryLoader(mgConfig);
        loader.loadRepositories(mgConfig);
    }
    
    /**
     * shutdown lets queued indexing tasks finish but rejects new ones. Because loader is not
     * cleared, a later executeIndexing call reaches the shut-down executor and returns false.
     */
    public static void destroy() {
        if(loader != null) {
            if (loader.getExecutor() != null) {
                loader.getExecutor().shutdown();
            }
            if (loader.getCacheService() != null) {
                loader.getCacheService().markDead();
                loader.getCacheService().interrupt();
            }
            loader.closeRepositories();
        }
        
        // Destroy introspection reader
        IntrospectionService.destroy();
    }
    
    /**
     * Before init this does nothing and logs nothing.
     */
    public static void addMatchResponse(String id, String jsonResponse) {
        if(loader != null) {
            if(loader.getCacheService() != null) {
                loader.getCacheService().addMatchResponse(id, jsonResponse);
            } else {
                log.info("MatchCacheService is not initialized!");
            }
        }
    }
    
    /**
     * Null both before init and when the id has no cached response, per the cache service.
     */
    public static CachedMatchResponse getMatchResponse(String id) {
        if(loader != null && (loader.getCacheService() != null)) {
            return loader.getCacheService().getMatchResponse(id);
        }
        return null;
    }
    
    /**
     * containsKey goes through the synchronized map, so it is consistent with concurrent puts.
     */
    public static boolean exists(String id) {
        if(loader != null) {
            return loader.repositories.containsKey(id);
        }
        log.severe("Repository Loader not initialized!");
        return false;
    }
    
    public static TenantRepository getRepository(String id) {
        if(loader != null) {
            return loader.repositories.get(id);
        }
        log.severe("Repository Loader not initialized!");
        return null;
    }
    
    /**
     * The class lock makes the exists check and the put atomic, so two requests for the same new
     * id create only one repository. getRepository reads without this lock, relying on the
     * synchronized map.
     */
    public static synchronized TenantRepository getOrCreateRepository(String id) {
        if(loader != null) {
            if(!exists(id)) {
                log.log(Level.INFO, "Adding tenant {0} to RepositoryLoader.", id);
                String path = TENANTS_PATH + File.separator + id;
                // Example: "../x" normalizes outside the tenants folder and an empty id resolves
                // to the folder itself; both are rejected with null.
                if(!isInsideTenantsFolder(path)) {
                    log.log(Level.WARNING, "Invalid tenant id {0}", id);
                    return null;
                }
                File tenantFolder = new File(path);
                // mkdir returns false when the folder already exists; either way the repository is
                // created from that path.
                if(tenantFolder.mkdir()) {
                    log.log(Level.INFO, "Tenant folder was created for {0}", id);
                }
                loader.repositories.put(id, createTenantRepository(id, path));
            }
            return loader.repositories.get(id);
        }
        log.severe("Repository Loader not initialized!");
        return null;
    }
    
    private static boolean isInsideTenantsFolder(String path) {
        try {
            // Both sides are made absolute and normalized. Path.startsWith compares whole name
            // elements, so a sibling folder like "tenants2" does not count as inside "tenants".
            Path base = new File(TENANTS_PATH + File.separator).toPath().toAbsolutePath().normalize();
            Path target = new File(path).toPath().toAbsolutePath().normalize();
            return !target.equals(base) && target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }
    
    public static TenantRepository getGlobalRepository() {
        if(loader != null) {
            return loader.repositories.get(GLOBAL_REPOSITORY);
        }
        log.severe("Repository Loader not initialized!");
        return null;
    }
    
    /**
     * Null until the constructor has run.
     */
    public static GeoOntology getGeoOntology() {
        return simpleOntology;
    }
    
    /*
        Find the most recently modified index folder under rootPath
    */
    public static String getLatestIndexFolder(String rootPath) {

        log.log(Level.FINE, "Finding latest index folder created in {0}", rootPath);

        // Listing the files under rootPath, sorted by last modified date of folders
        File directory = new File(rootPath);
        // mkdir succeeds only when the folder did not exist, and it is now empty. If a parent is
        // missing, mkdir fails and listFiles returns null, which also yields null below.
        if(directory.mkdir()) {
            // New directory was created, so no folders was found.
            return null;
        }
        
        // Filter directories only
        File[] files = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if(file.isDirectory()) {
                    return true;
                }
                return false;
            }
         });

        // listFiles gives null when the path is not a directory or cannot be read.
        if(files == null || files.length == 0)
            return null;

        // Sort by lastModified value in a descending order
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Compares f2 with f1 to sort newest first. Example: modified times 5 and 9 put
                // the folder with 9 at index 0, and equal times keep listing order.
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });

        return files[0].getName();
    }
    
    /*
        Create a new directory (if it doesn't exist) under the root
        directory with a random number between 0 and MAX_RANDOM_FOLDER
     */
    public static String getNextRandomIndexFolder(String rootPath) {
        log.fine("Creating random index folder...");
        String fullPath = rootPath + File.separator;
        int random, tries = 0;
        boolean folderCreated;
        
        do {
            // Picks 0 to MAX_RANDOM_FOLDER - 1; with 100 that is 0..99. Picks can repeat, so
            // running out of tries does not prove every name is taken.
            random = (int) (Math.random() * MAX_RANDOM_FOLDER);
            
            // Create the folder
            File folder = new File(fullPath + random);
            folderCreated = folder.mkdir();
            tries++;
            
        } while(!folderCreated && tries < MAX_RANDOM_FOLDER);
        
        // The number from the last failed try is still returned even though this call created no
        // folder. With MAX_RANDOM_FOLDER of 0, the loop runs once and tries folder 0.
        if(!folderCreated) {
            log.log(Level.SEVERE, "Could not create index folder at root path: {0}", rootPath);
        }
        return String.valueOf(random);
    }
    
    /**
     * Copies the whole base-maps source directory; returns false only on IOException.
     */
    public static boolean copyBaseMapsToFolder(String folderPath) {
        boolean copySuccess = true;
        try {
            MGUtil.copyDirectory(new File(BASEMAPS_PATH), new File(folderPath));
        } catch (IOException e) {
            copySuccess = false;
            log.severe("Error copying base map files into new folder.");
        }
        return copySuccess;
    }
    
    public static boolean extractBaseMapsIndexToFolder(String rootPath, String outputPath) {
        boolean copySuccess = true;
        try {
            // The zip is looked up in the parent of rootPath; for a root a/b that is folder a,
            // resolved canonically.
            File catalogsFolder = (new File(rootPath)).getParentFile();
            // Extract base maps index
            MGUtil.unzipSplittedFile(catalogsFolder.getCanonicalPath(), "baseindex.zip", outputPath);
            // Update metadata files absolute paths
            updateMetadata(outputPath);
        } catch (IOException e) {
            copySuccess = false;
            log.severe("Error copying base map files into new folder.");
        }
        return copySuccess;
    }
    
    // Update absolute paths in metadata files
    private static void updateMetadata(String folderPath) {
        // Metadata is read from and saved back to the same index folder inside folderPath, so
        // stale absolute paths from the zip are replaced in place.
        String indexPath = folderPath + File.separator + RepositoryConfig.getIndexFolderName();
        String configPath = RepositoryConfig.getConfigFolderFor(folderPath);
        
        MetadataManager oldMetadata = new MetadataManager();
        oldMetadata.loadMetadata(indexPath);
        
        MetadataManager newMetadata = new MetadataManager();
        
        for(LayerMetadata lmeta : oldMetadata.getAllMetadata()) {
            Layer layer = lmeta.getLayer();
            String layerName = layer.getDisplayName();
            
            // Example: folderPath F and layer "roads" become F/roads.json and the config folder's
            // roads.config.json.
            layer.setFileName(folderPath + File.separator + layerName + ".json");
            layer.setConfigFileName(configPath + File.separator + layerName + ".config.json");
            
            // File.lastModified returns 0 when the layer file is missing, so such a layer gets a
            // zero index date.
            lmeta.setLastIndexDate((new File(layer.getFileName())).lastModified());
            newMetadata.addMetadata(lmeta);
        }
        
        newMetadata.saveMetadata(indexPath);
    }
    
    // Copies the layers from an existing directory to a new one,
    // skipping the layers listed in layersToDelete.
    public static boolean copyOldMapsToFolder(
            String sourcePath, String destinationPath, String layersToDelete) {
        
        boolean copySuccess = true;
        try {
            List<String> filesToSkip = null;
            
            if(layersToDelete != null) {
                // Create list of files to skip
                String[] layerNames = layersToDelete.split(",");
                filesToSkip = new ArrayList<>();
                
                for(String layerName : layerNames) {
                    filesToSkip.add(layerName + ".json");
                    filesToSkip.add(layerName + ".config.json");
                }
            }
            
            // Copy old maps index except layers from filesToSkip
            MGUtil.carryOverMapsDirectory(
                    new File(sourcePath), new File(destinationPath), filesToSkip);
            
        } catch (IOException e) {
            copySuccess = false;
            log.severe("Error copying old map files into new folder.");
        }
        
        return copySuccess;
    }
    
    /**
     * @return the INIT_WAIT_TIME
     */
    public static int getInitWaitTime() {
        // Configured values after init; before init these return the field defaults.
        return INIT_WAIT_TIME;
    }
    
    /**
     * @return the write delay time
     */
    public static int getWriteWaitTime() {
        return WRITE_WAIT_TIME;
    }

    /**
     * @return the MVSuggest service version
     */
    public static String getServiceVersion() {
        return SERVICE_VERSION;
    }
    
    private ExecutorService getExecutor() {
        return executor;
    }
    
    private MatchCacheService getCacheService() {
        return cacheService;
    }
    
    /**
     * Package-private entry for indexing work. execute only queues the task, so failures inside
     * the task are not seen here; only a rejection, for example after destroy, returns false.
     */
    static boolean executeIndexing(Runnable process) {
        if (loader != null) {
            try {
                log.info("New indexing process received in the ExecutorService.");
                loader.getExecutor().execute(process);
                return true;
            } catch (Exception e) {
                log.log(Level.SEVERE, "Cannot start indexing. Task failed in ExecutorService: {0}", e.getMessage());
                return false;
            }
        } else {
            log.severe("Repository Loader not initialized!");
            return false;
        }
    }
}
