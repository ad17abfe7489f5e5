/*
 * Keeps one named Counter per key and a shared per-key peak of the values set, so reports can show
 * progress from that peak. setValue updates both the value and the peak, while formatReport and
 * sumValues read them across lists of counters. resetCounts clears the peaks but keeps the
 * instances and their current values.
 */
package calnevio.truckaccess.database;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class Counter {
    private final static HashMap<String, Counter> instances = new HashMap<>();
    // Highest value seen per key since the last reset
    private static HashMap<String, Integer> counts = new HashMap<>();
    private final String key;
    private int value;

    private Counter(String pKey) {
        key = pKey;
    }

    public static Counter get(String pKey) {
        if (!instances.containsKey(pKey)) {
            Counter counter = new Counter(pKey);
            instances.put(pKey, counter);
            return counter;
        } else {
            return instances.get(pKey);
        }
    }

    public static void resetCounts() {
        counts = new HashMap<>();
    }

    /**
     * Counters at zero are left out; for a peak of 10 and a value of 4 the line reads "key :
     * 6/10".
     */
    public static String formatReport(ArrayList<Counter> cntrs) {
        ArrayList<String> lines = new ArrayList<>();
        for (Counter cntr : cntrs) {
            if (cntr.getValue() != 0) {
                lines.add(cntr.getKey() +" : "+ (cntr.getCount() - cntr.getValue()) +"/"+ cntr.getCount());
            }
        }
        return TextUtils.join("\n", lines);
    }

    public static int sumValues(ArrayList<Counter> cntrs) {
        int sum = 0;
        for (Counter cntr : cntrs) {
            if (cntr.getValue() != 0) {
                sum += cntr.getValue();
            }
        }
        return sum;
    }

    public String getKey() {
        return key;
    }

    public int getCount() {
        if (counts.containsKey(key)) {
            Integer cnt = counts.get(key);
            if (cnt != null) {
                return cnt;
            }
        }
        return 0;
    }

    public int getValue() {
        return value;
    }

    void setValue(int pValue) {
        if (counts.containsKey(key)) {
            Integer cnt = counts.get(key);
            // The peak is raised only by a larger value, and setting 0 resets it to 0; a null
            // stored entry is not replaced unless the value is 0.
            if (cnt != null && cnt < pValue || pValue == 0) {
                counts.put(key, pValue);
            }
        } else {
            counts.put(key, pValue);
        }
        value = pValue;
    }
}
