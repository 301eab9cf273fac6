/*
 * Brand defaults registered through the inherited put: applet certificate subject names, the
 * application icon name prefix, the window title, the browser name, and an empty base name for the
 * management JAR file.
 */
package hmi.brandlabeling.belden;

import hmi.brandlabeling.base.AbstractConstants;
import hmi.brandlabeling.base.Constants;

/**
 * 
 * Overwrite/extend default string constants.
 * 
 */
public class BeldenDefaults extends AbstractConstants implements Constants
{
        
    public BeldenDefaults()
    {                                         

        
        // Unlike the other entries, this value is a String array, so one key carries a list of
        // subject names.
        put("DEVICE_BROWSER_APPLET_CERT_SUBJECTS", new String[] {"Northwind", "Contoso", "Fabrikam", "Tailspin" });

        put("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_NAME", "/images/appicon_");
        put("DEVICE_BROWSER_GLOBAL_TITLE", "Provize® Classic WebView");
        put("$DEVICE_BROWSER", "Provize® Classic WebView");

        put("DEVICE_BROWSER_MGMT_SW_JARFILE_BASENAME", "");

    }
}
