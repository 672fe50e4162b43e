package norvivo;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** The program's window for the tests, and the dialogs it opens, answered by the tests. */
final class Gui {

    interface Action { void run() throws Exception; }

    private Gui() { }

    /** A frame set up as NurseryRhymes.setUp sets it up, with the frame image loader. */
    static WorkingPanes open(JFrame frame, PermanenceManager permanence) throws Exception {
        edt(() -> {
            // setUp is private and static, so it is reached by reflection and invoked with a null
            // target.
            Method setUp = NurseryRhymes.class.getDeclaredMethod("setUp", Container.class,
                ClassLoader.class, NurseryRhymes.ImageLoader.class, PermanenceManager.class);
            setUp.setAccessible(true);
            // Images are loaded by the AWT toolkit, as a frame loads them.
            NurseryRhymes.ImageLoader images = Toolkit.getDefaultToolkit()::getImage;
            setUp.invoke(null, frame.getContentPane(), ClassLoader.getSystemClassLoader(), images, permanence);
            frame.setSize(700, 500);
            frame.setVisible(true);
        });
        idle();
        return find(frame, WorkingPanes.class, c -> true);
    }

    static void closeAll() throws Exception {
        // Disposes every window, including dialogs left open by a failed test.
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    static void edt(Action a) throws Exception {
        // invokeAndWait cannot be called from the event thread itself, so the action runs directly
        // there.
        if (SwingUtilities.isEventDispatchThread()) {
            a.run();
            return;
        }
        // An exception thrown on the event thread is carried back and rethrown in the calling
        // thread.
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { a.run(); } catch (Exception e) { failure[0] = e; }
        });
        if (failure[0] != null) throw failure[0];
    }

    static void idle() throws Exception {
        Toolkit.getDefaultToolkit().sync();
        // Three empty round trips, 50 ms apart, let events queued by earlier events run before the
        // test checks.
        for (int i = 0; i < 3; i++) { Thread.sleep(50); edt(() -> { }); }
    }

    static <T extends Component> List<T> all(Container in, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) found.add(type.cast(c));
            // The search is depth-first in component order, and a matching container is searched
            // as well.
            if (c instanceof Container) found.addAll(all((Container) c, type, test));
        }
        return found;
    }

    static <T extends Component> T find(Container in, Class<T> type, Predicate<T> test) {
        List<T> found = all(in, type, test);
        assertTrue("no " + type.getSimpleName() + " in " + in.getClass().getSimpleName(), found.size() > 0);
        return found.get(0);
    }

    static AbstractButton button(Container in, String text) {
        return find(in, AbstractButton.class, b -> text.equals(b.getText()));
    }

    static void click(Container in, String text) throws Exception {
        edt(() -> button(in, text).doClick());
        idle();
    }

    /** Gives c the keyboard focus, as a click would. */
    static void focus(Component c) throws Exception {
        // Up to 100 tries of 20 ms, about 2 s. The request is repeated every tenth try, about
        // every 200 ms, since a request made while the window is not active can be lost.
        for (int i = 0; i < 100 && focusOwner() != c; i++) {
            if (i % 10 == 0) edt(() -> {
                SwingUtilities.getWindowAncestor(c).toFront();
                c.requestFocus();
            });
            Thread.sleep(20);
        }
        assertTrue("no focus on " + c.getClass().getSimpleName(), focusOwner() == c);
        idle();
    }

    static Component focusOwner() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    }

    static Consumer<Window> press(String text) {
        return w -> button(w, text).doClick();
    }

    static Consumer<Window> choose(java.io.File file) {
        return w -> {
            JFileChooser chooser = find(w, JFileChooser.class, c -> true);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        };
    }

    /** file chosen in the list, then the chooser cancelled */
    static Consumer<Window> cancel(java.io.File file) {
        return w -> {
            JFileChooser chooser = find(w, JFileChooser.class, c -> true);
            chooser.setSelectedFile(file);
            chooser.cancelSelection();
        };
    }

    /**
     * Runs the action on the event thread while the dialogs it opens are answered in turn (any
     * further one is closed); returns their titles.
     */
    @SafeVarargs
    static List<String> answering(Action action, Consumer<Window>... answers) throws Exception {
        List<String> titles = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();
        // The action may block the event thread inside a modal dialog, so the dialogs are watched
        // from this separate thread.
        Thread answerer = new Thread(() -> {
            while (!done.get()) {
                JDialog d = showingDialog();
                if (d == null) {
                    sleep(20);
                    continue;
                }
                // n is the dialog's place in the order of appearance: the n-th answer is applied,
                // and any dialog beyond the answers is disposed.
                int n = titles.size();
                titles.add(d.getTitle());
                // Answers run on the event thread; the modal dialog's loop still dispatches them.
                SwingUtilities.invokeLater(() -> {
                    if (n < answers.length) answers[n].accept(d);
                    else d.dispose();
                });
                // Waits up to 5 s for the dialog to go, so the same dialog is not counted twice.
                for (int i = 0; i < 250 && d.isShowing(); i++) sleep(20);
            }
        });
        answerer.start();
        try {
            edt(action);
        } finally {
            // Set in finally, so the answerer stops even when the action throws.
            done.set(true);
        }
        // Joined before titles is returned, so every title the answerer added is visible here.
        answerer.join();
        idle();
        return titles;
    }

    static JDialog showingDialog() {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
        return null;
    }

    private static void sleep(long ms) {
        // The interrupt flag is restored rather than lost.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
