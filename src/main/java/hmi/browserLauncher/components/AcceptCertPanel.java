/*
 * Builds a panel that shows a remote endpoint's certificate and its SHA-256 fingerprint and lets
 * the user type a fingerprint to compare against it. The constructor fills the texts from
 * localized strings, then queues a task on the event thread that finds the two accept buttons of
 * the enclosing dialog by their localized labels and runs the first check. After that, every key
 * event in the entry field reruns checkFingerprints, which recolors the fields and enables or
 * disables both buttons. The fingerprint and the trusted-vendor flag are fixed at construction and
 * drive every check.
 */
package hmi.browserLauncher.components;

import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.browserLauncher.utils.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/*
 * Panel shown in a dialog to accept a certificate presented by a remote endpoint.
 *
 */
public class AcceptCertPanel extends JPanel {
    
    /**
     * Expected fingerprint; it is compared with the typed text after colons and whitespace are
     * stripped.
     */
    private final String sha256;
    /**
     * When true, an empty entry is enough to accept, and the real fingerprint is always shown.
     */
    private final boolean isTrustedVendor;
    /**
     * Both button fields are null until the queued constructor task finds them in the parent
     * dialog.
     */
    private JButton acceptTmpButton;
    private JButton acceptPermButton;


    static {
        // Runs once when the class loads, before any instance builds its components, so the look
        // and feel is in place first.
        Utils.setLookAndFeel();
    }

