/*
 * Process-wide list of vehicle names without duplicates, kept in insertion order. Every method
 * locks on the class, so the adapter's listeners and any reader can call it from any thread.
 */
package CustomObjects;

import java.util.ArrayList;

/**
 * The vehicles ticked in the insurance certificate drop-down, in the order they were ticked.
 */
public class VehicleStore {

    private static final ArrayList<String> values = new ArrayList<>();

    public static synchronized void add(String value) {
        // A name already present is skipped, so ticking the same vehicle twice stores it once and
        // one remove drops it.
        if (!values.contains(value)) values.add(value);
    }

    public static synchronized void remove(String value) {
        values.remove(value);
    }

    public static synchronized void clear() {
        values.clear();
    }

    public static synchronized String[] getValues() {
        // Returns a new array each time, so a caller cannot change the stored list through it.
        return values.toArray(new String[0]);
    }
}
