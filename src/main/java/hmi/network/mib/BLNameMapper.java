package hmi.network.mib;

/**
 * The name mapper for a brand label (connection property "bl").
 */
public class BLNameMapper {

    private BLNameMapper() {
    }

    /**
     * No brand label in this code base renames MIB objects, so every label gets the mapper that
     * keeps names as they are.
     */
    public static NameMapper create(String bl) {
        // bl is not read, and each call returns a new mapper.
        return new NameMapper();
    }
}
