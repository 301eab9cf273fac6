package hmi.common.utils.releasablestuff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Support class for {@link Releaser} interface.
 * 
 *
 */
public class ReleaseSupport implements Releaser, Releasable
{
    private Class owner;

    private Releaser parent;

    private Releasable lastReleasable;

    private List<Releasable> children = new ArrayList<Releasable>();

    /**
     * Constructor
     * @param owner the {@link ReleaserDelegator}
     */
    public ReleaseSupport(ReleaserDelegator owner)
    {
        // Only the owner's class is kept; getParentIfExists matches against it.
        this.owner = owner.getClass();
    }

    @Override
    public void addReleasable(Releasable r)
    {
        // Duplicates are not filtered, so adding the same object twice releases it twice.
        children.add(r);
        if (r instanceof Releaser)
        {
            ((Releaser) r).setParentReleaser(this);
        }
        if (r instanceof ReleaserDelegator)
        {
            ((ReleaserDelegator) r).notifyAddedToParent(this);
        }
    }

    /**
     * Adds a last releasable.
     * If the {@link Releasable} is not <code>null</code>,
     * this releasable will be used 
     * and released <i>last</i> when calling {@link #release()}.
     * 
     * @param r the Releasable
     */
    public void addLastReleasable(Releasable r)
    {
        // Replaces any earlier last releasable; it is not added to children and is not cleared by
        // clear().
        this.lastReleasable = r;
    }

    @Override
    public void removeReleasable(Releasable r)
    {
        children.remove(r);
        if (r == lastReleasable)
        {
            lastReleasable = null;
        }
        if (r instanceof Releaser)
        {
            ((Releaser) r).setParentReleaser(null);
        }
        if (r instanceof ReleaserDelegator)
        {
            ((ReleaserDelegator) r).notifyRemovedFromParent(this);
        }
    }

    @Override
    public void clear()
    {
        children.clear();
    }

    @Override
    public Iterator<Releasable> iterator()
    {
        // The view is read-only, but it is backed by children, so changing children while
        // iterating still fails.
        return Collections.unmodifiableCollection(children).iterator();
    }

    @Override
    public void release()
    {
        try
        {
            // A child's release that removes itself from this list would break this loop; the
            // outer catch then prints the stack trace and the later children are skipped.
            for (Releasable r : children)
            {
                // don't attempt to re-release this
                if (r == this)
                {
                    continue;
                }
                try
                {
                    r.release();
                }
                catch (Throwable t)
                {
                    // Catches and ignores all errors thrown by releasing the
                    // objects.
                    // By using a Throwable object,
                    // when e.g. a ClassNotFoundException is thrown while
                    // releasing,
                    // this will not cause releasing the following objects to be
                    // skipped.
                    // It is assumed that *all* of these exceptions can
                    // be safely ignored.
                }

            }
            if (lastReleasable != null)
            {
                try
                {
                    lastReleasable.release();
                }
                catch (Throwable t)
                {
                }
            }

        }
        catch (Throwable t)
        {
            // After ignoring all release exceptions,
            // if the loop is broken, some error occurred that was thrown in the
            // catch-block.
            // IF this happens, print the stack trace.
            // If the assumptions are valid, this can't happen.
            t.printStackTrace();
        }
        finally
        {
            // The children list is always emptied after release; lastReleasable stays set, so it
            // is released again on a later call.
            clear();
        }
    }

    @Override
    public Releaser getParentReleaser()
    {
        return parent;
    }

    @Override
    public void setParentReleaser(Releaser parent)
    {
        this.parent = parent;
    }

    @Override
    public Releaser getParentIfExists(Class owner)
    {
        // Walks up the chain until it reaches a support whose owner class is owner or a subclass
        // of it, or until the root, which is returned when nothing matches.
        return (parent != null && !owner.isAssignableFrom(this.owner)) ? parent.getParentIfExists(owner) : this;

    }

    @Override
    public Class getOwner()
    {
        return owner;
    }
}
