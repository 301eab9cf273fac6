/*
 * A Swing dialog that asks for a user name and password for a page that needs HTTP authentication.
 * setRequestingURL puts the page's address in the header label, and the two fields sit in a
 * two-by-two grid above right-aligned OK and Cancel buttons. After the dialog closes, isCanceled
 * and the two fields give the answer. Only the OK button clears the canceled flag, so every other
 * way of closing reports a cancel.
 */
package hmi.appletLauncher.components;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the user name and password a device page requires (HTTP authentication).
 */
public class AuthenticatorDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private final JLabel urlLabel = new JLabel();
    private final JTextField usernameTextField = new JTextField(20);
    private final JPasswordField passwordTextField = new JPasswordField(20);
    /**
     * Starts true so that closing by Cancel or by the window's close box, neither of which touches
     * the flag, counts as a cancel.
     */
    private boolean canceled = true;

    public AuthenticatorDialog(JFrame parent, boolean modal) {
        super(parent, "Authentication", modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
        fields.add(new JLabel("User name:"));
        fields.add(usernameTextField);
        fields.add(new JLabel("Password:"));
        fields.add(passwordTextField);
        fields.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JButton ok = new JButton("OK");
        // The flag is cleared before dispose, so a modal setVisible call, which returns once the
        // dialog is disposed, already sees false.
        ok.addActionListener(e -> {
            canceled = false;
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        urlLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(urlLabel, BorderLayout.NORTH);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // With OK as the default button, pressing Enter in either field confirms the dialog.
        getRootPane().setDefaultButton(ok);
        setLocationRelativeTo(parent);
    }

    public void setRequestingURL(URL url) {
        urlLabel.setText("Log in to " + url);
    }

    /**
     * @return true unless the dialog was closed with OK
     */
    public boolean isCanceled() {
        return canceled;
    }

    public JTextField getUsernameTextField() {
        return usernameTextField;
    }

    public JPasswordField getPasswordTextField() {
        return passwordTextField;
    }
}
