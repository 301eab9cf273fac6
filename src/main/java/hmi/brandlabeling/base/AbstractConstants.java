package hmi.brandlabeling.base;

import java.util.HashMap;

/**
 * A table of brand constants: key to String, String[], Boolean or ActiveValue. A later put of a key
 * replaces the earlier value.
 */
public abstract class AbstractConstants extends HashMap<String, Object>
{
    private static final long serialVersionUID = 1L;

    /**
     * A value that is created each time it is read from the active table (see
     * AbstractCompanyDefaults.getOEMObject).
     */
    public interface ActiveValue
    {
        /**
         * Called on every lookup of the key in the active table, so it must cope with being called
         * repeatedly.
         */
        Object createValue();
    }
}
