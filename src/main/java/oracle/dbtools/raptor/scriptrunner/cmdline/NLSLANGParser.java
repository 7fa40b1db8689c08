/*
 * Checks the NLS_LANG environment variable: it is set when present and non-empty, and valid when
 * it also matches the language_territory.charset form.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import java.util.regex.Pattern;

/**
 * The environment variable NLS_LANG: language_territory.charset.
 */
public class NLSLANGParser
{
  /**
   * matches() needs the whole value to fit, so "AMERICAN_AMERICA.AL32UTF8" is valid and
   * "AMERICAN_AMERICA" without a charset is not.
   */
  private static final Pattern NLS_LANG = Pattern.compile("[A-Za-z ]+_[A-Za-z ]+\\.[A-Za-z0-9]+");

  private NLSLANGParser()
  {
  }

  public static boolean isNLSLangSet()
  {
    String value = System.getenv("NLS_LANG");
    return value != null && !value.isEmpty();
  }

  public static boolean isNLSLangValid()
  {
    return isNLSLangSet() && NLS_LANG.matcher(System.getenv("NLS_LANG")).matches();
  }
}
