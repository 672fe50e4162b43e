package norvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import applethost.AppletHost;

public class AppletTest {

    @After
    public void close() throws Exception {
        Gui.closeAll();
    }

    @Test
    public void appletHasNoPermanenceButResets() throws Exception {
        JFrame[] frame = new JFrame[1];
        // The program is started as an applet through the host, in a 700x500 window.
        Gui.edt(() -> frame[0] = AppletHost.start(new NurseryRhymes(), Language.HEADER, 700, 500));
        Gui.idle();
        WorkingPanes panes = Gui.find(frame[0], WorkingPanes.class, p -> true);
        assertEquals(7, panes.getTabCount());
        // As an applet it neither saves files nor quits; only reset is enabled.
        assertFalse(Gui.button(panes, Language.HTML_SAVE_LBL).isEnabled());
        assertFalse(Gui.button(panes, Language.WORK_SAVE_LBL).isEnabled());
        assertFalse(Gui.button(panes, Language.QUIT_LBL).isEnabled());
        assertTrue(Gui.button(panes, Language.RESET_LBL).isEnabled());

        // The title is the first text field on the design tab.
        JTextField title = Gui.find((JComponent) panes.getComponentAt(1), JTextField.class, t -> true);
        Gui.edt(() -> title.setText("La fattoria"));
        Gui.edt(panes::showClosing);
        // Exactly one dialog, the reset confirmation; "Cancella" confirms it, and the title
        // empties.
        assertEquals(Arrays.asList(Language.RESET_HEAD),
            Gui.answering(() -> Gui.click(panes, Language.RESET_LBL), Gui.press("Cancella")));
        assertEquals("", title.getText());
    }
}
