/*
 * Keeps JSON match responses keyed by id in a map capped at 100 entries, and runs one background
 * thread that deletes entries not read for over 30 minutes. initService creates and starts the
 * single instance. Adding, reading and sweeping all lock the same map, so a read's access-time
 * update never interleaves with a sweep. markDead stops the loop, and the thread clears the map
 * once it next wakes.
 */
package oracle.maps.suggest.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Singleton class implementing a background service that cleans expired match results from match cache.
 *
 */
public class MatchCacheService extends Thread {
    /**
     * The single instance, set only inside the synchronized initService.
     */
    private static MatchCacheService service;

    private static final long SLEEP_TIME = 10 * 60 * 1000; // 10 min
    private static final int MAX_CACHE_ENTRIES = 100; // the maximum number of cache entries allowed
    /**
     * Volatile so markDead's write is seen by the sleeping thread; nothing sets it back to true.
     */
    private static volatile boolean runCacheService = true;
    
    /**
     * The third constructor argument true orders entries by access, so each get or put moves an
     * entry to the end and the eldest is the least recently used one.
     */
    private final Map<String, CachedMatchResponse> matchMap = 
        Collections.synchronizedMap(new LinkedHashMap<String, CachedMatchResponse>(20, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                logger.log(Level.FINEST, "Remove eldest? {0}", this.size() > MAX_CACHE_ENTRIES);
                // Runs after each put; at the limit of 100, adding a 101st distinct id evicts the
                // entry touched longest ago.
                return size() > MAX_CACHE_ENTRIES;
            }
        });

    private static final Logger logger = Logger.getLogger("oracle.mapviewer.suggest");
    
    private MatchCacheService() {}
    
    public static synchronized MatchCacheService initService() {
        if (service == null) {
            logger.finest("Creating MatchCacheService");
            service = new MatchCacheService();
            logger.info("Starting MatchCacheService thread");
            // Runs once, because service stays non-null after this point.
            service.start();
        } else logger.info("MatchCacheService initService() called more than once!");
        return service;
    }
    
    public void addMatchResponse(String id, String jsonResponse) {
        synchronized(matchMap) {
            logger.log(Level.FINEST, "Adding match:{0}", id);
            matchMap.put(id, new CachedMatchResponse(id, jsonResponse));
        }
    }
    
    public CachedMatchResponse getMatchResponse(String id) {
        CachedMatchResponse response;
        synchronized(matchMap) {
            response =  matchMap.get(id);
            if (response != null) response.setLastAccessTime(new Date().getTime());
        }
        return response;
    }
    
    @Override
    public void run() {
        while (runCacheService) {
            try {
                // An interrupt only ends the sleep early; the flag is still checked before
                // anything else happens.
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                logger.info("CacheService thread was interrupted!");
            }
            if (runCacheService) {
                synchronized(matchMap) {
                    logger.finest("Checking match responses to delete...");
                    long currentTime = new Date().getTime();
                    // Expired entries are collected first and removed afterward, since removing
                    // from the map while streaming its values would fail. Example: an entry last
                    // read 31 minutes ago is 1,860,000 ms old, which is over 1,800,000, so it is
                    // removed.
                    List<CachedMatchResponse> responsesToDelete = new ArrayList<>();
                    matchMap.values().stream().
                        filter(
                            matchResponse -> { 
                                /** 
                                 * TODO Should MatchResponse have a custom expiry time, instead of hard coded 30 min?
                                 */
                                return (currentTime - matchResponse.getLastAccessTime() > 30 * 60 * 1000);
                            }
                        )
                        .forEachOrdered(matchResponse -> responsesToDelete.add(matchResponse));
                    responsesToDelete.stream()
                        .map(response -> { 
                            logger.log(Level.FINEST, "Removing match: {0}", response.getId());
                            return response; 
                        })
                        .forEachOrdered(response -> matchMap.remove(response.getId()));
                }
            } else {
                // Reached once after markDead; the while condition then ends the loop.
                synchronized(matchMap) {
                    logger.info("Cleaning cache matches...");
                    matchMap.clear();
                }
            }
        }
    }
    
    public void markDead() {
        // Takes effect only when the thread next wakes, up to ten minutes later.
        runCacheService = false;
    }
}
