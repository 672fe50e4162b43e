package norvivo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

// control panel for variables creation and management 

public class ControlPanel extends JPanel implements Language {
    
    // command background
    public static final Color CMDBG = new Color(199, 199, 199);
    // no variable index
    private static final int NONE = WritingSheet.VARS;
    // panel geometry
    private static final int WIDTH = 150;
    /**
     * One grid row per variable slot plus one for the framer, each row given 58 pixels; e.g. with
     * 4 slots the pane is 290 pixels tall.
     */
    private static final int HEIGHT = (WritingSheet.VARS + 1) * 58;
    private static final int MARGIN = 10;
    private static final int INSET = 5;
    /**
     * Two margins of width around the pane; three vertically leave extra room below it.
     */
    public static final Dimension SIZE = new Dimension
        (WIDTH + 2 * MARGIN, HEIGHT + 3 * MARGIN);
    private static final Rectangle BOUNDS = new Rectangle
        (MARGIN, MARGIN, WIDTH, HEIGHT);
    /**
     * Initial capacity of the particle set only; more lines still fit.
     */
    private static final int TABSIZE = 256;
    // font for commands
    public static final Font CMDFONT = new Font("Verdana", Font.BOLD, 12);
    // dummy variable command text
    private static final String VAROFF = "---------------";
    // the following constants define variable framer commands
    // no operation
    private static final int VNOP = 0;
    // new variable
    private static final int VNEW = 1;
    // delete variable
    private static final int VDEL = 2;
    // delete a text item
    private static final int VITM = 3;
    
    // subunit: the framer button for new variable creation
    private static class VariableFramer extends JButton 
                                        implements ActionListener {
        // variable index in current context
        private int idf;
        // type of framer command (VNOP, VNEW, VDEL, VITM)
        private int varCtl;
        // the conrol panel
        private final ControlPanel owner;
        // constructor: creates the framer in "new variable" form
        public VariableFramer(ControlPanel owner) {
            // Starts as a disabled-looking no-op until freeVar or focusVar sets a real command;
            // the label is replaced then.
            super(NEWVAR);
            this.owner = owner;
            idf = NONE;
            varCtl = VNOP;          
            setFont(CMDFONT);
            setBackground(CMDBG);
            // Colour of the next free slot, so the button hints which variable a click would
            // create.
            setForeground(WritingSheet.VARBG[owner.current]);
            addActionListener(this);
        }
        // changes framer to "delete variable" command
        public void focusVar(int newIdf) {
            idf = newIdf;
            varCtl = VDEL;
            setText(DELVAR);
            // Idf must be a valid slot index here, as it indexes VARBG directly.
            setForeground(WritingSheet.VARBG[newIdf]);
            setEnabled(true);
        }
        // changes framer to "delete text item" command
        public void focusItm(int newIdf, String item) {
            idf = newIdf;
            varCtl = VITM;
            setText(DELTXT + item + ENDTXT);
            setForeground(WritingSheet.VARBG[newIdf]);
            setEnabled(true);
        }
        // changes framer to "new variable" command
        public void freeVar() {
            // NONE is never used to index VARBG below; the colour comes from owner.current, which
            // must not be NONE when this runs.
            idf = NONE;
            varCtl = VNEW;
            setText(NEWVAR);
            setForeground(WritingSheet.VARBG[owner.current]);
            setEnabled(true);
        }
        // changes framer to dummy variable command
        public void controlOff() {
            idf = NONE;
            varCtl = VNOP;
            setText(VAROFF);
            setForeground(WritingSheet.FGCOLOR);
            setEnabled(false);
        }
        public void actionPerformed(ActionEvent e) {
            // Dispatch depends only on the state last set by focusVar, focusItm, freeVar or
            // controlOff, so those must be called whenever focus changes.
            switch (varCtl) {
                case VNOP: // no operation
                    break;
                case VNEW: // create new variable
                    owner.newVariable();
                    break;
                case VDEL: // delete variable
                    owner.deleteVariable(idf);
                    break;
                case VITM: // delete text item
                    owner.deleteTextItem(idf);
            }
        }
    }
  
