package hmi.common.utils.releasablestuff;

/**
 * An interface for a "releasable" object: see {@link Releaser}.
 * A releasable object has a release() mechanism
 *
 */
public interface Releasable
{
    /**
     * Method called to indicate a Releasable object
     * must release all its resources and stop
     * all running processes.
     */
    void release();
}
