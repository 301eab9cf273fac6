/*
 * Entry point that, on the event dispatch thread, sets an option pane property, initializes the
 * applet inspector, installs merged company defaults and runs the launcher with the command-line
 * arguments. Any exception is printed and ends the process with exit code 1.
 */
package hmi.appletLauncher.belden;

import hmi.appletLauncher.AppletInspector;
import hmi.appletLauncher.AppletLauncher;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.brandlabeling.belden.BeldenDefaults;
import hmi.brandlabeling.hirschmann.HirschmannDefaults;

import java.awt.EventQueue;

public class ProvizeAppletLauncher extends AppletLauncher {
	public ProvizeAppletLauncher(final String[] args) {
		super(args);
	}

	public static void main(String[] args) throws Exception{
        EventQueue.invokeAndWait(new Runnable(){
            @Override
            public void run() {
            	try{
                    System.setProperty("com.hirschmann.components.optionPane.useOriginal", "true");
            		AppletInspector.init();
                    HirschmannDefaults beldenDefs = new HirschmannDefaults();
                    (new BeldenDefaults()).forEach((key, value) -> beldenDefs.put(key, value));
            		// Entries copied from the second defaults object replace those with the same
            		// key in the first before it is installed.
            		AbstractCompanyDefaults.setCompanyDefault(beldenDefs);
                	ProvizeAppletLauncher appletLauncher = new ProvizeAppletLauncher(args);
					appletLauncher.run();
              	} catch(Exception ex){  // NOSONAR: called by EDT
                    ex.printStackTrace(System.err);  // NOSONAR
					System.exit(1);
	            }
            }
       });
    }
}
