// Stand-in for a device's web-interface applet: AppletDevice packs this class into the jars it serves.
// It shows one label with the page parameters it got in init and marks it when start runs.
package stubs;

import javax.swing.JApplet;
import javax.swing.JLabel;

public class DemoApplet extends JApplet
{
    private final JLabel label = new JLabel();

    @Override
    public void init()
    {
        label.setName("demo");
        label.setText("p1=" + getParameter("p1") + " s1=" + getParameter("s1") + " q=" + getParameter("q")
                + " exitItem=" + getParameter("exitItem"));
        getContentPane().add(label);
    }

    @Override
    public void start()
    {
        label.setText(label.getText() + " started");
    }
}
