package hmi.network.sql_lite;

/**
 * Column name and value, as written into generated UPDATE and INSERT text.
 */
public class Pair {

    private final String name;
    private final Object value;

    /**
     * Neither name nor value is checked; a null value is kept as given.
     */
    public Pair(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
