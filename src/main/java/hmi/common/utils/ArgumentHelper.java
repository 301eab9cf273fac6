package hmi.common.utils;

/**
 * Reads program arguments given in the form <code>-tag value</code>.
 */
public class ArgumentHelper
{
    private ArgumentHelper()
    {
        // Not instantiable
    }

    /**
     * Returns the value following a tag.
     * 
     * @param args the program arguments
     * @param tag the tag, e.g. "-lang"
     * @return the argument after the tag, or null if the tag is absent or has no value
     */
    public static String getStringArg(String[] args, String tag)
    {
        if (args == null)
        {
            return null;
        }
        // Stops one short of the end: a tag given as the last argument has no value and gives
        // null.
        for (int i = 0; i < args.length - 1; i++)
        {
            // The first occurrence of the tag wins.
            if (tag.equals(args[i]))
            {
                // The next argument is taken as it is, even if it starts with "-": "-user
                // -password" gives "-password" as the user.
                return args[i + 1];
            }
        }
        return null;
    }

    /**
     * Returns the boolean value of a tag. A tag given without a value (the last argument, or
     * followed by another tag) means true.
     * 
     * @param args the program arguments
     * @param tag the tag, e.g. "-permanentMode"
     * @return the value, or null if the tag is absent
     */
    public static Boolean getBoolArg(String[] args, String tag)
    {
        if (args == null)
        {
            return null;
        }
        for (int i = 0; i < args.length; i++)
        {
            if (tag.equals(args[i]))
            {
                // E.g. "-flag -url x" gives true. "-flag no" gives false, because Boolean.valueOf
                // is true only for "true" in any case.
                if (i + 1 == args.length || args[i + 1].startsWith("-"))
                {
                    return Boolean.TRUE;
                }
                return Boolean.valueOf(args[i + 1]);
            }
        }
        return null;
    }
}
