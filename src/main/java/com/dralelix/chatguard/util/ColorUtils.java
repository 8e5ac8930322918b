/*
 * Turns ampersand colour codes into section-sign codes, or strips both forms; a null input gives
 * an empty string in either method.
 */
package com.dralelix.chatguard.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ColorUtils {

  private static final Pattern STRIP_PATTERN = Pattern.compile("(?i)§[0-9A-FK-OR]");
  private static final Pattern AMP_PATTERN = Pattern.compile("(?i)&[0-9A-FK-OR]");

  private ColorUtils() {
  }

  public static String colorize(String input) {
    if (input == null) return "";
    // Replace &x colour codes with §x.
    Matcher m = AMP_PATTERN.matcher(input);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      // Only the code character after & is kept, with its case, so &a becomes §a.
      m.appendReplacement(sb, "§" + m.group().substring(1));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  public static String stripColor(String input) {
    if (input == null) return "";
    String s = STRIP_PATTERN.matcher(input).replaceAll("");
    // The second pass also removes plain &x codes, including any that stripping §x codes has left
    // joined.
    return AMP_PATTERN.matcher(s).replaceAll("");
  }
}
