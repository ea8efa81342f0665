package ru.zensanex.network;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Room codes: 8 characters from an alphabet without look-alikes, shown as {@code XXXX-XXXX}.
 */
public final class RoomCode {
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    // A code stands alone in free text: no letter or digit right before or after it.
    private static final Pattern IN_TEXT = Pattern.compile(
            "(?<![A-Z0-9])[" + ALPHABET + "]{4}-?[" + ALPHABET + "]{4}(?![A-Z0-9])");

    private RoomCode() {
    }

    public static String normalize(String text) {
        return text == null ? "" : text.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    public static String format(String text) {
        String code = normalize(text);
        return code.length() > 4 ? code.substring(0, 4) + "-" + code.substring(4) : code;
    }

    public static boolean isValid(String code) {
        return code != null && code.length() == 8 && code.chars().allMatch(c -> ALPHABET.indexOf(c) >= 0);
    }

    public static String extract(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = IN_TEXT.matcher(text.toUpperCase(Locale.ROOT));
        return matcher.find() ? format(matcher.group()) : null;
    }
}