    // subunit: variable frame actually represents a variable
    private static class VariableEngine extends JPanel 
                                        implements FocusListener {
        // the control panel
        private final ControlPanel owner;
        // the variable index
        private final int idf;
        // the sub-panels of engine
        private final ContentField content;
        private final ContentChoice choice;
        private final LinkButton link;
        private final JPanel cards;
        private final CardLayout selector;        
        // the word manager
        private final WordManager words;
        // subunit: the button to link variable to writing sheet
        private static class LinkButton extends JButton implements ActionListener {
            // the variable engine
            private final VariableEngine engine;
            // constructor: creates a new button
            public LinkButton(VariableEngine engine, int idf) {
                super(LNKVAR);
                this.engine = engine;
                setFont(CMDFONT);
                setBackground(CMDBG);
                setForeground(WritingSheet.VARBG[idf]);
                setEnabled(false);
                addActionListener(this);
            }
            public void actionPerformed(ActionEvent e) {
                // Uses the text currently shown in the field as the starting item for the new
                // link.
                engine.owner.linkVariable(engine.idf, engine.content.getText());
            }
        }
        // subunit: field for text item creation
        private static class ContentField extends JTextField
                                          implements ActionListener {
            private final VariableEngine engine;
            // constructor: creates a new text box
            public ContentField(VariableEngine engine, int idf) {
                this.engine = engine;
                setFont(CMDFONT);
                setBackground(WritingSheet.VARBG[idf]);
                setForeground(WritingSheet.VARFG);
                setCaretColor(WritingSheet.VARFG);
                addActionListener(this);
                addFocusListener(engine);
            }
            public void actionPerformed(ActionEvent e){ 
                // A null key with the current selection index lets the word manager decide between
                // adding and renaming.
                engine.feedVar(getText(), null);
            }
        }
        // subunit: combo box containing the text items of the variable
        private static class ContentChoice extends JComboBox 
                                           implements ItemListener {
            // the variable engine
            private final VariableEngine engine;
            // flag for item state listening
            private boolean listening;
            // constructor: creates the combo box using conf, if it exists
            public ContentChoice(VariableEngine engine, int idf, PermanenceManager.Configuration conf) {
                this.engine = engine;
                listening = true;
                setFont(CMDFONT);
                setBackground(CMDBG);
                setForeground(WritingSheet.VARBG[idf]);
                if (conf != null) {
                    // Restores the saved keyword list in order, so combo indices match the word
                    // manager indices.
                    Vector v = conf.words[idf].kwdList();
                    for (int i = 0; i < v.size(); i++)
                        addItem(v.elementAt(i));
                }
                // ASK is always the last entry; every "index < count - 1" test below relies on it
                // as a sentinel.
                addItem(ASK);
                setSelectedIndex(0);
                addItemListener(this); 
                addFocusListener(engine);
            }
            public String currentItem() {
                if (getSelectedIndex() < getItemCount() - 1)
                    return (String)getSelectedItem();
                return null;
            }
            // inserts a new item in the combo box
            public void newItem(String item) {
                // Listening is suspended so the programmatic selection does not fire trackState
                // twice.
                listening = false;
                // Inserted just before the ASK sentinel so the sentinel stays last.
                insertItemAt(item, getItemCount() - 1);
                setSelectedItem(item);
                trackState();
                listening = true;
            }
            // deletes an existing item from the choice box
            public void delItem() {
                listening = false;
                int i = getSelectedIndex();
                // Selecting the ASK sentinel removes nothing.
                if (i < getItemCount() - 1)
                    removeItemAt(i);
                trackState();
                listening = true;
            }
            // renames and existing item when the text it contains is modified
            public void renameItem(int idx, String item) {
                listening = false;
                // The sentinel index is never renamed.
                if (idx < getItemCount() - 1) {
                    removeItemAt(idx);
                    insertItemAt(item, idx);
                    // removing the item moved the selection: it goes back to the renamed item
                    setSelectedIndex(idx);
                }
                listening = true;
            }
            /**
             * Leaves the panel with only the sentinel, selected.
             */
            public void resetChoice() {
                removeAllItems();
                addItem(ASK);
                setSelectedIndex(0);
            }
            // action executed when an item is selected
            public void itemStateChanged(ItemEvent e) {
                if (listening && e.getStateChange() == ItemEvent.SELECTED)
                    trackState();
            }
            private void trackState() {
                int i = getSelectedIndex();
                if (i < getItemCount() - 1) {
                    String item = (String) getSelectedItem();
                    engine.content.setText(item);
                    // Only the focused combo box drives the framer, so background updates do not
                    // change its command.
                    if (hasFocus())
                        engine.owner.framer.focusItm(engine.idf, item);
                    // Keeps the word manager cursor aligned with the combo selection index.
                    engine.words.synchronize(i);
                } else {
                    engine.content.setText("");
                    if (hasFocus())
                        engine.owner.framer.controlOff();
                }
            }
        }
        // constructor: creates a new variable engine
        public VariableEngine(ControlPanel owner, int idf, PermanenceManager.Configuration conf) {
            this.owner = owner;
            cards = new JPanel();
            selector = new CardLayout();
            this.idf = idf;
            // A restored configuration shares its word managers instead of creating new ones.
            if (conf == null)
                words = new WordManager(owner.particles);
            else
                words = conf.words[idf];
            setLayout(new BorderLayout());
            setBackground(CMDBG);
            content = new ContentField(this, idf);
            choice = new ContentChoice(this, idf, conf);
            link = new LinkButton(this, idf);
            cards.setLayout(selector);
            // "link" and "content" cards share one slot; off, on and focusGained switch between
            // them.
            cards.add("link", link);
            cards.add("content", content);
            add("North", cards);
            add("Center", choice);
        }
        // turns off linking (when another variable is focused)
        public void off(int focus) {
            link.setEnabled(false);
            // Only the focused variable shows its text field; the others keep their current card.
            if (focus == idf)
                selector.show(cards, "content");
        }
        // turns on linking when possible
        public void on() {
            // Linking is offered only for variables that exist, i.e. linked at least once.
            if (owner.items[idf] > 0) {
                link.setEnabled(true);
                selector.show(cards, "link");
            }
        }
        // adds some text item given the text and an optional key
        public void feedVar(String text, WordManager.VariableKey key) {
            WordManager.TextItem item = words.processTextItem
                (text, key, choice.getSelectedIndex());
            if (item != null) {
                // An index of -1 marks a new item; any other index names the item to rename.
                if (item.idx == -1)
                    choice.newItem(item.txt);
                else
                    choice.renameItem(item.idx, item.txt);
            }
        }
        // cuts the selected text item out of the word manager 
        public void cut() {
            int i = choice.getSelectedIndex();
            // Word manager is cut first, while the selection still gives the index to remove.
            words.delTextItem(i);
            choice.delItem();
        }
        // cuts all items out of the word manager
        public void clean() {
            words.delAllItems();
            choice.removeAllItems();
            // Restores the sentinel removed by removeAllItems.
            choice.addItem(ASK);
        }
        // gets the associated word manager
        public WordManager synchronizer() {
            return words;
        }
        // returns the total items inserted
        public int varItems() {
            return words.varItems();
        }
        // returns the idx-th text item with the key k
        public String getText(int idx, WordManager.VariableKey k) {
            return words.getText(idx, k);
        }
        // gets the text items in the combo box as an array of strings
        public String[] itemList() {
            // The result includes the trailing ASK sentinel.
            String[] a = new String[choice.getItemCount()];
            for (int i = 0; i < a.length; i++)
                a[i] = (String)choice.getItemAt(i);
            return a;
        }
        public void resetEngine() {
            words.clearContent();
            content.setText("");
            choice.resetChoice();
        }
        public void focusGained(FocusEvent e) {
            String item = choice.currentItem();
            if (item == null)
                owner.framer.controlOff();
            else
                owner.framer.focusItm(idf, item);
            // Focus in the text field or combo box always brings the text field to front.
            selector.show(cards, "content");
        }
        public void focusLost(FocusEvent e) { }
    }
      
