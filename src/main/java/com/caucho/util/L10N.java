package com.caucho.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the messages of a class.
 */
public class L10N {
  private static final Pattern ARGUMENT = Pattern.compile("\\{(\\d+)\\}");

  public L10N(Class cl)
  {
  }

  /**
   * Puts each argument's text in place of {0}, {1}, ...; the rest of the
   * message, apostrophes included, stays as it is.
   */
  public String l(String msg, Object ...args)
  {
    Matcher matcher = ARGUMENT.matcher(msg);
    StringBuilder sb = new StringBuilder();

    while (matcher.find()) {
      int index = Integer.parseInt(matcher.group(1));
      // An index with no argument keeps its placeholder: l("{0} {1}", "a") gives "a {1}". A null
      // argument prints "null".
      String value = index < args.length ? String.valueOf(args[index]) : matcher.group();

      // Quoted so a '$' or '\' in the value is copied rather than read as a group reference.
      matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
    }

    matcher.appendTail(sb);

    return sb.toString();
  }
}
