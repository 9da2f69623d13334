/*
 * Holds an immutable id and answer text, plus a read time that callers update through
 * setLastAccessTime.
 */
package oracle.maps.suggest.cache;

/**
 * One cached match answer, with its match id and the time it was last read (at first, the time
 * it was cached).
 */
public class CachedMatchResponse {

    private final String id;
    private final String matchResponse;
    /**
     * Starts at construction time, so a new entry counts as just read.
     */
    private long lastAccessTime = System.currentTimeMillis();

    public CachedMatchResponse(String id, String matchResponse) {
        this.id = id;
        this.matchResponse = matchResponse;
    }

    public String getId() {
        return id;
    }

    public String getMatchResponse() {
        return matchResponse;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }
}
