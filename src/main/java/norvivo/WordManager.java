package norvivo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <b>Manages the rhymes construction structure</b><p>
 * 
 * It is an Observable class: the registered observers are 
 * the occurrences of a variable in the text.
 */
public class WordManager extends Observable implements Language, Serializable
{
  /** Index value meaning "no item" */
  public static final int NOINDEX = -1;

  /** Item sub-element fields */
  private static final int FIELDS = 4;

  /** Prefix field index in the sub-elements structure */
  private static final int PREFX = 0;

  /** Keyword field index in the sub-elements structure */
  private static final int KEYWD = 1;

  /** Postfix field index in the sub-elements structure */
  private static final int PSTFX = 2;

  /** Rhyme postfix field index in the sub-elements structure */
  private static final int RHYME = 3;

  /** 
   * Initial capacity of all the sequence based elements
   */
  private static final int ITEMS = 64;

  /**
   * Initial capacity of the occurrences vector and of the item maps
   */
  private static final int HMSIZE = 16;

  /** All the punctuation marks used set */
  private static final String PUNCTMARKS = ".,:;?!";

  /** Quotes and white space characters */
  private static final String SPACINGS = "'\"` \t\n\r";

  /** STRING TOKENIZER delimiters: used to extract the words from the text */
  private static final String DELIMITERS = PUNCTMARKS + SPACINGS;

  // Settings:
  private final HashSet particles;

  // Occurrences descriptor:
  private Vector occurrences = new Vector(HMSIZE);

  // Occurrences content:
  private Vector sequence = new Vector(ITEMS);
  private Vector analysis = new Vector(ITEMS);

  // Support structures:
  private Vector keywords = new Vector(ITEMS);
  private Vector rhymes = new Vector(ITEMS);

  // Control variables:
  private boolean rhymesPrevented = false;
  private boolean rhymesVariables = false;

  /** 
   * Variable occurrence identifier: used as key of the texts
   * held for each occurrence.
   */
  public static class VariableKey implements Serializable
  {
  } // class VariableKey

  /** 
   * Result of a text item processing: the keyword and the index
   * of the modified item.
   */
  public static class TextItem implements Serializable
  {
    public final String txt;
    public final int idx;

    public TextItem (String txt, int idx)
    {
      this.txt = txt;
      this.idx = idx;
    }
  } // class TextItem

  /** 
   * Gives the text form of an item for a given variable occurrence.
   */
  public static interface Inflection extends Serializable
  {
    public String inflect(VariableKey key);
  } // Inflection

  /** Inflection compatible thing wrapper */
  private static class InflectedText implements Inflection
  {
    private final HashMap inflections;

    public InflectedText (HashMap inflections)
    {
      this.inflections = inflections;
    }

    public String inflect (VariableKey key)
    {
      return (String) inflections.get(key);
    }
  } // class InflectedText

  /**
   * Public constructor.
   */
  public WordManager (HashSet particles)
  {
    this.particles = particles;
  } // Constr

