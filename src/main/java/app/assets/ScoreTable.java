/*
 * Tracks named scores in a map plus an order list, and turns them into text as "name!score;" pairs
 * in that order. load reads the same format into a separate values map and names list, which
 * nameAt indexes. The completed, closed and enabled flags are only set and read here.
 */
package app.assets;

import app.text.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreTable {

    public Map<String, Integer> scores, values;
    public List<String> order, names;

    public String current;
    public boolean completed, closed, enabled = false;

    public ScoreTable(int ln) {

        scores = new HashMap<>();
        order = new ArrayList<>();
        names = new ArrayList<>();
        closed = false;
        completed = false;
  }

    /**
     * Example: "a!5;b!7;" gives values {a=5, b=7} and names [a, b]; an empty string leaves both
     * empty.
     */
    public void load(String data) {

        values = new HashMap<>();
        names.clear();

        if (!"".equals(data))  {
            String[] vals = data.split(";");
            for (int u = 0; u<vals.length; u++) {
                String[] sdata = vals[u].split("!");
                values.put(sdata[0], Integer.parseInt(sdata[1]));
                names.add(sdata[0]);
            }
        }
    }

    public void recordCurrent(int score) {
        this.put(current, score);
    }

    /**
     * Removing then adding moves the name to the end, so order holds each name once, most recently
     * put last.
     */
    public void put(String name, int v) {

        String r = name;
        scores.put(r, v);

        if (order.contains(name)) order.remove(name);
        order.add(name);
  }

    public void markCompleted() { completed = true; }

    public void markClosed() { closed = true; }

    public Map<String, Integer> getScores() { return scores; }

    /**
     * Indexes the loaded names, not order; out of range gives null.
     */
    public String nameAt(int u) {

        String name = "";
        if (u >= 0 && u<names.size()) name = names.get(u);
        else name = null;

        return name;
    }

    /**
     * Example: put("a", 5) then put("b", 7) gives "a!5;b!7;", which load reads back.
     */
    public String serialize() {
        String res = "";
        for (String name: order) {
            res = StringUtil.newBuilder(res).append(name).append("!").append(scores.get(name)).append(";").toString();
        }

        return res;
    }

    public List<String> getOrder() {
        return order;
    }

    public boolean isEnabled() { return enabled; }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Indexes order; out-of-range values do nothing.
     */
    public void removeAt(int u) {
        if (u>=0 && u<order.size()) {
            String name = order.get(u);
            order.remove(u);
            scores.remove(name);
        }
    }

    public void setCurrent(String name) {
        current = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
