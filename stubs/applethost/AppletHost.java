/*
 * Stand-in for an applet host (none is served here): it gives an applet a
 * stub and a context, adds it to a frame, calls init() then start(), and
 * shows the frame. Images come through the Toolkit; every other member
 * does as little as the interfaces allow.
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;

public class AppletHost implements AppletStub, AppletContext {

    private final Applet applet;

    public AppletHost(Applet applet) {
        this.applet = applet;
    }

    // runs the applet in a frame of the given size
    public static JFrame start(Applet applet, String title, int width, int height) {
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(width, height);
        applet.setStub(new AppletHost(applet));
        frame.getContentPane().add(applet);
        applet.init();
        applet.start();
        frame.setVisible(true);
        return frame;
    }

    public static void main(String[] args) {
        start(new norvivo.NurseryRhymes(), norvivo.Language.HEADER, 700, 500);
    }

    // AppletStub
    public boolean isActive() { return true; }
    /**
     * Null here; a real host gives the page URL, and likewise the code base.
     */
    public URL getDocumentBase() { return null; }
    public URL getCodeBase() { return null; }
    /**
     * Always null here; a real host returns the page's param value.
     */
    public String getParameter(String name) { return null; }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
}
