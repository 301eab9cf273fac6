/*
 * Brand defaults for this brand, registered under string keys through the inherited put in the
 * constructor. Values are Strings, Booleans, String arrays and one ActiveValue whose createValue
 * builds the image resolver. The keys cover branding texts, file and icon paths, menu flags,
 * version-parsing regular expressions and icon resource paths for the device browser.
 */
package hmi.brandlabeling.hirschmann;

import hmi.brandlabeling.base.AbstractConstants;
import hmi.brandlabeling.base.Constants;

/**
 * 
 * Overwrite/extend default string constants.
 * 
 */
public class HirschmannDefaults extends AbstractConstants implements Constants
{
        
    public HirschmannDefaults()
    {                                         

        // The resolver is wrapped in an ActiveValue rather than stored directly, so it is created
        // inside createValue instead of here; each createValue call returns a new resolver.
        ActiveValue imageResolver = new ActiveValue() {
            @Override
            public Object createValue()
            {
                return new HirschmannImageResolver();
            }
        };
        
        put("GLOBAL_ENTERPRISE_OID", "248");

        put("DEVICE_BROWSER_MAIN_STAGE_TITLE", "HiView - ");

        // relative path to the app css
        put("DEVICE_BROWSER_GLOBAL_CSS_PATH", "/styles/style.css");

        put("DEVICE_BROWSER_GLOBAL_PROPERTY_FILE_NAME", "HiView2.0.cfg");

        put("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_NAME", "/images/HiView_");
        put("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_EXT", ".png");

        // The wrapper, not a resolver instance, is what gets stored under this key.
        put("DEVICE_BROWSER_GLOBAL_IMAGE_RESOLVER", imageResolver);

        put("DEVICE_BROWSER_EULA_FILE_NAME_EN", "/htmlFiles/eula_en.html");
        put("DEVICE_BROWSER_EULA_FILE_NAME_DE", "/htmlFiles/eula_de.html");

        put("DEVICE_BROWSER_APPLET_CERT_SUBJECTS", new String[] {"Northwind", "Contoso" });

        put("DEVICE_BROWSER_APPLET_LAUNCHER_CLASS", "hmi.apps.deviceBrowser.AppletLauncher");

        put("DEVICE_BROWSER_GLOBAL_TITLE", "HiView");
        put("DEVICE_BROWSER_ABOUT_FILE_PATH", "/htmlFiles/");

        put("DEVICE_BROWSER_DEVICE_ICON_PATH", "/images/devices/");

        // The flags are stored as Boolean objects rather than strings, so readers of these keys
        // receive a Boolean value.
        put("DEVICE_BROWSER_DISPLAY_SAMPLE_MENU_ITEM", Boolean.valueOf(true));
        put("DEVICE_BROWSER_DISPLAY_IHIVISION_MENU_ITEM", Boolean.valueOf(true));

        put("DEVICE_BROWSER_COMPANY", "Northwind");
        put("DEVICE_BROWSER_COMPANY_URL", "https://catalog.contoso.example");
        put("DEVICE_BROWSER_COMPANY_URL_DESR", "Contoso Solutions Online");

        put("$DEVICE_BROWSER", "HiView");
        put("DEVICE_BROWSER_CONFIG_FILE_EXTENSION", ".hvw");
        put("DEVICE_BROWSER_DEVICE_SOFTWARE_VERSION_PARSER", "hmi.apps.deviceBrowser.model.Version");
        put("DEVICE_BROWSER_CONFIG_MIGRATION_SUPPORT", Boolean.valueOf(true));

        put("DEVICE_BROWSER_MGMT_SW_JARFILE_BASENAME", "IndHiVisionSource");

        put("DEVICE_BROWSER_GECKO_OEM_NAMES", new String[] {"gecko"});

        put("$HiDiscovery", "HiDiscovery");

        // Group 1 captures the operating-system family and group 2 everything after the first
        // hyphen.
        put("DEVICE_BROWSER_PV_E3_REG_EXP", "(HiOS|HiSecOS|TOS)-(.*)");
        // Requires a two-digit patch number after 03.3. For example, "HiSecOS-03.3.07-b" gives
        // group 2 "03.3.07" and group 3 "-b", while "HiSecOS-03.3.7" does not match.
        put("DEVICE_BROWSER_E3_V33_REG_EXP", "(HiSecOS)-(03\\.3\\.[0-9]{2})(.*)");
        // Five family prefixes are accepted; for example, "L3P-09.0" gives group 1 "L3P" and group
        // 2 "09.0".
        put("DEVICE_BROWSER_PIV_REG_EXP", "(L2B|L2E|L2P|L3E|L3P)-(.*)");

        put("DEVICE_BROWSER_IMAGE16_CONFIGURE",    "/icon/16x16/settings.png");

        put("DEVICE_BROWSER_IMAGE16_DELETE",       "/icon/16x16/delete.png");
        put("DEVICE_BROWSER_IMAGE32_DELETE",       "/icon/32x32/delete.png");

        put("DEVICE_BROWSER_IMAGE16_MENUIT_LICAGREE", "");
        put("DEVICE_BROWSER_IMAGE16_MENUIT_ABOUT", "");

        put("DEVICE_BROWSER_IMAGE16_OPEN_DEVICE", "/icon/16x16/webif.png");
        put("DEVICE_BROWSER_IMAGE32_OPEN_DEVICE", "/icon/32x32/webif.png");
        
        put("DEVICE_BROWSER_IMAGE16_SET_PASSWORD", "/icon/16x16/password.png");

        put("DEVICE_BROWSER_IMAGE16_PING_DEVICE",  "/icon/16x16/ping.png");
        put("DEVICE_BROWSER_IMAGE32_PING_DEVICE",  "/icon/32x32/ping.png");

        put("DEVICE_BROWSER_IMAGE32_SCAN_BUTTON",  "/icon/32x32/scan-button.png");

        put("DEVICE_BROWSER_IMAGE16_CLI_DEVICE", "/icon/16x16/console.png");
        put("DEVICE_BROWSER_IMAGE32_CLI_DEVICE", "/icon/32x32/console.png");
        
    }
}
