package hmi.brandlabeling.base;

/**
 * Holds the active brand table and answers lookups in it.
 */
public abstract class AbstractCompanyDefaults
{
    /**
     * volatile, so a table set on one thread is seen by readers on other threads.
     */
    private static volatile AbstractConstants companyDefault;

    public static void setCompanyDefault(AbstractConstants defaults)
    {
        companyDefault = defaults;
    }

    /**
     * @return the value of the key, an ActiveValue resolved by createValue; null if the key is missing
     * @throws IllegalStateException if no table is set
     */
    public static Object getOEMObject(String key)
    {
        // Read once into a local, so a concurrent setCompanyDefault cannot swap the table between
        // the null check and the lookup.
        AbstractConstants defaults = companyDefault;
        if (defaults == null)
        {
            throw new IllegalStateException("no company defaults set");
        }
        Object value = defaults.get(key);
        // Every read of an ActiveValue key creates a new value; nothing is cached.
        return value instanceof AbstractConstants.ActiveValue ? ((AbstractConstants.ActiveValue) value).createValue() : value;
    }

    /**
     * @return the String value of the key, null if the key is missing
     * @throws ClassCastException if the value is no String
     */
    public static String getString(String key)
    {
        return (String) getOEMObject(key);
    }
}