  /** 
   * A new sequence item is processed: keywords transformations and
   * morphological variations are taken into account, also some limitations
   * enforce the quality of produced Nursery Rhymes.
   * 
   * @param idx
   *          Index of the item to be modified; otherwise a new item is added.
   * @return 
   *          If the method returns null, nothing should be done by the caller.
   * @see
   *          TextItem NOINDEX
   */
  public TextItem processTextItem (String text, VariableKey key, int idx)
  {
    // The effective item text is the one that is not spaced:
    text = text.trim();
    if (!new StringTokenizer(text, DELIMITERS).hasMoreTokens())
    {
      return null;
    }

    // Text inner and outer items are separated:
    String[] structure = buildStructure(text);
    // structure is {prefix, inner words, postfix, rhyme part}; for "the big cat." with "the" as a
    // particle this is {"the ", "big cat", ".", "at"}.
    String inner = structure[KEYWD];
    String keyword = inner.toLowerCase();

    // If not trying to add a new text, and correct keyword:
    if ((0 <= idx) && (idx < keywords.size()) && (key != null))
    {
      // Current corresponding text is extracted to be fast:
      String present = (String) ((HashMap) sequence.elementAt(idx)).get(key);

      // If the text has not changed, nothing to do:
      if (present.equals(text))
      {
	return null;
      }

      // Respecting the possibilities to modify the text items:
      if ((matchRoot(keyword, idx).length() > 0) &&
	    inflectionPossible(present, key, idx) ||
	  (structure[RHYME].equals(rhymes.elementAt(idx)) &&
	    rhymesPossible(structure[RHYME], key, idx)))
      {
	// When the main occurrence is edited, its new keyword must not match a different item; it may
	// still match this same item.
	if (!rhymesVariables && (key == occurrences.elementAt(0)) &&
	    keywords.indexOf(keyword) != idx && 0 <= keywords.indexOf(keyword))
	{
	  keywordWarning();
	  return null;
	}
	  
	// Saving and reporting the text:
	((HashMap) sequence.elementAt(idx)).put(key, text);
	((HashMap) analysis.elementAt(idx)).put(key, structure);

	// Main occurrence:
	if (key == occurrences.elementAt(0))
	{
	  keywords.setElementAt(keyword, idx);
	  rhymes.setElementAt(structure[RHYME], idx);

	  return new TextItem(keyword, idx);
	}
	else
	{
	  return null;
	}
      }
    }
      
    // All the already registered variables must be taken into account:
    int refIdx = ((key != null) && !rhymesVariables) ?
		 matchStructure(key, structure) : NOINDEX;

    HashMap content = new HashMap(HMSIZE);
    HashMap analyzed = new HashMap(HMSIZE);

    // No matching structure: the same text for all the occurrences:
    if (refIdx == NOINDEX)
    {
      for (int i = 0; i < occurrences.size(); i++)
      {
	content.put(occurrences.elementAt(i), text);
	analyzed.put(occurrences.elementAt(i), cloneStructure(structure));
      }
    }
    else
    {
      boolean compound = false;
      int matchIndex = NOINDEX;
      HashMap analyzedItem = (HashMap) analysis.elementAt(refIdx);
      String[] refStructure = (String[]) analyzedItem.get(key);
      String refKeyword = (String) keywords.elementAt(refIdx);
      int rootLength = matchRoot(refStructure[KEYWD], refIdx).length();

      // Compound case: the new inner word ends with the same suffix as the reference after their
      // common root, so the other occurrences take its new root and keep their own endings.
      if (structure[KEYWD].endsWith(refStructure[KEYWD].substring(rootLength)))
      {
	compound = true;
	// How much longer the new inner word is than the reference; it can be negative.
	matchIndex = structure[KEYWD].length() - refStructure[KEYWD].length();
	keyword = keyword.substring(0, rootLength + matchIndex) + 
		  refKeyword.substring(rootLength);
	inner = inner.substring(0, rootLength + matchIndex) + 
		refKeyword.substring(rootLength);
      }

      // When the keyword already exists, content stays empty; the check just below then rejects
      // the text before it is stored.
      if (!keywords.contains(keyword))
      {
	for (int i = 0; i < occurrences.size(); i++)
        {
          if (occurrences.elementAt(i) == key)
	  {
	    content.put(occurrences.elementAt(i), text);
	    analyzed.put(occurrences.elementAt(i), cloneStructure(structure));
	  }
          else
          {
	    String[] itemStructure = (String[]) analyzedItem.get(occurrences.elementAt(i));
	    String[] clonedStructure = cloneStructure(itemStructure);
            if (compound)
            {
	      int iRootLength = matchRoot(itemStructure[KEYWD], refIdx).length();
	      // Joins the new root with each occurrence's own ending, so inflected forms follow the
	      // main word.
	      clonedStructure[KEYWD] = inner.substring(0, iRootLength + matchIndex) + 
				   itemStructure[KEYWD].substring(iRootLength);
            }
	    else
	    {
	      clonedStructure[KEYWD] = structure[KEYWD];
	    }
	    content.put(occurrences.elementAt(i), 
	      clonedStructure[PREFX] + clonedStructure[KEYWD] + clonedStructure[PSTFX]);
	    analyzed.put(occurrences.elementAt(i), clonedStructure);

          }
        } // for occurrences
      } // if new keyword
    } // else
      
    // The result is a consistent set of text items:

    // Already present keywords are not allowed:
    if (keywords.contains(keyword))
    {
      keywordWarning();
      return null;
    }

    // Adding the created sequence item:
    sequence.add(content);
    analysis.add(analyzed);
    keywords.add(keyword);
    rhymes.add(structure[RHYME]);

    return new TextItem(keyword, NOINDEX);
  } // processTextItem

