package norvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WritingSheetTest {

    // ./norvivo_library of the program, as the tests run it
    private static final File LIBRARY = new File("norvivo_library");

    private WorkingPanes panes;
    private WritingSheet prologue, verse, epilogue;
    private ControlPanel controls;
    private JTextField title;
    private JComboBox<?> list;
    private JTextField field;

    @Before
    public void emptyLibrary() {
        // Created first, since listFiles gives null for a missing directory.
        LIBRARY.mkdirs();
        for (File f : LIBRARY.listFiles()) f.delete();
    }

    @After
    public void close() throws Exception {
        Gui.closeAll();
        emptyLibrary();
    }

    @Test
    public void verseVariablesFollowTheChosenWord() throws Exception {
        open(null);
        type(verse, "Nella vecchia fattoria c'era ");
        JTextField cat = newVariable();
        enter(cat, "il gatto");
        // The list holds the chosen words, with the ASK entry last.
        assertEquals(Arrays.asList("gatto", Language.ASK), items());

        type(verse, " e ");
        // A linked occurrence shows the chosen word until its own text is entered.
        JTextField cats = link();
        assertEquals("gatto", cats.getText());
        enter(cats, "i gatti");

        // With the ASK entry chosen, entering a text adds a new word, and the linked occurrence
        // follows in its own form.
        Gui.edt(() -> list.setSelectedIndex(list.getItemCount() - 1));
        enter(cat, "il cane");
        assertEquals(Arrays.asList("gatto", "cane", Language.ASK), items());
        assertEquals("i cani", cats.getText());
        // Choosing a word back restores each occurrence's own text for it.
        Gui.edt(() -> list.setSelectedItem("gatto"));
        assertEquals("il gatto", cat.getText());
        assertEquals("i gatti", cats.getText());

        Gui.edt(panes::showReading);
        ReadingSheet reading = Gui.find((JComponent) panes.getComponentAt(5), ReadingSheet.class, r -> true);
        String text = reading.getDocument().getText(0, reading.getDocument().getLength());
        // Reading shows one verse for each word.
        assertTrue(text, text.contains("Nella vecchia fattoria c'era il gatto e i gatti\n"
            + "Nella vecchia fattoria c'era il cane e i cani"));

        // Correggi on the first occurrence renames the chosen word, and the list keeps it chosen
        Gui.edt(() -> list.setSelectedItem("cane"));
        assertEquals(Arrays.asList(Language.INFLECTION_HEAD),
            Gui.answering(() -> enter(cat, "il canino"), Gui.press("Correggi")));
        assertEquals(Arrays.asList("gatto", "canino", Language.ASK), items());
        assertEquals("canino", list.getSelectedItem());
    }

    @Test
    public void framerDeletesWordsAndVariables() throws Exception {
        open(null);
        type(verse, "Nella vecchia fattoria c'era ");
        JTextField first = newVariable();
        enter(first, "il gatto");
        // The control panel field adds a word without any occurrence.
        enter(field, "il cane");
        assertEquals(Arrays.asList("gatto", "cane", Language.ASK), items());

        // a word already in the list is refused with the warning; an empty text does nothing
        assertEquals(Arrays.asList(Language.WARNING_HEAD),
            Gui.answering(() -> enter(field, "gatto"), Gui.press("OK")));
        enter(field, "  ");
        assertNull(Gui.showingDialog());
        assertEquals(Arrays.asList("gatto", "cane", Language.ASK), items());

        // cancella "gatto"
        Gui.focus(list);
        Gui.edt(() -> list.setSelectedItem("gatto"));
        // The delete button's label names the chosen word between DELTXT and ENDTXT.
        Gui.click(controls, Language.DELTXT + "gatto" + Language.ENDTXT);
        assertEquals(Arrays.asList("cane", Language.ASK), items());
        // The occurrence falls back to the remaining word.
        assertEquals("il cane", first.getText());
        assertFalse(verse.htmlFormat(0).contains("gatto"));

        // cancella variabile: one occurrence, then with the last the variable
        type(verse, " e ");
        JTextField second = link();
        Gui.focus(first);
        // With first focused, it is the one removed rather than the last.
        Gui.click(controls, Language.DELVAR);
        assertEquals(Arrays.asList(second), occurrences());
        Gui.focus(second);
        Gui.click(controls, Language.DELVAR);
        assertEquals(0, occurrences().size());
        // No occurrence is left, so the variable's index is free again for a new variable.
        assertEquals(0, controls.varOccurrences()[0]);
        assertEquals(0, controls.newVarIdf());
        assertEquals(Arrays.asList(Language.ASK), items());
    }

    @Test
    public void prologueAndEpilogueAreReadAndResetEmptiesAll() throws Exception {
        open(null);
        Gui.edt(() -> title.setText("La fattoria"));
        type(prologue, "C'era una volta");
        type(epilogue, "E vissero felici");
        type(verse, "Nella fattoria c'era ");
        enter(newVariable(), "il gatto");
        String html = readingHtml();
        assertTrue(html, html.matches("(?s).*La fattoria.*C'era una volta.*il gatto.*E vissero felici.*"));

        Gui.edt(panes::showClosing);
        assertEquals(Arrays.asList(Language.RESET_HEAD),
            Gui.answering(() -> Gui.click(panes, Language.RESET_LBL), Gui.press("Cancella")));
        assertEquals("", title.getText());
        // An emptied sheet still gives one empty line.
        assertEquals(Arrays.asList(""), Arrays.asList(prologue.getTextLines()));
        assertEquals(Arrays.asList(""), Arrays.asList(verse.getTextLines()));
        assertEquals(Arrays.asList(""), Arrays.asList(epilogue.getTextLines()));
        assertEquals(Arrays.asList(Language.ASK), items());
        assertEquals(0, controls.varOccurrences()[0]);
    }

    @Test
    public void rememberedWorkComesBackWhole() throws Exception {
        JFrame frame = new JFrame(Language.HEADER);
        open(frame);
        Gui.edt(() -> title.setText("La fattoria"));
        type(prologue, "C'era una volta");
        type(verse, "Nella vecchia fattoria c'era ");
        JTextField cat = newVariable();
        enter(cat, "il gatto");
        // The line end starts a second verse line.
        type(verse, "\ne ");
        enter(link(), "i gatti");
        Gui.edt(() -> list.setSelectedIndex(list.getItemCount() - 1));
        enter(cat, "il cane");
        type(epilogue, "Fine");
        String html = readingHtml();

        File work = new File(LIBRARY, "fattoria");
        Gui.edt(panes::showClosing);
        // The chooser is given "fattoria", and the work is saved as fattoria.nrm.
        Gui.answering(() -> Gui.click(panes, Language.WORK_SAVE_LBL), Gui.choose(work));
        assertTrue(new File(LIBRARY, "fattoria.nrm").isFile());
        // a cancelled chooser after that save keeps the kept work as it was (its title is checked below)
        Gui.edt(() -> title.setText("Un'altra"));
        Gui.answering(() -> Gui.click(panes, Language.WORK_SAVE_LBL), Gui.cancel(work));
        Gui.closeAll();

        // a cancelled chooser at start, with the work chosen in the list, leaves the work blank
        Gui.answering(() -> open(new JFrame(Language.HEADER)), Gui.cancel(new File(LIBRARY, "fattoria.nrm")));
        assertEquals("", title.getText());
        Gui.closeAll();

        JFrame again = new JFrame(Language.HEADER);
        List<String> asked = Gui.answering(() -> open(again), Gui.choose(new File(LIBRARY, "fattoria.nrm")));
        // Only the chooser is asked.
        assertEquals(1, asked.size());
        assertEquals("La fattoria", title.getText());
        assertEquals(Arrays.asList("C'era una volta"), Arrays.asList(prologue.getTextLines()));
        // The verse shows the word chosen last, "cane".
        assertEquals(Arrays.asList("Nella vecchia fattoria c'era il cane", "e i cani"),
            Arrays.asList(verse.getTextLines()));
        assertEquals(Arrays.asList("gatto", "cane", Language.ASK), items());
        assertEquals(html, readingHtml());
        List<JTextField> restored = occurrences();
        // Choosing "cane" and then "gatto" makes the restored occurrences update.
        Gui.edt(() -> list.setSelectedItem("cane"));
        Gui.edt(() -> list.setSelectedItem("gatto"));
        assertEquals("il gatto", restored.get(0).getText());
        assertEquals("i gatti", restored.get(1).getText());
    }

    @Test
    public void unreadableWorkBringsTheWarningAndABlankWork() throws Exception {
        Files.write(new File(LIBRARY, "rotto.nrm").toPath(), "non un lavoro".getBytes());
        List<String> asked = Gui.answering(() -> open(new JFrame(Language.HEADER)),
            Gui.choose(new File(LIBRARY, "rotto.nrm")), Gui.press("OK"));
        assertEquals(Language.IO_WARN_HEAD, asked.get(1));
        assertEquals("", title.getText());
        assertEquals(Arrays.asList(Language.ASK), items());
        assertEquals(0, verse.getDocument().getLength());
    }

    @Test
    public void rhymeSavedAsHtml() throws Exception {
        open(new JFrame(Language.HEADER));
        Gui.edt(() -> title.setText("La fattoria"));
        type(verse, "c'era ");
        enter(newVariable(), "il gatto");
        File page = new File(LIBRARY, "fattoria");
        Gui.edt(panes::showClosing);
        Gui.answering(() -> Gui.click(panes, Language.HTML_SAVE_LBL), Gui.choose(page));
        String html = readingHtml();
        // a cancelled chooser after that save leaves the page as it was
        Gui.edt(() -> title.setText("Un'altra"));
        Gui.answering(() -> Gui.click(panes, Language.HTML_SAVE_LBL), Gui.cancel(page));
        String saved = new String(Files.readAllBytes(new File(LIBRARY, "fattoria.html").toPath()));
        // The page is the reading html plus one line end, untouched by the cancelled save.
        assertEquals(html + System.lineSeparator(), saved);
        assertTrue(saved.contains("c'era il gatto"));
    }

    // the program's panes in frame, with permanence when frame is not null
    private void open(JFrame frame) throws Exception {
        // A PermanenceManager needs the frame, so permanence comes only with a given frame.
        panes = Gui.open(frame == null ? new JFrame(Language.HEADER) : frame,
            frame == null ? null : new PermanenceManager(frame));
        prologue = Gui.find((JComponent) panes.getComponentAt(2), WritingSheet.class, s -> true);
        verse = Gui.find((JComponent) panes.getComponentAt(3), WritingSheet.class, s -> true);
        epilogue = Gui.find((JComponent) panes.getComponentAt(4), WritingSheet.class, s -> true);
        // The control panel sits beside the verse sheet, in the same parent.
        controls = Gui.find(verse.getParent(), ControlPanel.class, c -> true);
        title = Gui.find((JComponent) panes.getComponentAt(1), JTextField.class, t -> true);
        list = Gui.find(controls, JComboBox.class, c -> true);
        // Skips the list's own editor field.
        field = Gui.find(controls, JTextField.class, f -> f.getParent() != list);
    }

    private String readingHtml() {
        return Gui.find((JComponent) panes.getComponentAt(5), ReadingSheet.class, r -> true).getHtml();
    }

    // writes at the end of a sheet, as the child does
    private void type(WritingSheet sheet, String text) throws Exception {
        // The sheet's tab is selected first, so the sheet can take the focus.
        Gui.edt(() -> panes.setSelectedComponent(sheet.getParent()));
        Gui.focus(sheet);
        Gui.edt(() -> {
            // Caret at the end, then replaceSelection, as keyboard typing inserts.
            sheet.setCaretPosition(sheet.getDocument().getLength());
            sheet.replaceSelection(text);
        });
    }

    // "nuova variabile": the new occurrence takes the focus
    private JTextField newVariable() throws Exception {
        Gui.click(controls, Language.NEWVAR);
        return focusedOccurrence();
    }

    // "collega variabile" of the first variable
    private JTextField link() throws Exception {
        Gui.click(controls, Language.LNKVAR);
        return focusedOccurrence();
    }

    private JTextField focusedOccurrence() throws Exception {
        // Waits up to 2 s for a field sitting one container below the verse sheet, which is how
        // occurrences are placed.
        for (int i = 0; i < 100 && !(Gui.focusOwner() instanceof JTextField
                && Gui.focusOwner().getParent().getParent() == verse); i++)
            Thread.sleep(20);
        Gui.idle();
        assertTrue(occurrences().contains(Gui.focusOwner()));
        return (JTextField) Gui.focusOwner();
    }

    // the occurrences in the verse sheet, in the order they were placed
    private List<JTextField> occurrences() {
        return Gui.all(verse, JTextField.class, t -> true);
    }

    // a text typed in a field and Enter
    private static void enter(JTextField f, String text) throws Exception {
        Gui.edt(() -> {
            f.setText(text);
            // postActionEvent stands for the Enter key.
            f.postActionEvent();
        });
        Gui.idle();
    }

    private List<Object> items() throws Exception {
        Object[] items = new Object[list.getItemCount()];
        for (int i = 0; i < items.length; i++) items[i] = list.getItemAt(i);
        return Arrays.asList(items);
    }
}
