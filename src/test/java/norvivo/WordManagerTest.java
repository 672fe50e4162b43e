package norvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WordManagerTest {

    private WordManager words;
    private final WordManager.VariableKey first = new WordManager.VariableKey();
    private final WordManager.VariableKey second = new WordManager.VariableKey();
    private WordManager.TextItem result;

    @Before
    public void twoOccurrences() throws Exception {
        HashSet<String> particles = new HashSet<>();
        // Particles are read from resources/particles.txt, one per line.
        BufferedReader in = new BufferedReader(new InputStreamReader(
            ClassLoader.getSystemClassLoader().getResource("resources/particles.txt").openStream()));
        for (String line = in.readLine(); line != null; line = in.readLine()) particles.add(line);
        words = new WordManager(particles);
        // Both keys are registered before any text is processed for them.
        words.addObserver((o, arg) -> { }, first);
        words.addObserver((o, arg) -> { }, second);
        // The article "il" is dropped, leaving the keyword "gatto".
        assertEquals("gatto", words.processTextItem("il gatto", first, 0).txt);
    }

    @After
    public void close() throws Exception {
        Gui.closeAll();
    }

    @Test
    public void sameRootOnTheFirstOccurrenceAsksToCorrectOrAdd() throws Exception {
        // Same root on the first occurrence: "Aggiungi nuovo" adds "gatta" as a second word, and
        // no index is given back.
        assertEquals(Arrays.asList(Language.INFLECTION_HEAD), Gui.answering(
            () -> result = words.processTextItem("la gatta", first, 0), Gui.press("Aggiungi nuovo")));
        assertEquals(WordManager.NOINDEX, result.idx);
        assertEquals(Arrays.asList("gatto", "gatta"), new ArrayList<Object>(words.kwdList()));

        assertEquals(Arrays.asList(Language.INFLECTION_HEAD), Gui.answering(
            () -> result = words.processTextItem("il gattino", first, 0), Gui.press("Correggi")));
        assertEquals(0, result.idx);
        assertEquals(Arrays.asList("gattino", "gatta"), new ArrayList<Object>(words.kwdList()));
        assertEquals("il gattino", words.getText(0, first));
    }

    @Test
    public void rhymeQuestionComesOnceAndItsAnswerHolds() throws Exception {
        // Only the first answer to the rhyme question is asked for; later items with the same
        // ending ask nothing.
        assertEquals(Arrays.asList(Language.RHYME_HEAD), Gui.answering(
            () -> result = words.processTextItem("il matto", second, 0), Gui.press("Si")));
        assertEquals("il matto", words.getText(0, second));

        List<String> asked = Gui.answering(() -> result = words.processTextItem("il ratto", first, 0));
        assertEquals(0, asked.size());
        assertEquals("ratto", result.txt);
        assertEquals(Arrays.asList("ratto"), new ArrayList<Object>(words.kwdList()));

        words.clearContent();
        // The keys are registered again after clearContent, as in the setup.
        words.addObserver((o, arg) -> { }, first);
        words.addObserver((o, arg) -> { }, second);
        words.processTextItem("il gatto", first, 0);
        assertEquals(Arrays.asList(Language.RHYME_HEAD), Gui.answering(
            () -> result = words.processTextItem("il matto", second, 0), Gui.press("No")));
        assertEquals(0, Gui.answering(() -> words.processTextItem("il ratto", second, 0)).size());
    }

    @Test
    public void textWithNoWordIsIgnoredLikeAnEmptyOne() throws Exception {
        // Punctuation alone holds no word, so the result is null, as for an empty text.
        assertNull(words.processTextItem("...", null, 1));
        assertEquals(1, words.varItems());
    }
}
