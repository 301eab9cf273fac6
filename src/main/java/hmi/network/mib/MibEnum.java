/*
 * Holds the named numbers of an enumerated INTEGER in insertion order and maps labels to numbers
 * and back by scanning that list, throwing MibException when nothing matches.
 */
package hmi.network.mib;

import hmi.network.base.asn1.Integer32;

import java.util.ArrayList;
import java.util.List;

/**
 * The named numbers of an enumerated INTEGER, e.g. { true(1), false(2) }.
 */
public class MibEnum {

    public static class Entry {
        private final int value;
        private final String name;

        public Entry(int value, String name) {
            this.value = value;
            this.name = name;
        }
    }

    /**
     * Order is kept, so with duplicate labels or values the entry added first wins in both
     * lookups.
     */
    private final List<Entry> entries = new ArrayList<>();

    public MibEnum() {
    }

    public void addEntry(Entry entry) {
        entries.add(entry);
    }

    /**
     * @throws MibException if no entry has this label.
     */
    public Integer32 getEnumInt(String label) throws MibException {
        for (Entry e : entries) {
            if (e.name.equals(label)) {
                return Integer32.valueOf(e.value);
            }
        }
        throw new MibException("No enumeration label: " + label + " in " + this);
    }

    /**
     * @throws MibException if no entry has this number.
     */
    public String getEnumString(Integer32 value) throws MibException {
        for (Entry e : entries) {
            // For { true(1), false(2) }, a value of 2 yields "false" and 3 throws.
            if (e.value == value.getValue()) {
                return e.name;
            }
        }
        throw new MibException("No enumeration value: " + value + " in " + this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{ ");
        for (int i = 0; i < entries.size(); i++) {
            // Puts a comma only before entries after the first, giving "{ true(1), false(2) }", or
            // "{  }" with no entries.
            sb.append(i > 0 ? ", " : "").append(entries.get(i).name).append('(').append(entries.get(i).value).append(')');
        }
        return sb.append(" }").toString();
    }
}
