/*
 * Holds a creation time in epoch milliseconds, set on construction, and two initially empty maps
 * from integer keys to lists of longs.
 */
package app.assets;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventLog {
    public long createdAt = 0;
    public Map<Integer, List<Long>> moveTimes = new HashMap<>();
    public Map<Integer, List<Long>> archive = new HashMap<>();


    public EventLog() {
        this.createdAt = new Date().getTime();
    }
}