    /**
     * certInfo is passed to LocalizationUtils.getString as a key, not shown as raw text;
     * isSpoofing only changes the explanation header.
     */
    public AcceptCertPanel(
            String certSourceInfo, String certInfo, String sha256, boolean isSpoofing, boolean isTrustedVendor) {
        this.sha256 = sha256;
        this.isTrustedVendor = isTrustedVendor;
        initComponents();
        setPreferredSize(new Dimension(900,500));
        certificate.setBackground(labelFingerprintExplanation.getBackground());
        certificate.setText(LocalizationUtils.getString(certInfo));
        fingerprint.setBackground(labelFingerprintExplanation.getBackground());
        // For an unknown vendor, the real fingerprint is hidden behind a localized placeholder and
        // the area is disabled until a typed value matches.
        fingerprint.setEnabled(isTrustedVendor);
        fingerprint.setText(isTrustedVendor ? sha256 : LocalizationUtils.getString("FINGERPRINT_VENDOR_UNKNOWN"));

        // The explanation text:
        List<String> header = new ArrayList<>();
        // A changed fingerprint gets a title line prefixed with "!" and an extra warning message;
        // otherwise a single "not verified" line is used. Both cases end with the check hint.
        if (isSpoofing) {
            header.add("!"+certSourceInfo+": "+LocalizationUtils.getString("FINGERPRINT_CHANGED_WARNING_TITLE"));
            header.add(LocalizationUtils.getString("FINGERPRINT_CHANGED_WARNING_MESSAGE"));
        } else {
            header.add(certSourceInfo+": "+LocalizationUtils.getString("FINGERPRINT_NO_VERIFY"));
        }
        header.add("\n"+LocalizationUtils.getString("FINGERPRINT_HINT_CHECK"));
        // The header lines are joined by Utils.toHtmlString so the label can show several lines.
        labelFingerprintExplanation.setText(Utils.toHtmlString(header.toArray(new String[header.size()])));
        
        // display certification info
        textInfoField.setBackground(labelFingerprintExplanation.getBackground());
        // The localized message contains the token CERT_APPLET_NOTCHECKED_ORDER, which is replaced
        // with the "recommended" text for trusted vendors and the "mandatory" text otherwise.
        String info = LocalizationUtils.getString("CERT_APPLET_NOTCHECKED_MSG");
        if (isTrustedVendor) {
            info = info.replace("CERT_APPLET_NOTCHECKED_ORDER", LocalizationUtils.getString("CERT_APPLET_NOTCHECKED_RECOMMENDED"));
        } else {
            info = info.replace("CERT_APPLET_NOTCHECKED_ORDER", LocalizationUtils.getString("CERT_APPLET_NOTCHECKED_MANDATORY"));
        }
        textInfoField.setText(info);

        
        // The buttons in the parent dialog are a bit out of reach here, so we search them
        // when things loaded (later).
        EventQueue.invokeLater(() -> {
            // This runs later on the event thread, after the panel has been placed in its dialog,
            // because the dialog's buttons cannot be reached while the constructor is still
            // running. The lookup uses button text, so the dialog must label its buttons with
            // exactly these localized strings.
            acceptTmpButton  = searchDialogButton(LocalizationUtils.getString("FINGERPRINT_ACCEPT"));
            acceptPermButton = searchDialogButton(LocalizationUtils.getString("FINGERPRINT_ACCEPT_PERM"));
            // Fails fast instead of leaving null fields, which checkFingerprints would
            // dereference.
            if (acceptTmpButton == null || acceptPermButton == null) {
                throw new IllegalStateException("Buttons not labeled correctly");
            }
            // The names are set here because checkFingerprints later changes the accept button's
            // text and disables the buttons.
            acceptTmpButton.setName("FINGERPRINT_ACCEPT");
            acceptPermButton.setName("FINGERPRINT_ACCEPT_PERM");
            // The first check sets the initial colors and button states before the user types
            // anything.
            checkFingerprints();
        });
    }

    
    /**
     * All three key handlers run the same check. Because keyReleased comes after the text has
     * changed, the last call of each keystroke sees the current contents.
     */
    private void enterFingerprintKeyPressed(java.awt.event.KeyEvent evt) {
        checkFingerprints();
    }
    private void enterFingerprintKeyReleased(java.awt.event.KeyEvent evt) {
        checkFingerprints();
    }
    private void enterFingerprintKeyTyped(java.awt.event.KeyEvent evt) {
        checkFingerprints();
    }
    
    
    /*
     * Mark a mismatching entered fingerprint red and switch the background to yellow
     * when the certificate is neither verified nor from a trusted vendor.
     */
    private void checkFingerprints() {
        // Colons and whitespace are ignored on both sides. For example, a typed "ab cd ef" becomes
        // "ABCDEF" and matches a stored "AB:CD:EF". Only the typed text is upper-cased, so sha256
        // is expected in uppercase.
        final String ignore = "[\\s:]";
        String netto = enterFingerprint.getText().replaceAll(ignore,"").toUpperCase();
        boolean isEmpty = netto.isEmpty();
        boolean match = (sha256.replaceAll(ignore,"").equals(netto));
        
        Color color = Color.BLACK;
        // An empty entry stays black, so only a non-empty mismatch turns the text red.
        if (!isEmpty) {
            color = match ? Color.BLACK : Color.RED;
        }
        enterFingerprint.setForeground(color);
        
        // The yellow background marks a fingerprint that is neither matched nor from a trusted
        // vendor; matching also reveals the real fingerprint for an unknown vendor.
        boolean credible = match || isTrustedVendor;
        color = credible ? labelFingerprintExplanation.getBackground() : Color.YELLOW;
        fingerprint.setBackground(color);
        textInfoField.setBackground(color);
        fingerprint.setText(credible ? sha256 : LocalizationUtils.getString("FINGERPRINT_VENDOR_UNKNOWN"));

        // Requires that the constructor's queued task has already set the buttons. The buttons are
        // enabled on a match, or for a trusted vendor with an empty field. A trusted vendor with
        // wrong text is disabled, and so is an untrusted vendor with an empty field. The trusted,
        // empty case also relabels the button as an accept-at-risk action.
        acceptTmpButton.setText((isTrustedVendor && isEmpty) ? LocalizationUtils.getString("CERT_APPLET_NOTCHECKED_RISK_ACCEPT") : LocalizationUtils.getString("FINGERPRINT_ACCEPT"));
        acceptTmpButton.setEnabled(match || (isTrustedVendor && isEmpty));
        acceptPermButton.setEnabled(match || (isTrustedVendor && isEmpty));
    }
    
    
    /*
     * Find the dialog-wide button with the given text.
     */
    private JButton searchDialogButton(String buttonText) {
        // Returns null when the panel is not yet inside a window. The loop returns the result for
        // the first direct child of the dialog, so only that subtree is searched.
        JDialog dialog =(JDialog) SwingUtilities.getWindowAncestor(this);
        if (dialog != null) {
            for (Component component : dialog.getComponents()) {
                return searchButton(component, buttonText);
            }
        }
        return null;
    }
    /*
     * Recursively search for the button.
     */
    private JButton searchButton(Component component, String buttonText) {
        // Depth-first search: a JButton is returned only when its text equals buttonText exactly.
        // Other JComponents have their children searched in order, and the first hit is returned.
        // Any other component yields null.
        if (component instanceof JButton) {
            JButton button = (JButton) component;
            if (button.getText().equals(buttonText)) {
                return button;
            }
        } else if (component instanceof JComponent) {
            JComponent jcomponent = (JComponent) component;
            for (Component c : jcomponent.getComponents()) {
                JButton ret = searchButton(c, buttonText);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Lays out six rows in one column with GridBagLayout: explanation label, certificate,
        // fingerprint, entry field, filler and note.
        labelFingerprintExplanation = new javax.swing.JLabel();
        spCertificate = new javax.swing.JScrollPane();
        certificate = new javax.swing.JTextArea();
        spFingerprint = new javax.swing.JScrollPane();
        fingerprint = new javax.swing.JTextArea();
        spEnterFingerprint = new javax.swing.JScrollPane();
        enterFingerprint = new javax.swing.JTextArea();
        emptyFillerLabel = new javax.swing.JLabel();
        spInfo = new javax.swing.JScrollPane();
        textInfoField = new javax.swing.JTextArea();

        setLayout(new java.awt.GridBagLayout());

        // This placeholder text is replaced by the constructor with the HTML explanation.
        labelFingerprintExplanation.setText("FINGERPRINT_LABEL");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 7, 5);
        add(labelFingerprintExplanation, gridBagConstraints);

        spCertificate.setBorder(javax.swing.BorderFactory.createTitledBorder(LocalizationUtils.getString("SERVER_CERTIFICATE")));
        spCertificate.setName("SERVER_CERTIFICATE");

        certificate.setEditable(false);
        certificate.setLineWrap(true);
        certificate.setWrapStyleWord(true);
        certificate.setName("SERVER_CERTIFICATE");
        spCertificate.setViewportView(certificate);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // The vertical weights are 0, 3, 1, 1, 2 and 3 (sum 10) for rows 0 to 5, so 100 extra
        // pixels of height split 30/10/10/20/30.
        gridBagConstraints.weighty = 3.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(spCertificate, gridBagConstraints);

        spFingerprint.setBorder(javax.swing.BorderFactory.createTitledBorder(LocalizationUtils.getString("FINGERPRINT_SHA256")));
        spFingerprint.setName("FINGERPRINT_SHA256");

        fingerprint.setEditable(false);
        fingerprint.setLineWrap(true);
        fingerprint.setName("FINGERPRINT_SHA256");
        spFingerprint.setViewportView(fingerprint);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.PAGE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(spFingerprint, gridBagConstraints);
        spFingerprint.getAccessibleContext().setAccessibleDescription("");

        spEnterFingerprint.setBorder(javax.swing.BorderFactory.createTitledBorder(LocalizationUtils.getString("FINGERPRINT_TO_VERIFY")));
        spEnterFingerprint.setName("FINGERPRINT_TO_VERIFY");
        spEnterFingerprint.setRequestFocusEnabled(false);

        enterFingerprint.setLineWrap(true);
        enterFingerprint.setName("FINGERPRINT_TO_VERIFY");
        // Every key event in the entry field runs checkFingerprints, so colors and button states
        // follow each edit.
        enterFingerprint.addKeyListener(new java.awt.event.KeyListener() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                enterFingerprintKeyTyped(evt);
            }
            public void keyPressed(java.awt.event.KeyEvent evt) {
                enterFingerprintKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                enterFingerprintKeyReleased(evt);
            }
        });
        spEnterFingerprint.setViewportView(enterFingerprint);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.PAGE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(spEnterFingerprint, gridBagConstraints);