  /**
   * Deletes the item referred to by the provided index.
   *
   * @param index
   *          Refers to the item to be deleted.
   */
  public void delTextItem (int index)
  {
    // Removing item structures:
    sequence.removeElementAt(index);
    analysis.removeElementAt(index);
    keywords.removeElementAt(index);
    rhymes.removeElementAt(index);
  } // delTextItem

  /** Deletes all the items held by this word manager */
  public void delAllItems ()
  {
    sequence.removeAllElements();
    analysis.removeAllElements();
    keywords.removeAllElements();
    rhymes.removeAllElements();
  } // delAllItems

  /**
   * Adds a new possible observer.
   */
  public void addObserver (Observer observer, VariableKey key)
  {
    // java.util.Observable ignores an observer it already has, but the occurrence is still
    // recorded by addOccurrence.
    super.addObserver(observer);

    addOccurrence(key);
  } // addObserver

  /**
   * Deletes an old observer.
   */
  public void deleteObserver (Observer observer, VariableKey key)
  {
    super.deleteObserver(observer);

    delOccurrence(key);
  } // deleteObserver

  /**
   * A word is changed: the observers should be updated.
   * 
   * @param item
   *          The current index item.
   */
  public void synchronize (int item)
  {
    setChanged();
    notifyObservers(new InflectedText((HashMap) sequence.elementAt(item)));
  } // synchronize

  // Basic services to variable references:

  /** Total items managed for the current variable */
  public int varItems ()
  {
    return sequence.size();
  } // varItems

  /**
   * @return
   *   The text in sequence item for the given variable, can be null.
   */
  public String getText (int item, VariableKey key)
  {
    if (item < sequence.size())
    {
      return (String) ((HashMap) sequence.elementAt(item)).get(key);
    }
    else
    {
      return null;
    }
  } // getText

  /**
   * Cleans content to be ready to work on other text.
   */
  public void clearContent ()
  {
    occurrences.removeAllElements();
    delAllItems();
    rhymesPrevented = false;
    rhymesVariables = false;
  } // clearContent

  /** All the word manager keywords */
  public Vector kwdList ()
  {
    return keywords;
  } // kwdList

  // Service methods:

  /**
   * Registers a new possible variable appearance in the text flow.
   */
  private void addOccurrence (VariableKey key)
  {
    // Avoids repetitions:
    if (occurrences.indexOf(key) < 0)
    {
      occurrences.add(key);
      // Always true after the add; when this is the first occurrence, sample is key itself and
      // each item simply copies its own values.
      if (occurrences.size() > 0)
      {
	for (int i = 0; i < sequence.size(); i++)
	{
	  VariableKey sample = (VariableKey) occurrences.elementAt(0);
	  HashMap occItem = (HashMap) sequence.elementAt(i);
	  // A new occurrence starts with a copy of the main occurrence's text and structure in every
	  // item.
	  occItem.put(key, occItem.get(sample));
	  HashMap analItem = (HashMap) analysis.elementAt(i);
	  analItem.put(key, cloneStructure((String[]) analItem.get(sample)));
	}
      }
    } // if
  } // addOccurrence

