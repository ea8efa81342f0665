/*
 * Pins down RoomCode's text handling with fixed examples: one test covers cleaning, grouping and
 * checking a code a player typed, the other covers finding a code inside free text and returning
 * it formatted.
 */
package ru.zensanex.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RoomCodeTest {
    @Test
    void typedCodeIsNormalizedFormattedAndChecked() {
        assertEquals("ABCDEFGH", RoomCode.normalize(" ab cd-ef_gh "));
        assertEquals("", RoomCode.normalize(null));
        assertEquals("ABCD", RoomCode.format("abcd"));
        // format uppercases and puts a hyphen after the fourth character only when more follow, so
        // abcd stays ABCD and abcde gives ABCD-E; the hyphens already in ab-cd-efgh do not shift
        // that grouping.
        assertEquals("ABCD-E", RoomCode.format("abcde"));
        assertEquals("ABCD-EFGH", RoomCode.format("ab-cd-efgh"));
        assertTrue(RoomCode.isValid("HJKM2345"));
        assertFalse(RoomCode.isValid("ABCDEFG"));
        assertFalse(RoomCode.isValid("ABCDEFGHJ"));
        assertFalse(RoomCode.isValid("ABCDEFGI"));
        assertFalse(RoomCode.isValid("ABCD0FGH"));
        assertFalse(RoomCode.isValid(null));
    }

    @Test
    void codeIsFoundInFreeTextOnlyWhenWhole() {
        assertEquals("ABCD-EFGH", RoomCode.extract("join me: abcd-efgh!"));
        assertEquals("HJKM-2345", RoomCode.extract("code HJKM2345 now"));
        assertNull(RoomCode.extract("ABCD-EFG"));
        // A code must stand whole: the letter X before it or the digit 2 after it makes extract
        // give null rather than a code cut out of a longer run.
        assertNull(RoomCode.extract("XABCD-EFGH"));
        assertNull(RoomCode.extract("ABCD-EFGH2"));
        assertNull(RoomCode.extract("ABCD-EFG1"));
        assertNull(RoomCode.extract("A"));
        assertNull(RoomCode.extract(null));
    }
}