    // the framer button
    private final VariableFramer framer;
    // variable engines
    private final VariableEngine[] engine;
    // index of the next unused variable
    private int current;
    // hidden card placed inside unused slot
    private final JLabel[] hidden;
    // containers for engines
    private final JPanel[] slot;
    // layouts for slots
    private final CardLayout[] unfold;
    // the layout subcontainer inside this panel
    private final JPanel pane;
    // the numbers of times each variable is linked
    private final int[] items;
    // the writing sheet
    private WritingSheet sheet;
    // set of common particles to be discarded
    private final HashSet particles;
    
    // panel constructor: creates the control panel
    public ControlPanel(URL filter, PermanenceManager.Configuration conf) {
        // Framer is built first because VariableFramer reads current, whose default is 0.
        framer = new VariableFramer(this);
        engine = new VariableEngine[WritingSheet.VARS];
        hidden = new JLabel[WritingSheet.VARS];
        slot = new JPanel[WritingSheet.VARS];
        unfold = new CardLayout[WritingSheet.VARS];
        pane = new JPanel();
        current = 0;
        // Null when the filter list cannot be read; word managers receive that null.
        particles = loadParticles(filter);
        setBackground(CMDBG);
        setPreferredSize(SIZE);
        // Absolute layout; the pane is placed by BOUNDS below.
        setLayout(null);
        pane.setBackground(CMDBG);
        pane.setLayout(new GridLayout(WritingSheet.VARS + 1, 1, INSET, INSET));
        pane.add(framer);
        if (conf == null)
            items = new int[WritingSheet.VARS];
        else
            items = conf.vars;
        for  (int i = 0; i < WritingSheet.VARS; i++) {
            if (conf == null)
                items[i] = 0;
            engine[i] = new VariableEngine(this, i, conf);
            hidden[i] = new JLabel("");
            unfold[i] = new CardLayout();
            slot[i] = new JPanel();
            slot[i].setBackground(CMDBG);
            slot[i].setLayout(unfold[i]);
            slot[i].add("hidden", hidden[i]);
            slot[i].add("engine", engine[i]);
            // Slots whose variable was linked in the saved work start unfolded.
            if (conf != null && conf.vars[i] > 0)
                unfold[i].show(slot[i], "engine");
            pane.add(slot[i]);
        }
        if (conf != null) {
            // Restores the next free slot, which may be NONE when all slots are used.
            current = conf.newVar;
            freeVariable();
        }
        add(pane);
        pane.setBounds(BOUNDS);
    }
    // sets the writing sheet that this works on
    public void setWritingSheet(WritingSheet s) {
        sheet = s;
    }
    // the current variable is focused
    public void focusVariable(int idx) {
        framer.focusVar(idx);
        for (int i = 0; i < WritingSheet.VARS; i++)
            engine[i].off(idx);
    }
    // no variable is focused
    public void freeVariable() {
        // When no slot is free the framer is disabled rather than offering a new variable.
        if (current == NONE)
            framer.controlOff();
        else
            framer.freeVar();
        for (int i = 0; i < WritingSheet.VARS; i++)
            engine[i].on();
    }
    // adds the text item txt with key k to idx-th variable tab
    public void feedVariable(int idx, String txt, WordManager.VariableKey k) {
        engine[idx].feedVar(txt, k);
    }
    // returns the number of text items stored in this.
    public int varItems() {
        int n = 0;
        for (int i = 0; i < WritingSheet.VARS; i++)
            n = Math.max(n, engine[i].varItems());            
        return n;
    }
    // returns the iIdx-th text item for idx-th variable with key
    public String getText(int idx, int iIdx, WordManager.VariableKey key) {
        return engine[idx].getText(iIdx, key);
    }    
    // prepares the control panel content for serialization
    public void prepareForSerialization() {
    }
    // returns WordManager's
    public WordManager[] wordManagers() {
        WordManager[] w = new WordManager[WritingSheet.VARS];
        for (int i = 0; i < w.length; i++)
            w[i] = engine[i].synchronizer();
        return w;
    }
    // returns the number of occurrences per variable
    public int[] varOccurrences() {
        // Returns the live array, not a copy.
        return items;
    }
    // returns the current variable index
    public int newVarIdf() {
        return current;
    }
    // resetting control panel content
    public void resetControls() {
        current = 0;
        for (int i = 0; i < WritingSheet.VARS; i++) {
            items[i] = 0;
            engine[i].resetEngine();
            unfold[i].show(slot[i], "hidden");
        }
        freeVariable();
    }
    // creates a new variable
    private void newVariable() {
        // The first link counts as one occurrence.
        items[current] = 1;
        unfold[current].show(slot[current], "engine");
        // Requires setWritingSheet to have been called before any variable is created.
        sheet.insertVariable(current, engine[current].synchronizer(), null);
        // Searches the other slots cyclically for an unused one; e.g. with 4 slots and current 2
        // it tries 3, 0, 1.
        for (int i = 1; i < WritingSheet.VARS; i++) {
            current = (current + 1) % WritingSheet.VARS;
            if (items[current] == 0) return;
        }
        // All slots are in use.
        current = NONE;
    }
    // links a variable to the writing sheet starting from a text item
    private void linkVariable(int idf, String item) {
        items[idf]++;
        sheet.insertVariable(idf, engine[idf].synchronizer(), item);
    }
    // deletes the variable with index idf with all its links
    private void deleteVariable(int idf) {
        // Removes one link from the sheet; the variable stays until its count reaches zero.
        sheet.removeVariable(engine[idf].synchronizer());
        items[idf]--;
        if (items[idf] == 0) {
            // The emptied slot becomes the next one offered for a new variable.
            current = idf;
            engine[idf].clean();
            unfold[idf].show(slot[idf], "hidden");
        }
    }
    // deletes a text item from the combo box of the focused variable
    private void deleteTextItem(int idf) {
        engine[idf].cut();
    }
    
    // loads the filter list (if it is possible)
    private static HashSet loadParticles(URL filter) {
        try {
            BufferedReader in = new BufferedReader
                (new InputStreamReader(filter.openStream()));
            HashSet set = new HashSet(TABSIZE);
            String prt = in.readLine();
            while (prt != null) {
                // Each line is one particle, taken exactly as read.
                set.add(prt);
                prt = in.readLine();
            }
            in.close();
            return set;
        } catch (Exception e) {
            return null;
        }
    }
 
}
