/*
 * Builds the tabbed work window: seven tabs along the bottom, leading from a welcome screen
 * through design, prologue, play, epilogue, reading and closing. The constructor loads images and
 * a sound clip through the class loader. When a PermanenceManager is given, it restores a saved
 * configuration. It then builds the nested panes in an order that lets later panes reach the
 * writing sheets of earlier ones through this object's fields. Panes move between tabs through the
 * show methods, which select fixed indexes matching the addTab order, so the two must change
 * together. Each tab change cancels the welcome soundtrack if it has not started yet, and
 * selecting the reading tab refreshes the reading sheet.
 */
package norvivo;

import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**Questa classe definisce i diversi pannelli di lavoro che compongono la
 * finestra di lavoro.
 * @see DesignPane
 */
@SuppressWarnings ( "serial" )
public class WorkingPanes
  extends JTabbedPane
  implements ChangeListener, Language
/*
 * Le costanti sono dichiarate in questa classe perché sono relative a questa
 * classe, è esse vengono usate anche in altre classi.
 * Molte classi contengono oggetti con i quali l'utente può interagire
 * attraverso eventi del mouse, che vengono catturati da listeners che possono
 * altresì interagire con altre componenti della finestra di lavoro. La
 * comunicazione avviene attraverso metodi che permettono di cambiare il
 * pannello attivo.
 */
{
/*---<<< Costanti di classe >>>
 * I pannelli hanno redini simmetriche interno-esterno, superiore-inferiore.
 */
    private static final int SPACE= 10;
    // Image height in pixels above which the flow chart labels use the larger font; at 300 or
    // below they use the 10-point font.
    private static final int THRESHOLD= 300;
    // Preferred size of the farewell animation pane on the closing tab.
    private static final Dimension LARGER_SIZE= new Dimension(200, 200);
    // Top and bottom border of the closing controls, also used as the vertical gap between their
    // grid rows.
    private static final int LARGER_MARGIN= 50;
    private static final Border LARGER_BORDER=
        BorderFactory.createEmptyBorder(LARGER_MARGIN, SPACE,
            LARGER_MARGIN, SPACE);
/*
 * Le grandezze sono riferite alle misure dell'immagine dello schema,
 * disposta all'interno del pannello.
 */
    private static final double BOXXAXIS= 0.7,
        BOXYGRD1= 0.1,
        BOXYGRD2= 0.5,
        BOXYGRD3= 0.9,
        DELTAY= 0.2,
        BOXHGRD1= 0.2,
        BOXHGRD2= 0.15,
        BOXLGRID=0.4,
        BOXRGRID=1.;
/*
 * Area in basso a destra, occupata dall'immagine della coccinella, che
 * reagisce al passaggio del mouse.
 */
    private static final int ROLLOVRW= 150,
        ROLLOVRH= 200;
    //Riferimenti di cartelle.
    private static final String RSCFOLDER= "resources/",
        PARTICLES= RSCFOLDER + "particles.txt",
        TEMPLATE= RSCFOLDER + "template.txt",
        IMGFOLDER="images/",
        FLOWCHART= IMGFOLDER + "flowchart0.jpg",
        ROLLOVER1= IMGFOLDER + "flowchart1.jpg",
        ROLLOVER2= IMGFOLDER + "flowchart2.jpg",
        ROLLOVER3= IMGFOLDER + "flowchart3.jpg",
     LADYBUG_READING= IMGFOLDER + "ladybug_reading.jpg",
     LADYBUG_PLANNING= IMGFOLDER + "ladybug_planning.jpg",
     LADYBUG_THINKING= IMGFOLDER + "ladybug_thinking.jpg",
   LADYBUG_WELCOMING= IMGFOLDER + "ladybug_welcoming.jpg",
        LADYBUG_BOOK= IMGFOLDER + "ladybug_book.jpg",
 LADYBUG_GOODBYE_0= IMGFOLDER + "ladybug_saying_goodbye_0.jpg",
 LADYBUG_GOODBYE_1= IMGFOLDER + "ladybug_saying_goodbye_1.jpg",
 LADYBUG_GOODBYE_2= IMGFOLDER + "ladybug_saying_goodbye_2.jpg",
 LADYBUG_GOODBYE_3= IMGFOLDER + "ladybug_saying_goodbye_3.jpg",
 LADYBUG_GOODBYE_4= IMGFOLDER + "ladybug_saying_goodbye_4.jpg",
        LADYBUG_ICON= IMGFOLDER + "ladybug_icon.png",
               VELLUM= IMGFOLDER + "vellum.jpg",
              SNDFOLDER= "sounds/",
              SOUNDTRACK= SNDFOLDER + "soundtrack.wav";
//
/*---<<< Costanti globali >>>
 * Numero di fotogrammi dell'animazione, intervallo tra i fotogrammi e
 * ritardo della colonna sonora, in millisecondi.
 */
    private static final int FRAMES_NUM= 51,
                             FRAMESTP= 100,
                             DELAY= 5000;
    // Label fonts for the flow chart, chosen in FlowChartPane.paint by the drawn image height
    // compared with THRESHOLD.
    private static final Font FCFONT1= new Font("Comic Sans MS",Font.PLAIN, 18),
                              FCFONT2= new Font("Comic Sans MS",Font.PLAIN, 10);
    // WELCMBG fills the welcome pane, VELLMBG sits behind the reading ladybug, and DIMMEDFG greys
    // out closing labels whose command is unavailable.
    private static final Color FLWCHBG= Color.white,
                               WELCMBG= new Color(172, 183, 143),
                               VELLMBG= new Color(230, 233, 166),
                               DIMMEDFG= Color.gray;
    // Shared preferred size of the title label and the empty spacer in DesignPane; giving both the
    // same size keeps the title field centred between them.
    public static final Dimension LBLDIM= new Dimension(120, 30);
    // Both null: JOptionPane then centres the dialogs on a default frame, and the dialogs show no
    // custom icon.
    public static final Component workingFrame= null;
    public static final Icon DIALOG_ICN= null;
//
    private final PermanenceManager permanence;
    // Restored configuration, or null when there is no manager or nothing was restored; the
    // prologue, play and epilogue panes read it during construction, so it must be set before they
    // are built.
    private final PermanenceManager.Configuration initConfig;
//
    private final JTextField titleField;
    // Tab panes, assigned in dependency order; the reading and closing panes dereference prologue
    // and play (and reading also epilogue) through this object, so those three must be assigned
    // first or the later constructors meet null fields.
    private final WelcomePane welcome;
    private final DesignPane design;
    private final ProloguePane prologue;
    private final PlayPane play;
    private final EpiloguePane epilogue;
    private final ReadingPane reading;
    private final ClosingPane closing;
    /* Foglio di lettura, aggiornato quando viene selezionato il relativo
     * pannello.
     */
    private final ReadingSheet sheet;

    //costruttore
    public WorkingPanes(ClassLoader cl, NurseryRhymes.ImageLoader il,
            PermanenceManager m)
    /*
     * Tutti i pannelli di lavoro vengono costruiti; in particolare vengono
     * costruite immagini fisse e in movimento, filastrocche e fogli di
     * scrittura.
     */
    {
        // Tabs sit at the bottom edge of the window.
        super(BOTTOM);
        // One image array is shared by all three flow chart panes: index 0 is the plain chart and
        // 1 to 3 are the highlighted versions for prologue, play and epilogue.
        Image[] flowchart_structure= new Image[4];
        flowchart_structure[0]= il.getImage(cl.getResource(FLOWCHART));
        flowchart_structure[1]= il.getImage(cl.getResource(ROLLOVER1));
        flowchart_structure[2]= il.getImage(cl.getResource(ROLLOVER2));
        flowchart_structure[3]= il.getImage(cl.getResource(ROLLOVER3));
        Image reading_ladybug_image= il.getImage(cl.getResource(LADYBUG_READING));
        Image planning_ladybug_image= il.getImage(cl.getResource(LADYBUG_PLANNING));
        // Welcome rollover frames: index 0 is shown normally, and index 1 is shown while the mouse
        // is over the bottom-right hot area.
        Image[] ladybug= new Image[2];
        ladybug[0]= il.getImage (cl.getResource(LADYBUG_WELCOMING));
        ladybug[1]= il.getImage (cl.getResource(LADYBUG_BOOK));
        // Closing animation frames: index 0 is the resting image, and indexes 1 to 5 are the
        // frames the animation bounces through.
        Image[] mov_ladybug= new Image[6];
        mov_ladybug[0]= il.getImage (cl.getResource(LADYBUG_THINKING));
        mov_ladybug[1]= il.getImage (cl.getResource(LADYBUG_GOODBYE_0));
        mov_ladybug[2]= il.getImage (cl.getResource(LADYBUG_GOODBYE_1));
        mov_ladybug[3]= il.getImage (cl.getResource(LADYBUG_GOODBYE_2));
        mov_ladybug[4]= il.getImage (cl.getResource(LADYBUG_GOODBYE_3));
        mov_ladybug[5]= il.getImage (cl.getResource(LADYBUG_GOODBYE_4));
        AudioClip soundtrack= JApplet.newAudioClip(cl.getResource(SOUNDTRACK));
        // The three-way choice below (no manager, nothing restored, restored data) decides whether
        // the sheets start empty or filled.
        permanence= m;
        //La filastrocca restorata, se esiste, entra nelle componenti.
        if (permanence == null) initConfig= null;
        else
          initConfig= permanence.restore();
        // The title field must exist before DesignPane is built, because that constructor styles
        // and lays out wp.titleField.
        if (initConfig == null) titleField= new JTextField();
        else titleField= new JTextField(initConfig.title);
        // Starts a thread that plays the soundtrack after DELAY milliseconds unless a tab change
        // cancels it first.
        welcome= new WelcomePane(this, ladybug, ControlPanel.CMDBG, soundtrack);
        design= new DesignPane(this, new FlowChartPane(flowchart_structure,
                  FLWCHBG), new Image [] {planning_ladybug_image});
        prologue= new ProloguePane(this,
                    new FlowChartPane(flowchart_structure, FLWCHBG));
        // PlayPane creates the ControlPanel and the play sheet that ReadingPane and ClosingPane
        // later fetch.
        play= new PlayPane(this, cl.getResource(PARTICLES));
        epilogue= new EpiloguePane(this,
                    new FlowChartPane(flowchart_structure, FLWCHBG));
        reading= new ReadingPane(this, cl.getResource(TEMPLATE),
                 cl.getResource(VELLUM), reading_ladybug_image);
        closing= new ClosingPane(this, mov_ladybug);
        // Kept so stateChanged can refresh the reading sheet without going through the reading
        // pane.
        sheet= reading.readingSheet();
        // The order of these calls fixes the tab indexes used by showWelcome through showClosing
        // (0 to 6) and by stateChanged, which tests for index 5.
        addTab(WLCM_LABEL, welcome);
        addTab(FLWC_LABEL, design);
        addTab(PRLG_LABEL, prologue);
        addTab(PLAY_LABEL, play);
        addTab(EPLG_LABEL, epilogue);
        addTab(READ_LABEL, reading);
        addTab(CLOS_LABEL, closing);
        /*
         * Alcuni componenti hanno bisogno del gestore delle finestre per poter
         * passare il controllo al prossimo pannello.
         */
        welcome.panesManager(this);
        design.panesManager(this);
        prologue.panesManager(this);
        epilogue.panesManager(this);
        // Hands the editable components to the manager only after all of them exist.
        if (permanence != null)
          permanence.setConfiguration(titleField, prologue.writingSheet(),
              play.writingSheet(), epilogue.writingSheet(),
              play.controlPanel(), reading.readingSheet());
        // Registered after every tab is added, so the selection change made when the first tab is
        // inserted does not reach stateChanged and cancel the delayed soundtrack.
        addChangeListener(this);
    }

    //tabMethods
    public void showNext()
    {
        // Advances one tab and wraps from the last tab back to index 1, skipping the welcome tab.
        // For example, from closing (6) it goes to design (1), and from welcome (0) it also goes
        // to design.
        int t= getSelectedIndex();
        if (t < getTabCount() - 1) setSelectedIndex(t + 1);
        else setSelectedIndex(1);
    }

    public void showWelcome()
    {
        setSelectedIndex(0);
    }

    public void showDesign()
    {
        setSelectedIndex(1);
    }

    public void showPrologue()
    {
        setSelectedIndex(2);
    }

    public void showPlay()
    {
        setSelectedIndex(3);
    }

    public void showEpilogue()
    {
        setSelectedIndex(4);
    }

    public void showReading()
    {
        setSelectedIndex(5);
    }

    public void showClosing()
    {
        setSelectedIndex(6);
    }

    public void stateChanged(ChangeEvent ce)
    {
        // Any tab change clears the soundtrack flag; this only stops a clip that has not yet
        // started, since nothing here stops one already playing.
        welcome.soundTrackOff();
        // Index 5 is the reading tab; its sheet is rebuilt from the other tabs' content each time
        // it is shown.
        if (getSelectedIndex() == 5) sheet.updateSheet();
    }

    public static boolean optionDialog(String msg, String ttl, String []opts)
    /*
     * Mostra un dialogo di scelta; restituisce true se viene scelta la prima
     * opzione.
     */
    {
        // opts must have at least one element. The first entry is the default button and maps to
        // YES_OPTION, so the result is true only for that choice; closing the dialog returns
        // CLOSED_OPTION and counts as false.
        return(JOptionPane.showOptionDialog(workingFrame, msg, ttl,
            JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, DIALOG_ICN,
            opts, opts[0]) == JOptionPane.YES_OPTION);
    }

    public static void messageDialog(String msg, String ttl)
    {
        // Plain informational message with the same default parent and icon as optionDialog.
        JOptionPane.showMessageDialog(workingFrame, msg, ttl,
            JOptionPane.PLAIN_MESSAGE, DIALOG_ICN);
    }

    //StaticSubclasses
    private static class FlowChartPane
      extends JPanel implements MouseListener, MouseMotionListener
    /*
     * Questa classe definisce lo schema di strutturazione, di cui vengono
     * presentate al volo le fasi costitutive.
     */
    {
        /**
         * Chart image array shared with the other flow chart panes; this pane never writes to it.
         */
        private final Image[] flowchart_structure;
        private final Color bgColor;
//
        private int idx;
//
        private WorkingPanes workingPanes= null;
/*
 * Le variabili lft, pw, ph, iw e ih indicano le informazioni della geometria
 * realizzata per visualizzare l'immagine; esse sono disponibili al gestore dei
 * mouse eventi. pw e ph indicano le dimensioni utili del rettangolo di
 * visualizzazione, cioè (dim - 2 * SPACE). iw e ih indicano le dimensioni
 * dell'immagine da plottare. lft indica lo spazio lasciato al bordo sinistro.
 */
         private int pw, ph, iw, ih, lft;

        /**
         * Starts showing the plain chart. prepareImage begins loading every image early so that
         * rollover swaps are not delayed.
         */
        public FlowChartPane(Image[] flch, Color bgc)
        {
            setBackground(bgc);
            flowchart_structure= flch;
            bgColor= bgc;
            idx= 0;
            for (int i= 0; i < flowchart_structure.length; i++)
              prepareImage(flowchart_structure[i], this);
            addMouseListener(this);
            addMouseMotionListener(this);
        }

        public void panesManager(WorkingPanes s)
        {
            workingPanes= s;
        }

        /**
         * Recomputes the layout fields on every paint, so mouseMoved always tests against the last
         * geometry drawn.
         */
        public void paint(Graphics g)
        {
            pw= getWidth();
            ph= getHeight();
            g.setColor(bgColor);
            g.fillRect(0,0,pw,ph);
            pw-= 2 * SPACE;
            ph-= 2 * SPACE;
            Image img= flowchart_structure[idx];
            // If an image is not yet loaded its width and height read as -1; imageUpdate repaints
            // when loading finishes.
            if (img == null) return;
            iw= img.getWidth(this);
            ih= img.getHeight(this);
            // Only shrinks, never enlarges, keeping the aspect ratio. For example, an 800x400
            // image in a 400x300 usable area gives s = min(0.5, 0.75) = 0.5, so it is drawn at
            // 400x200, and lft = 10 + (400 - 400) / 2 = 10.
            if (iw > pw || ih > ph)
            {
                double s= Math.min((double)pw / iw, (double)ph / ih);
                iw = (int) (s * iw);
                ih = (int) (s * ih);
            }
            // Centres the image horizontally in the usable width and pins it to the top margin.
            lft= SPACE + (pw - iw) / 2;
            g.drawImage(img, lft, SPACE, iw, ih, this);
            if (ih > THRESHOLD) g.setFont(FCFONT1);
            else g.setFont(FCFONT2);
            g.setColor(WritingSheet.FGCOLOR);
            FontMetrics fm= g.getFontMetrics();
            // Baseline shift of one fifth of the font height, which pushes the text down into each
            // box.
            double delta= BOXHGRD1 * fm.getHeight();
            // Each label is centred on the vertical line at BOXXAXIS (70%) of the image width.
            // Prologue sits at 10% of the height, the two play lines sit half a line above and
            // below 50%, and the epilogue sits at 90%.
            g.drawString(PRLG_LABEL, lft + (int) (BOXXAXIS * iw -
                      0.5 * fm.stringWidth(PRLG_LABEL)), SPACE + (int)
                      (BOXYGRD1 * ih + delta));
            g.drawString(PLAY_LABEL, lft + (int) (BOXXAXIS * iw -
                     0.5 * fm.stringWidth(PLAY_LABEL)), SPACE + (int)
                     (BOXYGRD2 * ih - 0.5 * fm.getHeight() + delta));
            g.drawString(PLAY_BELOW, lft + (int) (BOXXAXIS * iw -
                     0.5 * fm.stringWidth(PLAY_BELOW)), SPACE + (int)
                     (BOXYGRD2 * ih + 0.5 * fm.getHeight() + delta));
            g.drawString(EPLG_LABEL, lft + (int) (BOXXAXIS * iw -
                     0.5 * fm.stringWidth(EPLG_LABEL)), SPACE + (int)
                     (BOXYGRD3 * ih + delta));
        }

        public void mouseClicked(MouseEvent e)
        {
            // Acts on the box highlighted by the last mouse move; a click while idx is 0 does
            // nothing.
            if (workingPanes != null) switch(idx)
                       {
                           case 1: workingPanes.showPrologue();
                           break;
                           case 2: workingPanes.showPlay();
                           break;
                           case 3: workingPanes.showEpilogue();
                       }
        }

        public void mouseMoved(MouseEvent e)
        {
            int x= e.getX();
            int y= e.getY();
            // The hot column runs from 40% to 100% of the image width. Inside it, the vertical
            // bands are y below 20% of the height for the prologue, 35% to 65% for play, and above
            // 80% for the epilogue; gaps between bands reset to 0. For example, with ih = 200 the
            // bands are 10 to 50, 80 to 140, and 170 to 210.
            if (x > lft + BOXLGRID * iw && x < lft + BOXRGRID * iw
                && y > SPACE && y < SPACE + ih)
              if (y < SPACE + BOXHGRD1 * ih)
                if (idx != 1)
                {
                    idx= 1;
                    repaint();
                }
                else;
              else if (y > SPACE + 0.35 * ih &&
                      y < SPACE + 0.65 * ih)
                     if (idx != 2)
                     {
                         idx= 2;
                         repaint();
                     }
                     else;
                   else if (y > SPACE + 0.8 * ih)
                          if (idx != 3)
                          {
                              idx= 3;
                              repaint();
                          }
                          else;
                        else if (idx != 0)
                             {
                                 idx= 0;
                                 repaint();
                             }
                             else;
                      else if (idx != 0)
                           {
                               idx= 0;
                               repaint();
                           }
                           else;
        }

        public void mouseEntered(MouseEvent e)
        {
            ;
        }

        public void mouseExited(MouseEvent e)
        {
            // Leaving the pane clears any highlight, since no mouseMoved event arrives outside it.
            if (idx != 0)
            {
                idx= 0;
                repaint();
            }
            else;
        }

        public void mousePressed(MouseEvent e)
        {
            ;
        }

        public void mouseReleased(MouseEvent e)
        {
            ;
        }

        public void mouseDragged(MouseEvent e)
        {
            ;
        }

        /**
         * Component.imageUpdate returns false once the image needs no more updates; at that point
         * one extra repaint makes paint use the final size.
         */
        public boolean imageUpdate(Image img, int infoflags, int x, int y,
                                int w, int h)
        {
            if (!super.imageUpdate(img, infoflags, x, y, w, h))
            {
                repaint();
                return false;
            }
            return true;
        }
    }

    // Paints one image from its array, chosen by selection, at natural size and anchored to the
    // bottom-right corner; subclasses change selection to switch frames.
    private static class LadybugPane extends JPanel //Static
    {
        private final Image[] ladybug;
        private final Color bgColor;
//
        protected int selection= 0;
//
        protected int pw, ph;

        public LadybugPane(Image[] lb, Color bgc)
        {
            setBackground(bgc);
            ladybug = lb;
            bgColor= bgc;
            for (int i= 0; i < ladybug.length; i++)
              prepareImage(ladybug[i], this);
        }

        public void paint(Graphics g)
        {
            pw= getWidth();
            ph= getHeight();
            g.setColor(bgColor);
            g.fillRect(0,0,pw,ph);
            Image img= ladybug[selection];
            if (img == null) return;
            int w= img.getWidth(this);
            int h= img.getHeight(this);
            // Placed so the image's bottom-right corner meets the panel's; a larger image is
            // clipped on the left and top.
            g.drawImage(img, pw - w, ph - h, w, h, this);
        }

        public boolean imageUpdate (Image img, int infoflags, int x, int y,
                                int w, int h)
        {
            if (!super.imageUpdate(img, infoflags, x, y, w, h))
            {
                repaint();
                return(false);
            }
                else return(true);
        }
    }

    // Shows frame 1 while the mouse is inside a bottom-right hot area of xgrd by ygrd pixels, and
    // frame 0 elsewhere. Any click in the pane advances to the next tab.
    private static class LadybugRollover
      extends LadybugPane implements MouseListener, MouseMotionListener
      // Static
    {
        private final int xgrd, ygrd;
//
        private WorkingPanes workingPanes= null;

        public LadybugRollover(Image[] lb, Color bgc, int xg, int yg)
        {
            super(lb, bgc);
            xgrd= xg;
            ygrd= yg;
            addMouseListener(this);
            addMouseMotionListener(this);
        }

        public void panesManager(WorkingPanes p)
        {
            workingPanes= p;
        }

        public void mouseClicked(MouseEvent e)
        {
            // The click is not limited to the hot area.
            if (workingPanes != null) workingPanes.showNext();
        }

        public void mouseMoved(MouseEvent e)
        {
            int x= e.getX();
            int y= e.getY();
            // The hot area is the open rectangle from (pw - xgrd, ph - ygrd) to (pw, ph). For
            // example, a 150x200 area in an 800x600 pane covers x from 651 to 799 and y from 401
            // to 599.
            if ((x + xgrd > pw) && (x < pw) && (y + ygrd > ph) && (y < ph))
              if (selection != 1)
              {
                  selection= 1;
                  repaint();
              }
              else;
            else if (selection != 0)
                 {
                     selection= 0;
                     repaint();
                 }
                 else;
        }

        public void mouseEntered(MouseEvent e)
        {
            ;
        }

        public void mouseExited(MouseEvent e)
        {
            if (selection != 0)
            {
                selection= 0;
                repaint();
            }
            else;
        }

        public void mousePressed(MouseEvent e)
        {
            ;
        }

        public void mouseReleased(MouseEvent e)
        {
            ;
        }

        public void mouseDragged(MouseEvent e)
        {
            ;
        }
    }

    // Runs a farewell animation on its own thread and then terminates the whole program.
    private static class LadybugAnimation // Static variante
      extends LadybugPane implements Runnable
    {
        private final int frames;
        private final int period;
//
        private int step;

        public LadybugAnimation(Image[] lb, Color bgc, int n)
        {
            super(lb, bgc);
            frames= n;
            // With six images, period is 5, so the animation uses frames 1 to 5 and frame 0 is
            // shown only before the animation starts.
            period= lb.length - 1;
        }

        public void cycle()
        {
            new Thread(this).start();
        }

        public void run()
        {
            // Each step repaints, waits FRAMESTP milliseconds, then moves selection; at either end
            // the direction flips instead, so an end frame shows twice. With period 5 the sequence
            // is 1,2,3,4,5,5,4,3,2,1,1,2 and so on.
            selection= 1;
            step= 1;
            // FRAMES_NUM frames of 100 ms each give about five seconds before the program exits.
            for (int i= 0; i < frames; i++)
            {
                repaint();
                try
                {
                    Thread.sleep(FRAMESTP);
                } catch (InterruptedException e)
                  {;
                  }
                if (!(selection + step > period || selection + step < 1))
                  selection+= step;
                else step= -step;
            }
            // Ends the JVM; no window or save handling runs after this point.
            System.exit(0);
        }
    }

    // Writing sheet in the centre with a flow chart pane on the right; the prologue and epilogue
    // tabs share this layout.
    private static class PlainSheetPane extends JPanel
    // StaticSuperclass
    {
        private final FlowChartPane rightPane;
        private final WritingSheet sheet;

        public PlainSheetPane(FlowChartPane fcp, String []text)
        /*
         * In questa fase il pannello del flow chart non è collegato alla
         * finestra di lavoro.
         */
        {
            rightPane= fcp;
            // text may be null when nothing was restored.
            sheet= new WritingSheet(null, text, null);
            // The chart column gets the same preferred size as the play tab's ControlPanel, so the
            // right-hand columns match across tabs.
            rightPane.setPreferredSize(ControlPanel.SIZE);
            setBackground(FLWCHBG);
            setLayout(new BorderLayout());
            add("Center", sheet);
            add("East", rightPane);
        }

        public WritingSheet writingSheet()
        {
            return sheet;
        }

        public void panesManager(WorkingPanes p)
        {
            rightPane.panesManager(p);
        }
    }

    // Two-column grid of explanations and command buttons on the closing tab; the save and quit
    // commands are live only when a PermanenceManager exists.
    private static class ClosingControls extends JPanel //StaticComponents
    {
        private static class ClosingLabel extends JLabel
        // StaticSUD
        {
            private final ClosingControls ccLbl;

            public ClosingLabel(ClosingControls ccs, String ttl, boolean avail)
            {
                super(ttl);
                ccLbl= ccs;
                setFont(ControlPanel.CMDFONT);
                setBackground(ControlPanel.CMDBG);
                // Greyed out when its command is unavailable, so the text matches the state of the
                // button beside it.
                if (avail) setForeground(WritingSheet.FGCOLOR);
                else setForeground(DIMMEDFG);
            }
        }

        private static class ClosingButton extends JButton
        // StaticSUD
        {
            private final ClosingControls ccBtn;

            public ClosingButton(ClosingControls ccs, String ttl, ActionListener
                        l)
            {
                super(ttl);
                ccBtn= ccs;
                setFont(ControlPanel.CMDFONT);
                setBackground(ControlPanel.CMDBG);
                setForeground(WritingSheet.FGCOLOR);
                // A null listener leaves the button disabled, which is how ClosingControls turns
                // off commands that have no manager.
                if (l == null) setEnabled(false);
                else addActionListener(l);
            }
        }

        /**
         * Inner (non-static) listener classes reach the enclosing instance's workingPanes and
         * ladybugPane fields.
         */
        private class HtmlSaveCmdListener
          implements ActionListener // Nonstatic
        {
            public void actionPerformed(ActionEvent e)
            {
                if (workingPanes.permanence != null)
                  workingPanes.permanence.saveHtml();
            }
        }

        private class WorkSaveCmdListener
          implements ActionListener // Nonstatic
        {
            public void actionPerformed(ActionEvent e)
            {
                if (workingPanes.permanence != null)
                  workingPanes.permanence.save();
            }
        }

        private class ResetCmdListener
          implements ActionListener // Nonstatic
        {
            public void actionPerformed(ActionEvent e)
            {
                // workingPanes.closing is still null while ClosingControls is being built, but
                // this handler runs only on a click, after WorkingPanes has assigned it.
                if (optionDialog(ASK_RESET, RESET_HEAD,
                        RESET_ANSWERS)) workingPanes.closing.reset();
            }
        }

        private class QuitCmdListener
          implements ActionListener // Nonstatic
        {
            public void actionPerformed(ActionEvent e)
            {
                // After confirmation, starts the farewell animation, which exits the program when
                // it ends.
                if (optionDialog(ASK_QUIT, QUIT_HEAD,
                        QUIT_ANSWERS)) ladybugPane.cycle();
            }
        }

        private final LadybugAnimation ladybugPane;
//
        private final WorkingPanes workingPanes;

        public ClosingControls(WorkingPanes wp, LadybugAnimation ladybugPane)
        {
            workingPanes= wp;
            this.ladybugPane= ladybugPane;
            // The save and quit controls are enabled only with a PermanenceManager.
            boolean hasPermanence= workingPanes.permanence != null;
            // Reused for three buttons: it stays null when there is no manager, so all three of
            // those buttons are created disabled.
            ActionListener l= null;
            setBackground(ControlPanel.CMDBG);
            setBorder(LARGER_BORDER);
            setLayout(new BorderLayout());
            // Grid cells fill row by row: HTML save label and button, help pane and work save
            // button, reset label and button, then quit label and button.
            setLayout(new GridLayout(4, 2, SPACE, LARGER_MARGIN));
            JPanel helpPane= new JPanel();
            helpPane.setLayout(new GridLayout(2, 1));
            helpPane.setBackground(ControlPanel.CMDBG);
            helpPane.add(new ClosingLabel(this,
                       WORK_SAVE_MSG1, hasPermanence));
            helpPane.add(new ClosingLabel(this,
                       WORK_SAVE_MSG2, hasPermanence));
            add(new ClosingLabel(this, HTML_SAVE_MSG,
                hasPermanence));
            if (hasPermanence) l= new HtmlSaveCmdListener();
            add(new ClosingButton(this, HTML_SAVE_LBL, l));
            add(helpPane);
            if (hasPermanence) l= new WorkSaveCmdListener();
            add(new ClosingButton(this, WORK_SAVE_LBL, l));
            // Reset works without a manager, so its label is always shown as available and its
            // button always has a listener.
            add(new ClosingLabel(this, RESET_MSG, true));
            add(new ClosingButton(this, RESET_LBL,
                new ResetCmdListener()));
            add(new ClosingLabel(this, QUIT_MSG,
                hasPermanence));
            if (hasPermanence) l= new QuitCmdListener();
            add(new ClosingButton(this, QUIT_LBL, l));
        }
    }

    // Welcome tab: text over a rollover ladybug, plus a delayed soundtrack started from a thread
    // created in the constructor.
    private static class WelcomePane
      extends LadybugRollover implements Runnable // Static
    {
        private final AudioClip soundTrack;
        // volatile: cleared on the event thread, read by the delay thread
        private volatile boolean playSoundTrack;
//
        private final WorkingPanes workingPanes;

        public WelcomePane(WorkingPanes wp, Image[] lb, Color bgc, AudioClip st)
        {
            // The rollover's paint fills with WELCMBG, and the hot area is ROLLOVRW by ROLLOVRH
            // pixels in the bottom-right corner.
            super(lb, WELCMBG, ROLLOVRW, ROLLOVRH);
            workingPanes= wp;
            playSoundTrack= true;
            setBackground(bgc);
            soundTrack= st;
            // Started at construction, so the delay runs from when the window is built, not from
            // when the tab is first seen.
            new Thread(this).start();
        }

        public void soundTrackOff()
        {
            playSoundTrack= false;
        }

        public void run()
        {
            try
            {
                Thread.sleep(DELAY);
                // The flag is checked only once, after the wait, so clearing it later has no
                // effect on a clip already playing.
                if (playSoundTrack) soundTrack.play();
            } catch (InterruptedException e)
              {
                  ;
              }
        }

        public void paint(Graphics g)
        {
            // Draws the ladybug first so the text is painted over it.
            super.paint(g);
            g.setFont(WritingSheet.WRTFONT);
            FontMetrics fm= g.getFontMetrics();
            // Text block is centred on the widest of the four lines.
            int m1= Math.max(fm.stringWidth(WELCOME_MSG1),
                         fm.stringWidth(WELCOME_MSG2));
            int m2= Math.max(fm.stringWidth(PROCEED_MSG1),
                         fm.stringWidth(PROCEED_MSG2));
            int maxStringWidth= Math.max(m1 , m2) ;
            // Lines are spaced two font heights apart, with an empty slot between the welcome and
            // proceed pairs. For example, with height 600 and font height 20, delta = 40 and top =
            // 220, so the baselines fall at 220, 260, 340 and 380.
            int left= (getWidth() - maxStringWidth) / 2,
                delta= 2 * fm.getHeight(),
                top= getHeight() / 2 - 2 * delta;
            g.setColor(WritingSheet.FGCOLOR);
            g.drawString(WELCOME_MSG1, left, top);
            g.drawString(WELCOME_MSG2, left, top + delta);
            g.drawString(PROCEED_MSG1, left, top + 3 * delta);
            g.drawString(PROCEED_MSG2, left, top + 4 * delta);
        }
    }

    // Design tab: the shared title field across the top, the flow chart below it, and a static
    // ladybug on the right.
    private static class DesignPane extends JPanel //Static
    {
        private final FlowChartPane flowChart;
        private final JLabel titleLbl, spaceLbl;
//
        private final WorkingPanes workingPanes;

        public DesignPane(WorkingPanes wp, FlowChartPane fcp, Image[] lb)
        {
            workingPanes= wp;
            titleLbl= new JLabel(TITLE_LBL, RIGHT);
            spaceLbl= new JLabel("");
            flowChart= fcp;
            LadybugPane ladybug= new LadybugPane(lb, FLWCHBG);
            ladybug.setPreferredSize(ControlPanel.SIZE);
            // The title field belongs to WorkingPanes; it is styled and placed here, and the
            // reading sheet and reset read or change the same instance.
            wp.titleField.setBackground(FLWCHBG);
            wp.titleField.setForeground(WritingSheet.FGCOLOR);
            wp.titleField.setCaretColor(WritingSheet.FGCOLOR);
            wp.titleField.setFont(WritingSheet.WRTFONT);
            titleLbl.setForeground(WritingSheet.FGCOLOR);
            titleLbl.setFont(WritingSheet.WRTFONT);
            titleLbl.setPreferredSize(LBLDIM);
            spaceLbl.setPreferredSize(LBLDIM);
            JPanel north= new JPanel();
            north.setBackground(FLWCHBG);
            north.setLayout(new BorderLayout());
            north.add("West", titleLbl);
            north.add("Center", wp.titleField);
            north.add("East", spaceLbl);
            JPanel center= new JPanel();
            center.setBackground(FLWCHBG);
            center.setLayout(new BorderLayout());
            center.add("North", north);
            center.add("Center", flowChart);
            setBackground(ControlPanel.CMDBG);
            setLayout(new BorderLayout());
            add("Center", center);
            add("East", ladybug);
        }

        public void panesManager(WorkingPanes p)
        {
            flowChart.panesManager(p);
        }
    }

    // Prologue tab, filled from the restored prologue text when one exists.
    private static class ProloguePane extends PlainSheetPane //Static
    {
        private final WorkingPanes workingPanes;

        public ProloguePane(WorkingPanes wp, FlowChartPane fcp)
        {
            super(fcp, wp.initConfig == null ? null : wp.initConfig.prologue);
            workingPanes= wp;
        }
    }


    private static class PlayPane extends JPanel //Static
    {
        private final WritingSheet sheet;
        private final ControlPanel controls;
//
        private final WorkingPanes workingPanes;

        public PlayPane(WorkingPanes wp, URL particles)
        {
            workingPanes= wp;
            // The controls are built first because the play sheet takes them as an argument;
            // setWritingSheet then closes the two-way link once the sheet exists.
            controls= new ControlPanel(particles, wp.initConfig);
            // Without a restored configuration, both the play text and the words start as null.
            if (wp.initConfig == null) sheet= new WritingSheet(controls,
                                                                 null, null);
            else sheet= new WritingSheet(controls,
                                wp.initConfig.play, wp.initConfig.words);
            controls.setWritingSheet(sheet);
            setBackground(ControlPanel.CMDBG);
            setLayout(new BorderLayout());
            add("Center", sheet);
            add("East", controls);
        }

        public WritingSheet writingSheet()
        {
            return sheet;
        }

        public ControlPanel controlPanel()
        {
            return controls;
        }
    }

    // Epilogue tab, filled from the restored epilogue text when one exists.
    private static class EpiloguePane extends PlainSheetPane //Static
    {
        private final WorkingPanes workingPanes;

        public EpiloguePane(WorkingPanes wp, FlowChartPane fcp)
        {
            super(fcp, wp.initConfig == null ? null : wp.initConfig.epilogue);
            workingPanes= wp;
        }
    }

    private static class ReadingPane extends JPanel //Static
    {
        private final ReadingSheet sheet;
//
      private final WorkingPanes workingPanes;

        public ReadingPane(WorkingPanes wp, URL template, URL vellum, Image img)
        {
            workingPanes= wp;
            // Needs the title field and all three writing sheets, so this pane must be built after
            // the prologue, play and epilogue panes.
            sheet= new ReadingSheet(workingPanes.titleField,
              workingPanes.prologue.writingSheet(),
              workingPanes.play.writingSheet(),
              workingPanes.epilogue.writingSheet(), template, vellum);
            // Scroll bars appear only when the sheet outgrows the view.
            JScrollPane scrollpane= new JScrollPane(sheet,
                                  JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                  JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            LadybugPane ladybug= new LadybugPane(new Image[] {img}, VELLMBG);
            ladybug.setPreferredSize(ControlPanel.SIZE);
            setBackground(ControlPanel.CMDBG);
            setLayout(new BorderLayout());
            add("Center", scrollpane);
            add("East", ladybug);
        }

        public ReadingSheet readingSheet()
        {
            return sheet;
        }
    }

    private static class ClosingPane extends JPanel //Static
    {
        private final WritingSheet prologueSheet, playSheet, epilogueSheet;
        private final ControlPanel controls;
//
        private final WorkingPanes workingPanes;

        public ClosingPane(WorkingPanes wp, Image[] mov)
        {
            workingPanes= wp;
            // Holds direct references to the sheets and controls so reset can clear them without
            // going back through WorkingPanes.
            prologueSheet= wp.prologue.writingSheet();
            playSheet= wp.play.writingSheet();
            epilogueSheet= wp.epilogue.writingSheet();
            controls= wp.play.controlPanel();
            LadybugAnimation ladybug= new LadybugAnimation(mov,
                ControlPanel.CMDBG, FRAMES_NUM);
            ladybug.setPreferredSize(LARGER_SIZE);
            setBackground(ControlPanel.CMDBG);
            setLayout(new BorderLayout());
            // The ladybug is created first because ClosingControls needs it for the quit command.
            ClosingControls closingControls= new ClosingControls(wp, ladybug);
            add("Center", closingControls);
            add("East", ladybug);
        }

        /**
         * Clears the title, the three writing sheets and the play controls together, returning the
         * work to an empty state; nothing is saved first.
         */
        public void reset()
        {
            workingPanes.titleField.setText("");
            prologueSheet.clearAll();
            playSheet.clearAll();
            epilogueSheet.clearAll();
            controls.resetControls();
        }
    }
} // WorkingPanes
