/*
 * Builds a two-level tree of ReleaseSupport objects and releases the root. It checks that each
 * child is released in the order added and that the addLastReleasable entry runs after them. It
 * also checks that a releasable that throws does not stop the rest and that both supports are
 * empty afterwards.
 */
package hmi.common.utils.releasablestuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReleaseSupportTest
{
    /**
     * Minimal delegator that owns its support; the parent notifications do nothing because the
     * test checks only release order.
     */
    static class Node implements ReleaserDelegator
    {
        final ReleaseSupport support = new ReleaseSupport(this);

        @Override
        public void notifyAddedToParent(Releaser parent)
        {
        }

        @Override
        public void notifyRemovedFromParent(Releaser parent)
        {
        }
    }

    @Test
    void releasingATreeReleasesEachChildAndTheLastOneLast()
    {
        List<String> released = new ArrayList<String>();
        Node root = new Node();
        Node branch = new Node();
        // Adding a support as a releasable makes the adding support its parent, as the assertSame
        // checks below confirm.
        root.support.addReleasable(branch.support);
        root.support.addLastReleasable(() -> released.add("last"));
        branch.support.addReleasable(() -> released.add("leaf1"));
        // This releasable throws, and the expected list shows that release goes on to leaf2
        // instead of stopping.
        branch.support.addReleasable(() -> {
            throw new IllegalStateException("ignored");
        });
        branch.support.addReleasable(() -> released.add("leaf2"));

        assertSame(root.support, branch.support.getParentReleaser());
        // Even when asked for a parent of type String, the lookup gives back the direct parent
        // support here.
        assertSame(root.support, branch.support.getParentIfExists(String.class));
        root.support.release();

        // last comes after both leaves, although it was added to the root before any leaf was
        // added to the branch.
        assertEquals(List.of("leaf1", "leaf2", "last"), released);
        assertFalse(root.support.iterator().hasNext());
        assertFalse(branch.support.iterator().hasNext());
    }
}