        emptyFillerLabel.setName("FILLER");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 2.0;
        // The filler label has no text; it only takes its two weight shares of spare height
        // between the entry field and the note.
        add(emptyFillerLabel, gridBagConstraints);

        spInfo.setBorder(javax.swing.BorderFactory.createTitledBorder(LocalizationUtils.getString("CERT_APPLET_NOTE")));
        spInfo.setName("CERT_APPLET_NOTE");

        textInfoField.setEditable(false);
        textInfoField.setLineWrap(true);
        textInfoField.setWrapStyleWord(true);
        textInfoField.setName("CERT_APPLET_NOTE");
        spInfo.setViewportView(textInfoField);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.PAGE_END;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 3.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(spInfo, gridBagConstraints);
    }

    /**
     * These components are created in initComponents and are referenced by the constructor and by
     * checkFingerprints after it.
     */
    private javax.swing.JTextArea certificate;
    private javax.swing.JLabel emptyFillerLabel;
    private javax.swing.JTextArea enterFingerprint;
    private javax.swing.JTextArea fingerprint;
    private javax.swing.JLabel labelFingerprintExplanation;
    private javax.swing.JScrollPane spCertificate;
    private javax.swing.JScrollPane spEnterFingerprint;
    private javax.swing.JScrollPane spFingerprint;
    private javax.swing.JScrollPane spInfo;
    private javax.swing.JTextArea textInfoField;
}
