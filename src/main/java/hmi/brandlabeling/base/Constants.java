package hmi.brandlabeling.base;

/**
 * Marks a table of brand constants.
 */
public interface Constants
{
}
