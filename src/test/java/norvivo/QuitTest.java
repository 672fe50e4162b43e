package norvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The program started with plain java, in a JVM of its own, since it ends with System.exit. */
public class QuitTest {

    // the child's own exit status, when the program did not end it
    private static final int STILL_RUNNING = 3;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String output;

    @Test
    public void startShowsTheWindowWithSevenTabsAtTheBottom() throws Exception {
        // In "start" mode the child prints its window and ends by itself with STILL_RUNNING.
        assertEquals(STILL_RUNNING, run("start"));
        assertTrue(output, output.contains("Filastrocche 700x500 bottom "
            + "[Benvenuto, Struttura, Prologo, Strofa, Epilogo, Lettura, Conclusione]"));
    }

    @Test
    public void quitPlaysTheGoodbyeThenEnds() throws Exception {
        assertEquals(0, run("Smetti"));
        Matcher m = Pattern.compile("ended after (\\d+) ms").matcher(output);
        assertTrue(output, m.find());
        // the goodbye is 51 frames of 100 ms
        assertTrue(output, Long.parseLong(m.group(1)) >= 5100);
    }

    @Test
    public void notQuittingLeavesItRunning() throws Exception {
        // The program keeps running, so the child ends by itself after its wait.
        assertEquals(STILL_RUNNING, run("Non smettere"));
        assertTrue(output, output.contains("asked [" + Language.QUIT_HEAD + "]"));
    }

    @Test
    public void closingTheWindowOffersTheSaveThenEnds() throws Exception {
        assertEquals(0, run("close"));
        // The chooser is given "lavoro" in the child's working directory, and the work is saved
        // there as lavoro.nrm.
        assertTrue(new File(dir.getRoot(), "lavoro.nrm").isFile());
    }

    private int run(String mode) throws Exception {
        // The same java and class path, running QuitTest.main as the child. It works in the
        // temporary folder, so any saved file lands there, and its error output is merged into its
        // standard output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), QuitTest.class.getName(), mode)
            .directory(dir.getRoot()).redirectErrorStream(true).start();
        // The output is read only after the child has ended, within 60 s.
        assertTrue("the program did not end", p.waitFor(60, TimeUnit.SECONDS));
        output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.exitValue();
    }

    // the child: NurseryRhymes.main, then the mode's action
    public static void main(String[] args) throws Exception {
        NurseryRhymes.main(args);
        JFrame frame = null;
        for (Frame f : Frame.getFrames())
            if (Language.HEADER.equals(f.getTitle())) frame = (JFrame) f;
        Gui.idle();
        WorkingPanes panes = Gui.find(frame, WorkingPanes.class, p -> true);
        if (args[0].equals("start")) {
            String[] tabs = new String[panes.getTabCount()];
            for (int i = 0; i < tabs.length; i++) tabs[i] = panes.getTitleAt(i);
            System.out.println(frame.getTitle() + " " + frame.getWidth() + "x" + frame.getHeight()
                + (panes.getTabPlacement() == WorkingPanes.BOTTOM ? " bottom " : " ")
                + java.util.Arrays.toString(tabs));
            System.exit(STILL_RUNNING);
        } else if (args[0].equals("close")) {
            JFrame window = frame;
            Gui.answering(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)),
                Gui.choose(new File("lavoro")));
        } else {
            long asked = System.currentTimeMillis();
            // The hook prints the time since the question whenever the JVM exits, whichever call
            // ends it.
            Runtime.getRuntime().addShutdownHook(new Thread(() ->
                System.out.println("ended after " + (System.currentTimeMillis() - asked) + " ms")));
            Gui.edt(panes::showClosing);
            System.out.println("asked " + Gui.answering(() -> Gui.click(panes, Language.QUIT_LBL),
                Gui.press(args[0])));
        }
        // 8 s outlasts the 5.1 s goodbye, so a program that quits has ended by now; otherwise the
        // child reports STILL_RUNNING.
        Thread.sleep(8000);
        System.exit(STILL_RUNNING);
    }
}
