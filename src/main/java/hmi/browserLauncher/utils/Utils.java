package hmi.browserLauncher.utils;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

/**
 * Helpers of the certificate dialogs.
 */
public class Utils {

    private static final Logger LOGGER = Logger.getLogger(Utils.class.getName());

    private Utils() {
    }

    /**
     * Sets the system's look and feel.
     */
    public static void setLookAndFeel() {
        try {
            // A failure is only logged, and the current look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot set the look and feel: {0}", ex.toString());
        }
    }

    /**
     * Renders lines as HTML for a label: a leading "\n" gives an empty line before, a leading "!"
     * marks a warning, shown in bold red.
     *
     * @param lines the lines
     * @return the HTML text
     */
    public static String toHtmlString(String[] lines) {
        StringBuilder sb = new StringBuilder("<html>");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Lines are joined with <br>, with none before the first line.
            if (i > 0) {
                sb.append("<br>");
            }
            // Each leading "\n" adds one empty line. E.g. "\n\n!Expired" gives two breaks, then
            // "Expired" in bold red.
            while (line.startsWith("\n")) {
                sb.append("<br>");
                line = line.substring(1);
            }
            // "!" is checked only after the leading newlines are stripped, and only the first "!"
            // is removed.
            boolean warning = line.startsWith("!");
            line = escape(warning ? line.substring(1) : line);
            sb.append(warning ? "<b><font color=\"red\">" + line + "</font></b>" : line);
        }
        return sb.append("</html>").toString();
    }

    private static String escape(String s) {
        // "&" is replaced first, so the entities made by the later replaces are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    /**
     * @param cert the certificate
     * @return a description for the user: subject, issuer, serial number, validity, algorithm
     */
    public static String toCertInfo(X509Certificate cert) {
        // Dates are formatted in the default locale and time zone.
        DateFormat df = DateFormat.getDateTimeInstance();
        // The serial number is shown as uppercase hex, e.g. 255 gives "FF".
        return "Subject: " + cert.getSubjectX500Principal().getName() + "\n"
                + "Issuer: " + cert.getIssuerX500Principal().getName() + "\n"
                + "Serial number: " + cert.getSerialNumber().toString(16).toUpperCase() + "\n"
                + "Valid from " + df.format(cert.getNotBefore()) + " until " + df.format(cert.getNotAfter()) + "\n"
                + "Signature algorithm: " + cert.getSigAlgName();
    }
}
