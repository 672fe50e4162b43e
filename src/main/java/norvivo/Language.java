/*
 * Constants holding the program's user-visible Italian strings, grouped by the screen or dialog
 * that shows them. The interface declares no methods. ControlPanel and NurseryRhymes implement it
 * so they can use these constants by their bare names. Changing a value changes the text
 * everywhere that constant is used.
 */
package norvivo;

public interface Language {
    
    /**
     * Used as the title of the standalone JFrame created in NurseryRhymes.main.
     */
    public static final String HEADER = "Filastrocche";
    public static final String WELCOME_MSG1 = "BENVENUTO NEL MONDO";
    public static final String WELCOME_MSG2 = "DELLE  FILASTROCCHE!";
    public static final String PROCEED_MSG1 = "Fai click sul libro";
    public static final String PROCEED_MSG2 = "per proseguire...";
    public static final String TITLE_LBL = "Titolo:  ";
    public static final String DEFAULT_TITLE = "Filastrocca";
    // text box
    public static final String ASK = "            ?";   
    // control panel
    public static final String NEWVAR = "nuova variabile";
    /**
     * Label of each variable's LinkButton, which ControlPanel enables only while that variable
     * already has at least one occurrence on the writing sheet.
     */
    public static final String LNKVAR = "collega variabile";
    /**
     * Framer button text while a variable is focused; pressing it removes one occurrence of that
     * variable from the sheet.
     */
    public static final String DELVAR = "cancella variabile";
    /**
     * The prefix and suffix wrap the selected text item in quotes on the framer button: for the
     * item gatto the label reads cancella "gatto".
     */
    public static final String DELTXT = "cancella \"";
    public static final String ENDTXT = "\"";    
    // writing sheet
    public static final String WLCM_LABEL = "Benvenuto";
    /**
     * Section labels of the writing sheet, one per part of the rhyme being built.
     */
    public static final String FLWC_LABEL = "Struttura";
    public static final String PRLG_LABEL = "Prologo";
    public static final String PLAY_LABEL = "Strofa";
    public static final String EPLG_LABEL = "Epilogo";
    public static final String READ_LABEL = "Lettura";
    public static final String CLOS_LABEL = "Conclusione";
    public static final String PLAY_BELOW = "ripetitiva";
    // Input/Output warnings    
    public static final String IO_WARN_HEAD = "Lavoro";   
    /**
     * The embedded newline splits each warning over two lines when it is displayed.
     */
    public static final String SAVE_WARNING = "Attenzione!\n"
                                             +"impossibile salvare il lavoro";
    public static final String REST_WARNING = "Attenzione!\n"
                                             +"impossibile recuperare il lavoro";
    // vowels for Italian        
    public static final String VOWELS = "aeiouyàèéìòù";
    // inflections
    public static final String INFLECTION_HEAD = "Modifiche";
    /**
     * The question and its answer array belong together: the array holds the captions for the two
     * possible choices, so its length matches the options asked about.
     */
    public static final String ASK_INFLECTIONS = "Vuoi correggere una parola\n"
                                                +"oppure aggiungere un nuovo elemento?";
    public static final String[] INFLECTION_ANSWERS = {"Correggi","Aggiungi nuovo"};
    // rhymes
    public static final String RHYME_HEAD = "Rime";
    public static final String ASK_RHYMES = "Le frasi in queste variabili\n"
                                           +"devono essere in rima?";
    public static final String[] RHYME_ANSWERS = {"Si","No"};    
    // quit
    public static final String QUIT_HEAD = "Smetti";
    public static final String ASK_QUIT = "Vuoi proprio smettere?";
    public static final String[] QUIT_ANSWERS = {"Smetti","Non smettere"};    
    // reset
    public static final String RESET_HEAD = "Cancella";
    public static final String ASK_RESET = "Vuoi proprio cancellare\n"
                                          +"tutto il lavoro svolto?";
    public static final String[] RESET_ANSWERS = {"Cancella","Non cancellare"};    
    // repeated keywords    
    public static final String WARNING_HEAD = "Parole";
    public static final String KEYW_WARNING = "Attenzione!\n"
                                             +"questa parola è già stata inserita";
    // button labels
    public static final String HTML_SAVE_MSG = "Vuoi conservare la filatrocca?";
    /**
     * One prompt is split into two constants, one per line of text, instead of using an embedded
     * newline.
     */
    public static final String WORK_SAVE_MSG1 = "Pensi di continuare il lavoro";
    public static final String WORK_SAVE_MSG2 = "in un altro momento?";
    public static final String RESET_MSG = "Vuoi ricominciare da capo?";
    public static final String QUIT_MSG = "Hai completato il lavoro?";
    public static final String HTML_SAVE_LBL = "Salva la filatrocca";
    public static final String WORK_SAVE_LBL = "Ricorda il lavoro";
    public static final String RESET_LBL = "Cancella tutto";
    public static final String QUIT_LBL = "Smetti";
   
}
