package hmi.network.mib;

/**
 * Maps MIB, node and type names as a device writes them to the names of the MIB model. This
 * mapper leaves every name as it is.
 */
public class NameMapper {

    public NameMapper() {
    }

    /**
     * @return the model's name for the given name; null for null.
     */
    public String getTo(String name) {
        // Returns its argument unchanged, so null stays null.
        return name;
    }
}
