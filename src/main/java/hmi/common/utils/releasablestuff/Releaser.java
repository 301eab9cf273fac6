package hmi.common.utils.releasablestuff;

/**
 * Interface for objects that keep track of Releasable objects.
 * When release is called, release
 * is called for all objects in this {@link Releaser}'s list.
 * 
 *
 */
public interface Releaser extends Iterable<Releasable>
{
    /**
     * Adds a {@link Releasable}.
     * @param r the Releasable
     */
    void addReleasable(Releasable r);

    /**
     * Adds a {@link Releasable}.
     * If the argument <code>r</code> is not <code>null</code>,
     * this {@link Releasable} will be used 
     * and released <i>last</i> when calling release.
     * @param r the Releasable
     */
    void addLastReleasable(Releasable r);

    /**
     * Removes a {@link Releasable}.
     * @param r the Releasable
     */
    void removeReleasable(Releasable r);

    /**
     * Clears the list of {@link Releasable}s
     */
    void clear();

    /**
     * Gets the parent {@link Releaser}
     * @return the parent {@link Releaser}
     */
    Releaser getParentReleaser();

    /**
     * Sets the parent {@link Releaser}
     * @param parent the {@link Releaser}
     */
    void setParentReleaser(Releaser parent);

    /**
     * Gets the parent if conditions are met, otherwise default
     * to ReleaseSupport
     * @param owner the owner
     * @return the {@link Releaser}
     */
    Releaser getParentIfExists(Class owner);

    /**
     * Gets the owner class
     * @return the owner (class)
     */
    Class getOwner();
}
