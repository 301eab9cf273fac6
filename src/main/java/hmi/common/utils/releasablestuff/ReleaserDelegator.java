package hmi.common.utils.releasablestuff;

/**
 * Implemented by objects that ReleaseSupport notifies when they are added to or removed from a
 * parent Releaser.
 */
public interface ReleaserDelegator
{
    /**
     * Called after this object was added to a parent {@link Releaser}.
     * @param parent the parent {@link Releaser}
     */
    public void notifyAddedToParent(Releaser parent);
    
    /**
     * Called after this object was removed from a parent {@link Releaser}.
     * @param parent the parent {@link Releaser}
     */
    public void notifyRemovedFromParent(Releaser parent);
}
