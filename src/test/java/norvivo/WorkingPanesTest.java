package norvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

public class WorkingPanesTest {

    private WorkingPanes panes;

    @After
    public void close() throws Exception {
        Gui.closeAll();
    }

    @Test
    public void welcomeClickAndFlowchartOpenTheirTabs() throws Exception {
        panes = Gui.open(new JFrame(Language.HEADER), null);
        // A click in the middle of the welcome tab opens the design tab.
        click((JComponent) panes.getComponentAt(0), 0.5, 0.5);
        assertEquals(1, panes.getSelectedIndex());

        // the flowchart beside the title: prologue at its top, verse in its middle, epilogue at its bottom
        JComponent design = (JComponent) panes.getComponentAt(1);
        JPanel chart = Gui.find(design, JPanel.class, p -> p.getClass().getSimpleName().equals("FlowChartPane"));
        // Square side min(400, smaller chart size - 20), placed 10 from the top. For example, a
        // 300x360 chart gives side 280 and click heights 15, 150 and 285.
        int side = Math.min(400, Math.min(chart.getWidth(), chart.getHeight()) - 20);
        double[] heights = {10 + 5, 10 + side / 2, 10 + side - 5};
        for (int box = 0; box < 3; box++) {
            // Each click leaves the design tab, so it is shown again first.
            panes.showDesign();
            Gui.idle();
            click(chart, 0.5, heights[box] / chart.getHeight());
            assertEquals(2 + box, panes.getSelectedIndex());
        }
    }

    @Test
    public void readingShowsTheTitleInItsHeading() throws Exception {
        panes = Gui.open(new JFrame(Language.HEADER), null);
        JTextField title = Gui.find((JComponent) panes.getComponentAt(1), JTextField.class, t -> true);
        ReadingSheet reading = Gui.find((JComponent) panes.getComponentAt(5), ReadingSheet.class, r -> true);
        Gui.edt(() -> title.setText("La fattoria"));
        // A blank title gives the heading "Filastrocca".
        assertTrue(reading.getHtml().matches("(?s).*<h1>\\s*La fattoria\\s*</h1>.*"));
        Gui.edt(() -> title.setText("   "));
        assertTrue(reading.getHtml().matches("(?s).*<h1>\\s*Filastrocca\\s*</h1>.*"));
    }

    // moves the pointer onto the component, at fractions of its size, and clicks there
    private static void click(JComponent c, double x, double y) throws Exception {
        Robot robot = new Robot();
        Point p = c.getLocationOnScreen();
        // The pointer first lands 3 px to the left and then moves onto the target, so the
        // component sees a motion before the press.
        robot.mouseMove(p.x + (int) (x * c.getWidth()) - 3, p.y + (int) (y * c.getHeight()));
        robot.mouseMove(p.x + (int) (x * c.getWidth()), p.y + (int) (y * c.getHeight()));
        Gui.idle();
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Gui.idle();
    }
}
