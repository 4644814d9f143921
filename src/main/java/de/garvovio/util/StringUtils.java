/*
 * Static string helpers: membership and character checks, joining arrays and lists, splitting into
 * fixed-width chunks or tokens, padding, trimming and truncating, tag extraction, and decoding
 * bytes with a charset. Most methods answer null input with null, an empty string or a fixed
 * marker instead of throwing, but the exact convention differs per method.
 * getStringArrayFromStringWithCRLF builds on the fixed-width splitter, and both padding methods
 * share one private routine.
 */
package de.garvovio.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class provides useful methods for Strings.
 */
public class StringUtils {

  private StringUtils() {
  }

  /**
   * true, if one of parameter strings[] equal to parameter str
   */
  public static final boolean isContainedInArray(String str, String[] sArr) {
    if (null != sArr) {
      for (String s : sArr) {
        // Matches by equals, and a null element also matches a null str, so {"a", null} contains
        // null.
        if ((null != s && s.equals(str)) || (null == s && null == str)) {
          return true;
        }
      }
    }
    return false;
  } //--- end isContainedInArray

  /**
   * true, if string contains chars from allowed array only
   */
  public static final boolean containsOnly(String string, char[] allowed) {
    if (allowed == null) {
      throw new IllegalArgumentException("allowed is null");
    }
    // A null string counts as containing only allowed chars, yet a null allowed array throws even
    // then.
    if (string == null) {
      return true;
    }
    // Collecting the allowed chars into a set makes each lookup constant time; duplicates in
    // allowed are harmless.
    Set<Character> checkChars = new HashSet<Character>(allowed.length);
    for (int i = 0; i < allowed.length; i++) {
      checkChars.add(allowed[i]);
    }
    for (int i = 0; i < string.length(); i++) {
      if (!checkChars.contains(string.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * converts an object array into a string list = "obj[0].toString(), obj[1].toString(), obj[2].toString()"
   */
  public static final String asString(Object[] array) {
    if (null == array) {
      return "null";
    }
    StringBuffer buffer = new StringBuffer();
    // Every element but the last gets a trailing separator, so none follows the final one; an
    // empty array yields an empty string.
    for (int i = 0; i < array.length - 1; i++) {
      buffer.append(null == array[i] ? "null" : array[i].toString());
      buffer.append(", ");
    }
    if (array.length > 0) {
      buffer.append(null == array[array.length - 1] ? "null" : array[array.length - 1].toString());
    }
    return buffer.toString();
  }

  /**
   * Re-wraps lines to maxLineLength, carrying overflow onto the next line and prefixing a space to
   * any line that starts with '-'; e.g. with max 5, "-abcdef" becomes " -abc", and "def" is
   * prepended to the next input line.
   */
  public static final String[] addSpaceWhenLineStartsWithMinus(String[] lines, int maxCountLines, int maxLineLength) {
    if ((lines == null) || (lines.length == 0)) {
      return lines;
    }

    List<String> toReturn = new ArrayList<String>();
    String line = null, lastCharsFromPreviousLine = null;
    for (int i = 0; i < lines.length; i++) {
      // Overflow from the previous line is prepended before the minus check, so the check applies
      // to the combined text.
      if (lastCharsFromPreviousLine != null) {
        line = lastCharsFromPreviousLine + lines[i];
      } else {
        line = lines[i];
      }
      if (line.startsWith("-")) {
        line = " " + line;
      }
      if (line.length() > maxLineLength) {
        toReturn.add(line.substring(0, maxLineLength));
        lastCharsFromPreviousLine = line.substring(maxLineLength);
      } else {
        toReturn.add(line);
        lastCharsFromPreviousLine = null;
      }
    }
    // maxCountLines is consulted only here: leftover text after the last line is added only while
    // fewer lines than that exist, and it is cut to a single line.
    if ((lastCharsFromPreviousLine != null) && (toReturn.size() < maxCountLines)) {
      if (lastCharsFromPreviousLine.startsWith("-")) {
        lastCharsFromPreviousLine = " " + lastCharsFromPreviousLine;
      }
      if (lastCharsFromPreviousLine.length() > maxLineLength) {
        toReturn.add(lastCharsFromPreviousLine.substring(0, maxLineLength));
      } else {
        toReturn.add(lastCharsFromPreviousLine);
      }
    }

    return toReturn.toArray(new String[0]);
  }

  /**
   * returns a string array based on given string
   */
  public static String[] getStringArrayFromString(String s, int length) {
    if ((s == null) || (length <= 0)) {
      return null;
    }
    if (s.length() == 0) {
      return new String[]{""};
    }

    // Ceiling division: 10 chars with length 4 gives (9/4)+1 = 3 chunks.
    int arrayLength = ((s.length() - 1) / length) + 1;
    String[] sArr = new String[arrayLength];
    int startPos = 0;

    for (int i = 0; i < arrayLength - 1; i++) {
      sArr[i] = s.substring(startPos, startPos + length);
      startPos += length;
    }
    // The last chunk takes the rest, here chars 8..9, so it may be shorter than length.
    sArr[arrayLength - 1] = s.substring(startPos, s.length());
    return sArr;
  }

  /**
   * returns a string array based on given string
   */
  public static String[] getStringArrayFromStringWithCRLF(String s, int length) {
    if ((s == null) || (length <= 0)) {
      return null;
    }
    if (s.length() == 0) {
      return new String[]{""};
    }

    List<String> sList = new ArrayList<String>();
    // Any run of CR and LF chars separates tokens, so blank lines vanish; each remaining line is
    // then chunked to length.
    StringTokenizer st = new StringTokenizer(s, "\r\n");
    while (st.hasMoreTokens()) {
      String[] sArr = getStringArrayFromString(st.nextToken(), length);
      for (String str : sArr) {
        sList.add(str);
      }
    }

    return sList.toArray(new String[sList.size()]);
  }

  /**
   * returns a string array based on given string
   */
  public static String[] getStringArrayFromString(String s, String delimiter) {
    if (s == null) {
      return null;
    } else if (s.length() == 0) {
      return new String[]{""};
    } else if (delimiter == null || delimiter.length() == 0) {
      return new String[]{s};
    }

    List<String> sList = new ArrayList<String>();
    // Each char of delimiter is a separator on its own, and empty tokens are dropped: "a,,b" with
    // "," gives {"a","b"}.
    StringTokenizer st = new StringTokenizer(s, delimiter);
    while (st.hasMoreTokens()) {
      sList.add(st.nextToken());
    }

    return sList.toArray(new String[sList.size()]);
  }

  /**
   * returns a integer array based on given string, use delimiter ","
   */
  public static int[] getIntArrayFromString(String s) {
    if (s == null || s.length() == 0) {
      return null;
    }

    List<String> sList = new ArrayList<String>();
    StringTokenizer st = new StringTokenizer(s, ",");
    while (st.hasMoreTokens()) {
      sList.add(st.nextToken());
    }

    int count = sList.size();
    int[] integers = new int[count];
    for (int i = 0; i < count; i++) {
      try {
        // One unparsable token, e.g. " 2" with a space, makes the whole result null rather than
        // being skipped.
        integers[i] = Integer.parseInt(sList.get(i));
      } catch (Exception e) {
        return null;
      }
    }

    return integers;
  }

  /**
   * returns a single string based on given string array
   */
  public static String getStringFromStringArray(String[] sArr) {
    if (sArr == null || sArr.length == 0) {
      return "";
    }

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < sArr.length; i++) {
      // Null elements are skipped entirely, adding nothing.
      if (sArr[i] != null) {
        sb.append(sArr[i]);
      }
    }

    return sb.toString();
  }

  /**
   * returns a single string based on given string array
   */
  public static String getStringFromStringArray(String[] sArr, String separator) {
    if (sArr == null || sArr.length == 0) {
      return "";
    }

    StringBuffer sb = new StringBuffer();
    // A null element before the last is skipped together with its separator; the last element is
    // appended after the loop with no null check.
    for (int i = 0; i < sArr.length - 1; i++) {
      if (sArr[i] != null) {
        sb.append(sArr[i]);
        if (separator != null) {
          sb.append(separator);
        }
      }
    }

    sb.append(sArr[sArr.length - 1]);

    return sb.toString();
  }

  /**
   * returns a single string based on given array
   */
  public static String getStringFromStringList(List<String> sList, String separator) {
    if (sList == null || sList.size() == 0) {
      return "";
    }

    int size = sList.size();
    StringBuffer sb = new StringBuffer();
    // The separator goes only between elements; a null separator joins them directly.
    for (int i = 0; i < size - 1; i++) {
      sb.append(sList.get(i));
      if (separator != null) {
        sb.append(separator);
      }
    }

    sb.append(sList.get(size - 1));

    return sb.toString();
  }

  /**
   * returns the content between particular open and close html/xml tags
   */
  public static String getContentBetweenTags(String s, String openingTag, String closingTag) {
    if (s == null) {
      return null;
    }
    // The closing tag is searched only after the first opening tag, so "<b>x</b>" with those tags
    // gives "x"; if either tag is missing the result is null.
    int index = s.indexOf(openingTag);
    if (index >= 0) {
      index += openingTag.length();
      int closingTagPos = s.indexOf(closingTag, index);
      if (closingTagPos >= 0) {
        return s.substring(index, closingTagPos);
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Checks string for null, length, and if it is empty *
   */
  public static boolean isEmpty(String string) {
    if (string == null) return true;
    // Whitespace-only strings count as empty, since trim drops them to length zero.
    if (string.trim().length() == 0) return true;
    return false;
  }

  /**
   * fills input from the left to the requested length
   */
  public static String fillUpFromLeft(String s, char c, int targetLength) {
    return fillUp(s, c, targetLength, false);
  }

  /**
   * fills input from the right to the requested length
   */
  public static String fillUpFromRight(String s, char c, int targetLength) {
    return fillUp(s, c, targetLength, true);
  }

  private static String fillUp(String s, char c, int targetLength, boolean fromRight) {
    if (s != null) {
      // fillUpFromLeft("42", '0', 5) adds 3 chars and gives "00042"; when s is already at or past
      // targetLength the count is zero or negative, the loops do nothing, and s comes back
      // unchanged rather than truncated.
      int countCharsToAdd = targetLength - s.length();
      StringBuffer sb = new StringBuffer(targetLength);
      if (fromRight) {
        sb.append(s);
        for (int i = 0; i < countCharsToAdd; i++) {
          sb.append(c);
        }
      } else {
        for (int i = 0; i < countCharsToAdd; i++) {
          sb.append(c);
        }
        sb.append(s);
      }
      return sb.toString();
    }
    return null;
  }

  /**
   * removes all c from the beginning of the string s
   */
  public static String removeLeadingChars(String s, char c) {
    if (s != null) {
      // Removes one char per pass, so every leading c goes, e.g. "0007" with '0' gives "7"; a
      // string made only of c becomes empty.
      while (s.length() > 0 && s.charAt(0) == c) {
        s = s.substring(1);
      }
    }
    return s;
  }

  /**
   * build a string from a byte array, which was serialized with a specific character set.
   */
  public static String toString(byte[] src, int offset, int length, Charset charset) {
    // A fresh decoder reports malformed or unmappable input instead of replacing it, so such bytes
    // surface as a RuntimeException wrapping the CharacterCodingException.
    CharsetDecoder decoder = charset.newDecoder();
    ByteBuffer bb = ByteBuffer.wrap(src, offset, length);
    try {
      return decoder.decode(bb).toString();
    } catch (CharacterCodingException cce) {
      throw new RuntimeException(cce);
    }
  }

  public static String toString(byte[] src, Charset charset) {
    return toString(src, 0, src.length, charset);
  }

  public static String maxLength(String s, int maxLength) {
    // Truncates only when the string is longer; null and shorter strings are returned as they are.
    if (s != null && s.length() > maxLength) {
      return s.substring(0, maxLength);
    }
    return s;
  }

  /**
   * returns string array with a particular length.
   */
  public static String[] getArrayWithFixedLength(String[] input, int length, String defaultString) {
    // The output always has exactly length slots: shorter input is padded with defaultString,
    // longer input is cut.
    String[] output = new String[length];
    if (input == null) {
      for (int i = 0; i < length; i++) {
        output[i] = defaultString;
      }
    } else if (input.length < length) {
      for (int i = 0; i < input.length; i++) {
        output[i] = input[i];
      }
      for (int i = input.length; i < length; i++) {
        output[i] = defaultString;
      }
    } else {
      for (int i = 0; i < length; i++) {
        output[i] = input[i];
      }
    }
    return output;
  }

    /**
     * Returns the string without trailing whitespace.
     * <p/>
     * <b>Note</b>:<xmp>
     * StringUtils.trimRight("  hello \t\n") = "  hello"
     * StringUtils.trimRight("hello \t\n") = "hello"</xmp>
     *
     * @param name String to be trimmed.
     * @return String containing no trailing whitespace.
     */
    public static String trimRight(String name) {
        if (name == null) return null;
        int l = name.length();
        // Scans back from the end while the chars are whitespace; l ends as the length of the kept
        // prefix, which is 0 for all-whitespace input.
        while (l > 0) {
            if (!Character.isWhitespace(name.charAt(l - 1))) {
                break;
            }
            --l;
        }
        return name.substring(0, l);
    }

}
