package norvivo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

// writing sheet: prologue, verse and epilogue texts; in the verse the
// variable occurrences are embedded in the text

public class WritingSheet extends JTextPane implements Language, FocusListener {
    
    // number of variables
    public static final int VARS = 4;
    // variable colours: occurrences background, control panel text
    public static final Color[] VARBG = {new Color(200, 70, 70),
        new Color(50, 140, 70), new Color(60, 90, 190), new Color(190, 120, 30)};
    // text colour on variable colours
    public static final Color VARFG = Color.white;
    // writing colour
    public static final Color FGCOLOR = new Color(30, 30, 80);
    // font for writing
    public static final Font WRTFONT = new Font("Comic Sans MS", Font.PLAIN, 16);
    // narrowest occurrence, so an empty one can still be clicked
    private static final int MINWIDTH = 20;
    // room beside the text of an occurrence
    private static final int SLACK = 4;
    
    // subunit: an occurrence of a variable in the text
    private static class Occurrence extends JTextField 
                                    implements Observer, ActionListener, FocusListener {
        // the writing sheet
        private final WritingSheet sheet;
        // variable index
        private final int idf;
        // the variable word manager
        private final WordManager words;
        // the occurrence key inside the word manager
        private final WordManager.VariableKey key;
        // constructor: creates the occurrence and registers it with words
        public Occurrence(WritingSheet sheet, int idf, WordManager words,
                          WordManager.VariableKey key, String item) {
            // The field starts out showing the item text it was created with.
            super(item);
            this.sheet = sheet;
            this.idf = idf;
            this.words = words;
            this.key = key;
            setFont(WRTFONT);
            // idf indexes VARBG, so it must lie between 0 and VARS - 1 or the constructor throws.
            setBackground(VARBG[idf]);
            setForeground(VARFG);
            setCaretColor(VARFG);
            addActionListener(this);
            addFocusListener(this);
            // Registration under this occurrence's key; it stays until leave() is called, so every
            // removal path must call leave() first.
            words.addObserver(this, key);
        }
        // as wide as the text it shows, with a little room so that it is not scrolled
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // For example, a preferred width of 30 becomes 34. An empty field gets at least 20, so
            // it can still be clicked.
            d.width = Math.max(d.width + SLACK, MINWIDTH);
            return d;
        }
        // not stretched along the line
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
        // a word was chosen: its form for this occurrence is shown
        public void update(Observable o, Object arg) {
            // arg must be a WordManager.Inflection. The form depends on the key, so occurrences of
            // one variable can show different forms of the same word, such as "il gatto" and "i
            // gatti".
            setText(((WordManager.Inflection) arg).inflect(key));
        }
        public void actionPerformed(ActionEvent e) {
            // Enter hands the typed text to the control panel together with this occurrence's key,
            // so the word is processed for this occurrence only.
            sheet.controls.feedVariable(idf, getText(), key);
        }
        public void focusGained(FocusEvent e) {
            // Recorded so that removeVariable prefers this occurrence over the last one.
            sheet.current = this;
            sheet.controls.focusVariable(idf);
        }
        /**
         * current is deliberately kept on focus loss, so a later removeVariable still finds the
         * last focused occurrence.
         */
        public void focusLost(FocusEvent e) { }
        // leaves the word manager
        public void leave() {
            // Must run before the occurrence's element leaves the document, or the word manager
            // keeps updating a field that is no longer shown.
            words.deleteObserver(this, key);
        }
    }
    
    // the control panel (null for prologue and epilogue)
    private final ControlPanel controls;
    // the last focused occurrence
    private Occurrence current;
    
    // constructor: lines are String (plain text) or Fragment[] (verse lines)
    public WritingSheet(ControlPanel controls, Object[] lines, WordManager[] words) {
        // controls is null for the prologue and epilogue sheets; every use of it must allow for
        // that.
        this.controls = controls;
        setFont(WRTFONT);
        setForeground(FGCOLOR);
        setCaretColor(FGCOLOR);
        setBackground(Color.white);
        // A null lines array gives an empty sheet.
        for (int i = 0; lines != null && i < lines.length; i++) {
            // A line end goes between lines but not after the last one, so n lines give n document
            // lines.
            if (i > 0)
                insert(getDocument().getLength(), "\n", null);
            if (lines[i] instanceof String)
                insert(getDocument().getLength(), (String)lines[i], null);
            else {
                // Any entry that is not a String is cast to Fragment[], so other types throw here.
                PermanenceManager.Fragment[] line = (PermanenceManager.Fragment[])lines[i];
                for (int j = 0; j < line.length; j++) {
                    Occurrence o = null;
                    // words needs an entry for every idf that the fragments use.
                    if (line[j].varFragment())
                        o = new Occurrence(this, line[j].idf, words[line[j].idf],
                                           line[j].key, line[j].txt);
                    // An occurrence stands on one space character that carries the component. That
                    // space is never read back as text, and removeVariable deletes exactly that
                    // one character.
                    insert(getDocument().getLength(), o == null ? line[j].txt : " ", o);
                }
            }
        }
        addFocusListener(this);
    }
    // inserts a new occurrence of the idf-th variable at the caret
    public void insertVariable(int idf, WordManager words, String item) {
        // Every new occurrence gets a fresh key, so the word manager tells it apart from the
        // others.
        Occurrence o = new Occurrence(this, idf, words, new WordManager.VariableKey(), item);
        insert(getCaretPosition(), " ", o);
        // Focus moves into the new field, which sets current and notifies the control panel
        // through focusGained.
        o.requestFocusInWindow();
    }
    // removes an occurrence of the variable: the current one, else its last
    public void removeVariable(WordManager words) {
        Element target = null;
        // The match is by the variable's word manager, not by idf. The loop ends holding the last
        // match, unless it meets current first and stops there.
        Vector v = occurrences();
        for (int i = 0; i < v.size(); i++) {
            Element e = (Element)v.elementAt(i);
            Occurrence o = occurrence(e);
            if (o.words == words) {
                target = e;
                if (o == current)
                    break;
            }
        }
        // If the variable has no occurrence, nothing is removed, but current is still cleared and
        // the focus still returns to the sheet.
        if (target != null) {
            occurrence(target).leave();
            try {
                // Length 1: only the space that carries the component.
                getDocument().remove(target.getStartOffset(), 1);
            } catch (BadLocationException e) { }
        }
        // Cleared even when a different occurrence was removed, so current never refers to a
        // removed field.
        current = null;
        // The sheet takes the focus, and its focusGained frees the variable in the control panel.
        requestFocusInWindow();
    }
    // empties the sheet
    public void clearAll() {
        // Occurrences must leave their word managers before setText drops their elements.
        // Afterwards occurrences() would no longer find them.
        Vector v = occurrences();
        for (int i = 0; i < v.size(); i++)
            occurrence((Element)v.elementAt(i)).leave();
        current = null;
        // An emptied document still holds one empty line, so getTextLines then gives [""].
        setText("");
    }
    // the lines of text, occurrences as the text they show
    public String[] getTextLines() {
        PermanenceManager.Fragment[][] f = getFragmentedLines();
        String[] lines = new String[f.length];
        for (int i = 0; i < f.length; i++) {
            // Starts as "" so that a line without fragments gives "" rather than null.
            lines[i] = "";
            for (int j = 0; j < f[i].length; j++)
                lines[i] += f[i][j].txt;
        }
        return lines;
    }
    // the lines of text as text and variable fragments
    public PermanenceManager.Fragment[][] getFragmentedLines() {
        // Each child of the root is one line; the children of a line are its runs of text and its
        // occurrences.
        Element root = getDocument().getDefaultRootElement();
        PermanenceManager.Fragment[][] lines = new PermanenceManager.Fragment[root.getElementCount()][];
        for (int i = 0; i < lines.length; i++) {
            Element line = root.getElement(i);
            Vector v = new Vector();
            String text = "";
            for (int j = 0; j < line.getElementCount(); j++) {
                Element e = line.getElement(j);
                Occurrence o = occurrence(e);
                // Adjacent plain runs are merged into one text fragment. For example, "c'era ", an
                // occurrence and " e " give [text, variable, text].
                if (o == null)
                    text += leafText(e);
                else {
                    // No empty text fragment is produced, for example before an occurrence at the
                    // start of a line.
                    if (text.length() > 0)
                        v.add(new PermanenceManager.Fragment(text));
                    text = "";
                    // The occurrence's own text is stored with its key and idf, not the space that
                    // carries it in the document.
                    v.add(new PermanenceManager.Fragment(o.getText(), o.key, o.idf));
                }
            }
            if (text.length() > 0)
                v.add(new PermanenceManager.Fragment(text));
            lines[i] = (PermanenceManager.Fragment[])v.toArray(new PermanenceManager.Fragment[v.size()]);
        }
        return lines;
    }
    // returns the total items inserted
    public int varItems() {
        // Only valid on a sheet built with a control panel, since it delegates there.
        return controls.varItems();
    }
    // the sheet as an html paragraph, each variable with its item-th text
    public String htmlFormat(int item) {
        PermanenceManager.Fragment[][] f = getFragmentedLines();
        String html = "<p>";
        for (int i = 0; i < f.length; i++) {
            // Lines are joined by <br>, with none after the last. For example, the lines "a" and
            // "b" give "<p>a<br>b</p>\n".
            if (i > 0)
                html += "<br>";
            for (int j = 0; j < f[i].length; j++) {
                String txt = null;
                // A variable takes the item-th text from the control panel. When that text is
                // null, the occurrence's own text is used.
                if (f[i][j].varFragment())
                    txt = controls.getText(f[i][j].idf, item, f[i][j].key);
                html += txt == null ? f[i][j].txt : txt;
            }
        }
        return html + "</p>\n";
    }
    // laid out again when an occurrence changes width: the text beside it moves, so it is drawn again
    public void doLayout() {
        super.doLayout();
        repaint();
    }
    // the sheet text takes the focus: no variable is focused
    public void focusGained(FocusEvent e) {
        // The prologue and epilogue sheets have no control panel.
        if (controls != null)
            controls.freeVariable();
    }
    public void focusLost(FocusEvent e) { }
    
    // the elements holding occurrences, in text order
    private Vector occurrences() {
        Vector v = new Vector();
        Element root = getDocument().getDefaultRootElement();
        for (int i = 0; i < root.getElementCount(); i++)
            for (int j = 0; j < root.getElement(i).getElementCount(); j++)
                if (occurrence(root.getElement(i).getElement(j)) != null)
                    v.add(root.getElement(i).getElement(j));
        return v;
    }
    // the occurrence held by a text element, or null
    private static Occurrence occurrence(Element e) {
        // A component that is not an Occurrence, or no component at all, gives null.
        Object c = StyleConstants.getComponent(e.getAttributes());
        return c instanceof Occurrence ? (Occurrence)c : null;
    }
    // the text of a text element, without line end
    private String leafText(Element e) {
        try {
            // The last run ends one past the document length, at the document's closing line end.
            // For example, in "ab" of length 2 the last run ends at 3, so the end is clamped to 2.
            int end = Math.min(e.getEndOffset(), getDocument().getLength());
            return getDocument().getText(e.getStartOffset(),
                end - e.getStartOffset()).replace("\n", "");
        } catch (BadLocationException x) {
            return "";
        }
    }
    // inserts text, or the occurrence o when not null, at pos
    private void insert(int pos, String text, Occurrence o) {
        // Plain text gets an empty attribute set, so it never takes the component of a
        // neighbouring occurrence.
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        if (o != null)
            StyleConstants.setComponent(attrs, o);
        try {
            // A position out of range inserts nothing and raises no error.
            getDocument().insertString(pos, text, attrs);
        } catch (BadLocationException e) { }
    }
 
}
