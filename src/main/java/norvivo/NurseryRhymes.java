/*
 * Starts the program in one of two ways: as a standalone JFrame through main, or as an applet
 * through init. Both paths call setUp, which fills the given content pane with a WorkingPanes
 * built from a class loader, an ImageLoader and a PermanenceManager. Only the frame path creates a
 * PermanenceManager and a QuitListener that saves work on closing. The applet passes null, so it
 * has no saving support.
 */
package norvivo;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JFrame;

public class NurseryRhymes extends JApplet implements Language {
    
    // frame dimensions
    private static final int WIDTH = 700;
    private static final int HEIGHT = 500;
    
    // class for loading images
    public interface ImageLoader {
        public Image getImage(URL loc);
    }
    
    // class for loading images when main is called
    private static class FrameImageLoader implements ImageLoader {
        private final Toolkit toolkit;
        public FrameImageLoader(Toolkit t) {
            toolkit = t;
        }
        public Image getImage(URL loc) {
            return toolkit.getImage(loc);
        }
    }
    
     // class for loading images when run as an applet
    private static class AppletImageLoader implements ImageLoader {
        private final JApplet applet;
        public AppletImageLoader(JApplet a) {
            applet = a;
        }
        public Image getImage(URL loc) {
            return applet.getImage(loc);
        }
    }
    
    /**
     * Shared by both entry points: sets the control-panel background and places a single
     * WorkingPanes in the center; permanence may be null.
     */
    private static void setUp(Container container, ClassLoader loader, ImageLoader imageLoader, PermanenceManager permanence) {
       container.setBackground(ControlPanel.CMDBG);
       container.setLayout(new BorderLayout());
       container.add("Center", new WorkingPanes(loader, imageLoader, permanence));
    }
     
    public static void main(String[] args) {
       JFrame frame = new JFrame(HEADER);
       frame.setSize(WIDTH, HEIGHT);
       // loading ressource files
       ClassLoader cLoader = ClassLoader.getSystemClassLoader();
       ImageLoader iLoader = new FrameImageLoader(Toolkit.getDefaultToolkit());
       // permanence support
       PermanenceManager permanence = new PermanenceManager(frame); 
       setUp(frame.getContentPane(), cLoader,  iLoader, permanence);
       // A JFrame only hides itself on close by default, so this listener saves and then calls
       // System.exit to stop the JVM.
       frame.addWindowListener(new QuitListener(permanence));
       frame.setVisible(true);
    }
    
    /**
     * Applet entry point; it finds resources through the applet class's own loader and passes no
     * PermanenceManager, so nothing is saved.
     */
    public void init() {
       // loading ressource files
       ClassLoader cLoader = getClass().getClassLoader();
       ImageLoader iLoader = new AppletImageLoader(this);
       // no permanence support for applets
       setUp(this.getContentPane(), cLoader,  iLoader, null);
    }
    
    private static class QuitListener extends WindowAdapter {
        private final PermanenceManager permanence;
        // sole constructor of QuitListener
        public QuitListener(PermanenceManager permanence) {
            this.permanence = permanence;
        }
        // saves the work before quitting
        public void windowClosing(WindowEvent e) {
            // Saving must come first, because System.exit ends the process and nothing after it
            // runs.
            permanence.save();
            System.exit(0);
        }
     }
  
}
