package hmi.brandlabeling.common;

/**
 * Resolves the images of a brand.
 */
public interface ImageResolver
{
    /**
     * OEM products told apart by the device's config switch name.
     */
    enum OemProduct
    {
        /**
         * valueOf and name() depend on these exact spellings.
         */
        HISCOM_DIN_RAIL, HISCOM_19_INCH
    }
}