  /**
   * Deletes a possible variable appearance in the text flow.
   */
  private void delOccurrence (VariableKey key)
  {
    // If this occurrence is present at all:
    if (occurrences.indexOf(key) >= 0)
    {
      // Removing occurrence 0 makes the next one the main occurrence, which owns the keywords from
      // then on.
      occurrences.remove(key);

      // The occurrence texts are removed from all the items:
      for (int i = 0; i < sequence.size(); i++)
      {
	((HashMap) sequence.elementAt(i)).remove(key);
	((HashMap) analysis.elementAt(i)).remove(key);
      }
    } // if have to
  } // delOccurrence

  /** Builds a compound text item: the inner item, from the first non particle word to the last word, is extracted */
  private String[] buildStructure (String text)
  {
    StringTokenizer words = new StringTokenizer(text, DELIMITERS, false);
    String[] structure = new String[FIELDS];

    // processTextItem passes only text with at least one word.
    String keysrc = words.nextToken();
    int first = 0;
    // Leading particles are skipped, but the last token is never skipped, so a text made only of
    // particles still has a keyword.
    while (words.hasMoreTokens() && particles.contains(keysrc.toLowerCase()))
    {
      first = text.indexOf(keysrc, first) + keysrc.length();
      keysrc = words.nextToken();
    }

    // Searched after the skipped particles, so it is not found inside one of them: for "nella ella"
    // first points to "ella" and not into "nella".
    first = text.indexOf(keysrc, first);
    while (words.hasMoreTokens())
    {
      keysrc = words.nextToken();
    }

    // The end is after the last occurrence of the last token, so trailing punctuation and quotes
    // go into the postfix.
    int last = text.lastIndexOf(keysrc) + keysrc.length();

    structure[PREFX] = text.substring(0, first);
    structure[KEYWD] = text.substring(first, last);
    structure[PSTFX] = text.substring(last);
    structure[RHYME] = rhymePostfix(keysrc);

    return structure;
  } // buildStructure

  /** Clones a compound text structure */
  private String[] cloneStructure (String[] original)
  {
    String[] clone = new String[FIELDS];
    for (int i = 0; i < FIELDS; i++)
    {
      clone[i] = original[i];
    }
    return clone;
  } // cloneStructure

  /**
   * Returns the index of the first item whose text for the given
   * occurrence has the same prefix as the given structure.
   * 
   * @param key The variable occurrence.
   * @param structure The text structure to be compared.
   */
  private int matchStructure (VariableKey key, String[] structure)
  {
    // First natural entry does not have possible restrictions:
    if (key == null)
    {
      return NOINDEX;
    }

    // Current (to be inserted) structure is compared to all textual entries:
    for (int i = 0; i < analysis.size(); i++)
    {
      HashMap entry = (HashMap) analysis.elementAt(i);
      String[] presStructure = (String[]) entry.get(key);
      // The prefix is compared only for this occurrence; the first item with an equal prefix, even
      // an empty one, is used as the reference.
      if (structure[PREFX].equals(presStructure[PREFX]))
      {
	return i;
      }
    } // for entries

    return NOINDEX;
  } // matchStructure

  /**
   * Extracts a possible observer of an existing entry of the sequence that 
   * has the given text structure.
   * 
   * @param structure
   *          Searched text compound structure.
   */
  private VariableKey matchObserver (int idx, String[] structure)
  {
    HashMap entry = (HashMap) analysis.elementAt(idx);
    for (int i = 0; i < occurrences.size(); i++ )
    {
      VariableKey observer = (VariableKey) occurrences.elementAt(i);
      String[] presStructure = (String[]) entry.get(observer);
      if (structure[PREFX].equals(presStructure[PREFX]))
      {
	return observer;
      }
    } // for observers
    
    return (VariableKey) occurrences.elementAt(0);
  } // matchObserver

