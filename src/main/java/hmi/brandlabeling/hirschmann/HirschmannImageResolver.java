package hmi.brandlabeling.hirschmann;

import hmi.brandlabeling.common.ImageResolver;

/**
 * The image resolver of the default brand.
 */
public class HirschmannImageResolver implements ImageResolver
{
}
