package app.assets;

import app.config.GameConstants;
import app.config.Helpers;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventLog {
    public long createdAt = 0;
    public Map<Integer, List<Long>> ids = new HashMap<>();
    public Map<Integer, List<Long>> hist = new HashMap<>();
    public Helpers helper = new Helpers();


    public EventLog() {
        new GameConstants();
        // Creation time in epoch milliseconds, fixed when the log is constructed.
        this.createdAt = new Date().getTime();
    }
}