  /**
   * Extracts the common root of a given keyword and another keyword taken from
   * the keywords set.
   * 
   * @param keywordSrc
   *          To be compared keyword.
   * @param idx
   *          Some possible keyword must be given.
   */
  private String matchRoot (String keywordSrc, int idx)
  {
    String keyword = (String) keywords.elementAt(idx);

    // Swaps so that keyword is the shorter of the two; the root can only be as long as that.
    if (keywordSrc.length() < keyword.length())
    {
      String temp = keyword;
      keyword = keywordSrc;
      keywordSrc = temp;
    }

    int len = keyword.length();

    // Assumes possible conjugation or suffixes:
    if (keywordSrc.startsWith(keyword))
    {
      return keyword;
    }

    // Assumes apocope:
    if ((len > 2) && keywordSrc.startsWith(keyword.substring(0, len - 1)))
    {
      return keyword.substring(0, len - 1);
    }

    // No root:
    return "";
  } // matchRoot

  /**
   * Extracts the final "rhyme" significant part of a text.
   */
  private String rhymePostfix (String text)
  {
    String txt = text.toLowerCase();
    
    // The vowels are the delimiters, so the tokens are consonant groups; for "gatto" the only
    // group is "tt".
    StringTokenizer vocals = new StringTokenizer(txt, VOWELS, false);

    String last = null;
    while (vocals.hasMoreTokens())
    {
      last = vocals.nextToken();
    }

    // No vocals: all the text is considered valid:
    if (last == null)
    {
      return txt;
    }

    // The last consonant group starts at the last found index:
    int found = txt.lastIndexOf(last);
    // If it is possible, the preceding vocal is added:
    if (found > 0)
    {
      // For "gatto" this gives "atto": the vowel before the last consonant group plus everything
      // after it, final vowel included.
      found--;
    }
    // The last rhymist part beginning:
    return txt.substring(found);
  } // rhymePostfix

  /**
   * Checks whether the text of an item may be modified: the user
   * is asked when needed.
   */
  private boolean inflectionPossible (String presence, VariableKey key, int idx )
  {
    if (rhymesVariables)
    {
      return false;
    }

    VariableKey mainVarObserver = (VariableKey) occurrences.elementAt(0);
    String firstOccurrence = (String) ((HashMap) sequence.elementAt(idx)).get(mainVarObserver);
    // The user is asked when the stored text is not empty and either the main occurrence is edited
    // or this occurrence already differs from the main text; otherwise the edit is allowed without
    // asking.
    return presence.length() != 0 && (key == mainVarObserver || !presence.equals(firstOccurrence)) ? 
      WorkingPanes.optionDialog(ASK_INFLECTIONS, INFLECTION_HEAD, 
        INFLECTION_ANSWERS) : true;
  } // inflectionPossible

  /**
   * Checks whether the texts of the variable occurrences rhyme
   * with the given rhyme postfix: the user is asked once.
   *
   * @param idx 
   *          The item currently worked on.
   * @return 
   *          If it is OK returns true.
   */
  private boolean rhymesPossible (String rhymePost, VariableKey variable, int idx)
  {
    // Rhyming needs two or more occurrences; after one "no" the user is never asked again until
    // clearContent.
    if (rhymesPrevented || (occurrences.size() <= 1))
    {
      return false;
    }

    for (int i = 0; i < occurrences.size(); i++)
    {
      VariableKey observer = (VariableKey) occurrences.elementAt(i);
      String[] variableStructure = (String[]) ((HashMap) analysis.elementAt(idx)).get(observer);
      // All the other occurrences must already end with the same rhyme part before the question is
      // asked.
      if ((observer != variable) && !variableStructure[RHYME].equals(rhymePost))
      {
	return false;
      }
    } // for occurrences

    if (!rhymesVariables)
    {
      // The answer is kept: "yes" turns off the per-occurrence inflection logic from here on.
      rhymesVariables = WorkingPanes.optionDialog(ASK_RHYMES, 
        RHYME_HEAD, RHYME_ANSWERS);
      rhymesPrevented = !rhymesVariables;
    }

    return rhymesVariables;
  } // rhymesPossible

  /** Warns that the keyword is already present in the sequence */
  private void keywordWarning ()
  {
    WorkingPanes.messageDialog(KEYW_WARNING, WARNING_HEAD);
  } // keywordWarning
} // class WordManager
