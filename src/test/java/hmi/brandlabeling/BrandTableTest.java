/*
 * Checks the merged brand table that the company-default lookups read. Every entry of one defaults
 * map is copied over a fresh base defaults map, the result is installed as the company default,
 * and values are then read back through the static string and object getters. The install has to
 * come before any lookup, because the getters read only the installed table.
 */
package hmi.brandlabeling;

import static org.junit.jupiter.api.Assertions.*;

import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.brandlabeling.belden.BeldenDefaults;
import hmi.brandlabeling.hirschmann.HirschmannDefaults;
import hmi.brandlabeling.hirschmann.HirschmannImageResolver;
import org.junit.jupiter.api.Test;

class BrandTableTest {

    @Test
    void beldenValuesOverHirschmannDefaults() {
        // as ProvizeAppletLauncher.main builds the table
        HirschmannDefaults beldenDefs = new HirschmannDefaults();
        (new BeldenDefaults()).forEach((key, value) -> beldenDefs.put(key, value));
        AbstractCompanyDefaults.setCompanyDefault(beldenDefs);

        assertEquals("Provize® Classic WebView", AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"));
        assertEquals("", AbstractCompanyDefaults.getString("DEVICE_BROWSER_MGMT_SW_JARFILE_BASENAME"));
        assertEquals("HiView2.0.cfg", AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_PROPERTY_FILE_NAME"));
        assertArrayEquals(new String[] {"Northwind", "Contoso", "Fabrikam", "Tailspin"},
                (String[]) AbstractCompanyDefaults.getOEMObject("DEVICE_BROWSER_APPLET_CERT_SUBJECTS"));
        assertEquals(Boolean.TRUE, AbstractCompanyDefaults.getOEMObject("DEVICE_BROWSER_DISPLAY_SAMPLE_MENU_ITEM"));
        assertTrue(AbstractCompanyDefaults.getOEMObject("DEVICE_BROWSER_GLOBAL_IMAGE_RESOLVER") instanceof HirschmannImageResolver);
        // A key with no object value gives null, and so does an unknown key below, rather than an
        // exception.
        assertNull(AbstractCompanyDefaults.getOEMObject("DEVICE_BROWSER_GLOBAL_JAR_CLASS_PACKAGE_PREFIX"));
        assertNull(AbstractCompanyDefaults.getString("NO_SUCH_KEY"));
    }
}
