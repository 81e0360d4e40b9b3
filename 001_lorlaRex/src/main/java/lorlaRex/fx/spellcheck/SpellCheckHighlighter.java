package lorlaRex.fx.spellcheck;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fxmisc.richtext.StyleClassedTextArea;

/**
 * Highlights misspelled words in a {@link StyleClassedTextArea} using
 * {@link SpellChecker}.
 *
 * <p>The whole area is simply cleared and re-styled on demand, marking each
 * misspelled word with the {@link #SPELL_ERROR_STYLE_CLASS} style class.</p>
 */
public final class SpellCheckHighlighter {

	public static final String SPELL_ERROR_STYLE_CLASS = "spell-error";

	/** Letters plus apostrophes (straight and typographic). */
	private static final Pattern WORD_PATTERN = Pattern.compile("[\\p{L}'’]+");

	/**
	 * Hold off re-checking until this long after the last edit, so the whole
	 * area isn't re-styled on every keystroke.
	 */
	private static final Duration DEBOUNCE = Duration.ofMillis(400);

	/**
	 * Every area this has been wired up to, so a change to the spell-check
	 * languages can re-flag them all at once. Held weakly so areas that are no
	 * longer used aren't kept reachable.
	 */
	private static final List<WeakReference<StyleClassedTextArea>> installedAreas = new ArrayList<>();

	private SpellCheckHighlighter() {
	}

	/**
	 * Wires up live, debounced spell-check highlighting on {@code area}. Safe
	 * to call once at construction time.
	 */
	public static void install(StyleClassedTextArea area) {
		// successionEnds(DEBOUNCE): wait for a pause in typing before
		// re-flagging, instead of re-styling the whole area on every keystroke.
		area.multiPlainChanges()
				.successionEnds(DEBOUNCE)
				.subscribe(ignored -> SpellCheckHighlighter.check(area));
		// The list is static and shared by every area, so adds and the pruning in rehighlightAll
		// go through the same lock.
		synchronized (installedAreas) {
			installedAreas.add(new WeakReference<>(area));
		}
		// The subscription only fires on later edits, so existing text is flagged once here.
		check(area);
	}

	/**
	 * Re-flags spelling errors in every installed area immediately, e.g. after
	 * the spell-check languages change, since that changes what counts as a
	 * spelling error without the text itself changing.
	 */
	public static void rehighlightAll() {
		// Live areas are copied under the lock and checked outside it, so styling never holds the
		// lock.
		List<StyleClassedTextArea> areas = new ArrayList<>();
		synchronized (installedAreas) {
			// Drops references whose area has already been collected.
			installedAreas.removeIf(ref -> ref.get() == null);
			for (WeakReference<StyleClassedTextArea> ref : installedAreas) {
				StyleClassedTextArea area = ref.get();
				if (area != null) {
					areas.add(area);
				}
			}
		}
		areas.forEach(SpellCheckHighlighter::check);
	}

	/**
	 * Forces an immediate re-flag for {@code area}, bypassing the typing
	 * debounce.
	 */
	public static void checkNow(StyleClassedTextArea area) {
		check(area);
	}

	private static void check(StyleClassedTextArea area) {
		String text = area.getText();
		// The whole text is cleared first so words that are now spelled correctly lose their old
		// highlight. For empty text this clears 0..0 and finds nothing.
		area.clearStyle(0, text.length());
		Matcher m = WORD_PATTERN.matcher(text);
		while (m.find()) {
			if (SpellChecker.isMisspelled(m.group())) {
				// Matcher offsets index the same text as area positions, so they can be passed
				// straight through.
				area.setStyleClass(m.start(), m.end(), SPELL_ERROR_STYLE_CLASS);
			}
		}
	}
}
