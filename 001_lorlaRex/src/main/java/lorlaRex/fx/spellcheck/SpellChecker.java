package lorlaRex.fx.spellcheck;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import morfologik.speller.Speller;
import morfologik.stemming.Dictionary;

/**
 * Spell-checking and word-level language detection against English and Welsh
 * morfologik dictionaries loaded from the classpath.
 *
 * <p>The two languages can be enabled independently. A word counts as
 * misspelled only if it's misspelled by <i>every</i> <i>enabled</i>
 * language's dictionary, so enabling both means Welsh text isn't flagged as
 * misspelled English (and vice versa). With neither enabled, nothing is
 * ever flagged.</p>
 *
 * <p>Each dictionary is loaded lazily on first use.</p>
 */
public final class SpellChecker {

  private static final String ENGLISH_DICTIONARY_RESOURCE = "org/languagetool/resource/en/hunspell/en_GB.dict";
  private static final String WELSH_DICTIONARY_RESOURCE = "dictionaries/cy/cy_GB.dict";

  /**
   * Volatile so the lazy loaders can use double-checked locking: another thread sees either null
   * or a fully built Speller.
   */
  private static volatile Speller englishInstance;
  private static volatile Speller welshInstance;
  /**
   * By default English is on and Welsh is off.
   */
  private static volatile boolean englishEnabled = true;
  private static volatile boolean welshEnabled = false;

  private SpellChecker() {
  }

  public static boolean isEnglishEnabled() {
    return englishEnabled;
  }

  public static boolean isWelshEnabled() {
    return welshEnabled;
  }

  /**
   * Takes effect on the next isMisspelled call. Highlights already applied stay until they are
   * re-checked, for example with SpellCheckHighlighter.rehighlightAll.
   */
  public static void setEnglishEnabled(boolean enabled) {
    englishEnabled = enabled;
  }

  public static void setWelshEnabled(boolean enabled) {
    welshEnabled = enabled;
  }

  private static Speller englishSpeller() {
    Speller s = englishInstance;
    if (s == null) {
      // Same monitor as the synchronized static methods, so a load triggered inside isMisspelled
      // re-enters it without blocking.
      synchronized (SpellChecker.class) {
        s = englishInstance;
        if (s == null) {
          s = loadSpeller(ENGLISH_DICTIONARY_RESOURCE);
          englishInstance = s;
        }
      }
    }
    return s;
  }

  private static Speller welshSpeller() {
    Speller s = welshInstance;
    if (s == null) {
      synchronized (SpellChecker.class) {
        s = welshInstance;
        if (s == null) {
          s = loadSpeller(WELSH_DICTIONARY_RESOURCE);
          welshInstance = s;
        }
      }
    }
    return s;
  }

  /**
   * Any failure, including a missing resource, becomes an IllegalStateException. The instance
   * field stays null, so the next call tries to load again.
   */
  private static Speller loadSpeller(String resourcePath) {
    try {
      URL url = SpellChecker.class.getClassLoader().getResource(resourcePath);
      if (url == null) {
        throw new IllegalStateException("Spelling dictionary resource not found on classpath: " + resourcePath);
      }
      Dictionary dictionary = Dictionary.read(url);
      return new Speller(dictionary);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to load spelling dictionary: " + resourcePath, e);
    }
  }

  /**
   * A word counts as misspelled only if it's misspelled by <i>every</i>
   * <i>enabled</i> language's dictionary - see the class javadoc. Returns
   * {@code false} (nothing flagged) when neither language is enabled.
   */
  public static synchronized boolean isMisspelled(String word) {
    boolean anyEnabled = false;
    if (englishEnabled) {
      anyEnabled = true;
      // Short-circuits: if English accepts the word, the Welsh dictionary is not consulted or even
      // loaded.
      if (!englishSpeller().isMisspelled(word)) {
        return false;
      }
    }
    if (welshEnabled) {
      anyEnabled = true;
      if (!welshSpeller().isMisspelled(word)) {
        return false;
      }
    }
    // Reached only when every enabled dictionary rejected the word (true), or when none is enabled
    // (false).
    return anyEnabled;
  }

  /**
   * Replacement suggestions from every enabled language's dictionary
   * combined. Returns an empty list when neither language is enabled.
   */
  public static synchronized List<String> findReplacements(String word) {
    // Duplicates across dictionaries are kept, and English suggestions come first.
    List<String> suggestions = new ArrayList<>();
    if (englishEnabled) {
      suggestions.addAll(englishSpeller().findReplacements(word));
    }
    if (welshEnabled) {
      suggestions.addAll(welshSpeller().findReplacements(word));
    }
    return suggestions;
  }

  /**
   * The dominant language of a block of text, based on how many of its
   * words each dictionary alone would accept as correctly spelled.
   *
   * <p>This deliberately does <i>not</i> consult the independently-toggleable
   * spell-check languages: detecting which language a text is written in is
   * a separate question from which spelling corrections are shown, so both
   * dictionaries are always used here.</p>
   *
   * @param text the text to detect on
   * @return WELSH if more words are recognised as Welsh than as English,
   *         otherwise ENGLISH (also for null or blank text)
   */
  public static synchronized FeedbackLanguage detectDominantLanguage(String text) {
    // Returns without loading either dictionary.
    if (text == null || text.isBlank()) {
      return FeedbackLanguage.ENGLISH;
    }

    // Not using isMisspelled(): that depends on which languages are
    // enabled. Go straight to each dictionary.
    int englishRecognised = 0;
    int welshRecognised = 0;

    Matcher m = WORD_PATTERN.matcher(text);
    while (m.find()) {
      String word = m.group();
      // Both dictionaries are always loaded here, even when Welsh spell-checking is disabled.
      if (!englishSpeller().isMisspelled(word)) {
        englishRecognised++;
      }
      if (!welshSpeller().isMisspelled(word)) {
        welshRecognised++;
      }
    }

    // Ties go to English: 3 Welsh vs 3 English gives ENGLISH, and so does text with no letter runs
    // (0 vs 0).
    return welshRecognised > englishRecognised ? FeedbackLanguage.WELSH : FeedbackLanguage.ENGLISH;
  }

  public enum FeedbackLanguage {
    ENGLISH,
    WELSH
  }

  /** Same word pattern as {@code SpellCheckHighlighter}'s. */
  private static final Pattern WORD_PATTERN = Pattern.compile("[\\p{L}'’]+");
}
