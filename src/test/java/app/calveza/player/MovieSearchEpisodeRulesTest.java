/*
 * Pure checks of the episode rules. EpisodeOrder.sort reorders parallel name and URL lists in
 * place. EpisodeLabels turns raw names with a server part into display labels, decides when to
 * show the season, and reads a trailing language tag from a movie title.
 */
package app.calveza.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** EpisodeOrder's sort keys and EpisodeLabels' display text for "name · server" labels. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MovieSearchEpisodeRulesTest {
    @Test
    public void orderIsLanguageServerSeasonEpisodeAndDuplicateLinksGo() {
        ArrayList<String> names = new ArrayList<>(Arrays.asList("Tập 2 · Vietsub #1", "Tập 1 · Vietsub #1",
                "Tập 1 · Thuyết Minh #1", "Tập 10 · Vietsub #1", "Tập 1 · Lồng Tiếng", "Tập 3 · Vietsub #1",
                "Phần 2 · Tập 1 · Vietsub #1", "Tập đặc biệt · Vietsub #1", "Tập 1 · Server X", "Tập 1 · Vietsub #0"));
        ArrayList<String> urls = new ArrayList<>(Arrays.asList("u1", "u2", "u3", "u4", "u5", "u2", "u6", "u7", "u8", "u9"));
        // Expected order: Thuyết Minh (u3), Lồng Tiếng (u5), Vietsub #0 (u9), then Vietsub #1 as
        // Tập 1, 2, 10 (numeric, not text, order) and Tập đặc biệt. Phần 2 Tập 1 follows, with
        // Server X (u8) last. Tập 3 repeats u2 and is dropped, leaving nine entries.
        EpisodeOrder.sort(names, urls);
        assertEquals(Arrays.asList("u3", "u5", "u9", "u2", "u1", "u4", "u7", "u6", "u8"), urls);
        assertEquals("Phần 2 · Tập 1 · Vietsub #1", names.get(7));

        ArrayList<String> one = new ArrayList<>(Arrays.asList("Tập 2 · A")), mismatched = new ArrayList<>(Arrays.asList("a", "b"));
        ArrayList<String> oneUrl = new ArrayList<>(Arrays.asList("x")), twoUrls = new ArrayList<>(Arrays.asList("x", "x", "y"));
        // A single entry has nothing to reorder and must not throw.
        EpisodeOrder.sort(one, oneUrl);
        // With two names and three URLs the lists are left alone, duplicate "x" included.
        EpisodeOrder.sort(mismatched, twoUrls);
        assertEquals(Arrays.asList("x", "x", "y"), twoUrls);
    }

    @Test
    public void labelsDropTheTapPrefixAndLeadingZerosAndNameTheLanguage() {
        // Leading zeros go ("007" to 7), and the "#1" server number is not shown.
        assertEquals("Tập 7 (Vietsub)", EpisodeLabels.episode("Tập 007", "Vietsub #1", false));
        // "000" becomes 0, not an empty number, and an unknown server adds no language part.
        assertEquals("Tập 0", EpisodeLabels.episode("000", "Server X", false));
        // A blank name shows "?" in place of a number.
        assertEquals("Tập ?", EpisodeLabels.episode(" ", "", false));
        // The language part is re-cased, so "LỒNG TIẾNG" shows as "Lồng tiếng".
        assertEquals("Tập Full (Lồng tiếng)", EpisodeLabels.episode("Full", "LỒNG TIẾNG", false));
        // The third argument keeps the season. "Phần 2 - Tập 03" becomes "Phần 2 · Tập 3", and the
        // next line drops the season when it is false.
        assertEquals("Phần 2 · Tập 3 (Thuyết minh)", EpisodeLabels.episode("Phần 2 - Tập 03", "Thuyết Minh #1", true));
        assertEquals("Tập 3 (Thuyết minh)", EpisodeLabels.episode("Phần 2 - Tập 03", "Thuyết Minh #1", false));
    }

    @Test
    public void seasonsShowOnlyWhenTheListHasMoreThanTheFirst() {
        ArrayList<String> first = new ArrayList<>(Arrays.asList("Phần 1 · Tập 1 · Vietsub", "Phần 1 · Tập 2 · Vietsub"));
        // Every entry is in season 1, so labels skip the season, as label(first, 1) shows.
        assertFalse(EpisodeLabels.keepSeason(first));
        assertEquals("Tập 2 (Vietsub)", EpisodeLabels.label(first, 1));
        ArrayList<String> two = new ArrayList<>(Arrays.asList("Phần 1 · Tập 1 · Vietsub", "Phần 2 · Tập 1 · Vietsub"));
        assertTrue(EpisodeLabels.keepSeason(two));
        assertArrayEquals(new CharSequence[] {"Phần 1 · Tập 1 (Vietsub)", "Phần 2 · Tập 1 (Vietsub)"}, EpisodeLabels.list(two));
        // A single entry from season 3 is enough, and a colon also works as the separator.
        assertTrue(EpisodeLabels.keepSeason(Arrays.asList("Phần 3: Tập 1 · A")));
    }

    @Test
    public void aTrailingLanguageTagNamesTheMovieVersion() {
        // Surrounding spaces and a trailing bracketed language tag are removed.
        assertEquals("Bão Lửa", EpisodeLabels.movie(" Bão Lửa [Vietsub] "));
        // A bracketed year is not a language tag and stays.
        assertEquals("Bão (2020)", EpisodeLabels.movie("Bão (2020)"));
        assertEquals("Thuyết minh", EpisodeLabels.preferred("Bão (Thuyết Minh)"));
        // The tag must come last; with text after it no preferred language is found.
        assertEquals("", EpisodeLabels.preferred("Bão [Vietsub] 2"));
        // A server is accepted when its language matches the title's tag, whatever the case. A
        // title without a tag accepts any server.
        assertTrue(EpisodeLabels.accepts("Bão [Thuyết minh]", "Thuyết Minh #1"));
        assertFalse(EpisodeLabels.accepts("Bão [Thuyết minh]", "Vietsub #1"));
        assertTrue(EpisodeLabels.accepts("Bão", "Vietsub #1"));
    }
}
