package hmi.network.mib.table;

/**
 * A column that the MibTable does not hold was read or set.
 */
public class AttributeNotDefinedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public AttributeNotDefinedException(String attributeName)
    {
        // Unchecked, so callers of getValue and setValue need not declare it for a wrong column
        // name.
        super("Attribute not defined: " + attributeName);
    }
}
