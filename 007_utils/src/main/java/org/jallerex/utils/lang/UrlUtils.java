/*
 * Helpers for URL strings: anchors and hosts, resolving relative references against a base,
 * percent-escaping and unescaping, and small parsers. "Absolute" means an http/https prefix or a
 * drive-letter path, and the host and resolve methods branch on that test. Escaping writes
 * non-ASCII characters as UTF-8 bytes, which urlUnescape reassembles.
 */
package org.jallerex.utils.lang;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.jallerex.utils.io.ByteBuilder;

public class UrlUtils
{
  private static final String ALLOWED = "-.";

  public static String getAnchor(String uri)
  {
    // Uses the last '#': "a#b#c" yields "c", a trailing '#' yields an empty string, and no '#'
    // yields null.
    int hashPos = uri.lastIndexOf('#');
    return hashPos == -1 ? null : uri.substring(hashPos + 1);
  }

  public static String removeAnchor(String uri)
  {
    int hashPos = uri.lastIndexOf('#');
    return hashPos == -1 ? uri : uri.substring(0, hashPos);
  }

  public static String getHost(String uri)
  {
    if (!isAbsoluteUrl(uri))
      return "";
    uri = StringUtils.getAfter(uri, "//");
    int pos = uri.indexOf('/');
    if (pos != -1)
      uri = uri.substring(0, pos);
    return uri;
  }

  public static boolean isAbsoluteUrl(String uri)
  {
    return uri.startsWith("http://") || uri.startsWith("https://") || isWindowsAbsolutePath(uri);
  }

  private static boolean isWindowsAbsolutePath(String uri)
  {
    return uri.length() > 4 && Character.isLetter(uri.charAt(0)) && uri.charAt(1) == ':' &&
           "\\/".indexOf(uri.charAt(2)) != -1;
  }

  public static String replacehost(String uri, String newHost)
  {
    if (!isAbsoluteUrl(uri))
      return "";
    uri = StringUtils.getAfter(uri, "//");
    int pos = uri.indexOf('/');
    if (pos != -1)
    {
      String suffix = uri.substring(pos);
      uri = "http://" + newHost + suffix;
    }
    else
      uri = "http://" + newHost;
    return uri;
  }

  public static String fixDots(String uri)
  {
    uri = uri.replaceAll("\\s+", "");
    uri = uri.replaceAll("/\\./", "/");
    int pos1 = -2;
    // Each pass removes one "../" together with the segment before it, so "a/b/../c" becomes "a/c"
    // and "ab/../c" becomes "c". A "../" at index 0 or 1 ends the loop, so leading ones remain.
    while ((pos1 = uri.indexOf("../")) != -1 && pos1 >= 2)
    {
      int pos0 = uri.lastIndexOf('/', pos1 - 2);
      uri = pos0 == -1 ? uri.substring(pos1 + 3) : uri.substring(0, pos0) + uri.substring(pos1 + 2);
    }
    return uri;
  }

  public static String absolutizeUrl(String base, String uri)
  {
    if (isAbsoluteUrl(uri))
      return fixDots(uri);
    else if (uri.startsWith("/"))
    {
      int pos = 0;
      if (isAbsoluteUrl(base))
        pos += base.indexOf("//") + "//".length();
      pos = base.indexOf('/', pos);
      if (pos != -1)
        base = base.substring(0, pos);
      return base + uri;
    }
    else
    {
      int pos = base.indexOf('?');
      if (pos != -1)
        base = base.substring(0, pos);

      if (!uri.startsWith("?"))
      {
        pos = base.lastIndexOf('/');
        if (pos != -1 && isAbsoluteUrl(base) && pos < base.indexOf("//") + "//".length())
          base = base + "/";
        else if (pos != -1)
          base = base.substring(0, pos) + "/";
      }

      return fixDots(base + uri);
    }
  }

  public static String urlEscape(String uri)
  {
    return urlEscape(uri, true);
  }
  
  public static String urlEscape(String uri, boolean includeSlash)
  {
    if (uri == null)
      return null;
    
    StringBuffer buf = new StringBuffer(uri.length() * 2);
    for (int i = 0; i < uri.length(); i++)
    {
      char ch = uri.charAt(i);
      // Letters and digits below 128, plus '-' and '.', pass through unchanged; '/' passes only
      // when includeSlash is false.
      if (!needsEncoding(ch) || ch == '/' && !includeSlash)
        buf.append(ch);
      else
        buf.append(toHex(ch));
    }
    
    return buf.toString();
  }

  private static String toHex(char ch)
  {
    if (ch < 128)
      return "%" + HexEncoder.toHex(ch, 2);

    byte bytes[] = ArrayUtils.getBytes(StringUtils.UTF8.encode(String.valueOf(ch)));
    StringBuilder buf = new StringBuilder();
    for (byte b : bytes)
      buf.append('%').append(HexEncoder.toHex(b));

    return buf.toString();
  }

  public static String letterEscape(String s)
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append('x');
    for (int i = 0; i < s.length(); i++)
    {
      char ch = s.charAt(i);
      // 'z' is always escaped, so each 'z' in the output starts a four-digit hex escape.
      if (Character.isLetterOrDigit(ch) && ch < 128 && ch != 'z')
        buffer.append(ch);
      else
        buffer.append("z" + HexEncoder.toHex(ch, 4));
    }

    return buffer.toString();
  }

  private static boolean needsEncoding(char ch)
  {
    return !Character.isLetterOrDigit(ch) && ALLOWED.indexOf(ch) == -1 || ch >= 128;
  }

  public static String urlUnescapeAscii(String url)
  {
    StringBuilder buffer = new StringBuilder(url.length());
    for (int i = 0; i < url.length(); i++)
    {
      char ch = url.charAt(i);
      // Decodes %xx only when two hex digits follow. Each byte becomes one char on its own, so
      // multi-byte UTF-8 sequences are not combined.
      if (ch == '%' && i < url.length() - 2 &&
          HexEncoder.isHexDigit(url.charAt(i + 1)) &&
          HexEncoder.isHexDigit(url.charAt(i + 2)))
      {
        buffer.append((char) HexEncoder.fromHex(url.substring(i + 1, i + 3)));
        i += 2;
      }
      else
        buffer.append(ch);
    }

    return buffer.toString();
  }

  public static String urlUnescape(String url)
  {
    if (url == null)
      return null;
    
    ByteBuilder bytes = new ByteBuilder();
    for (int i = 0; i < url.length(); i++)
    {
      char ch = url.charAt(i);
      if (ch == '%' && i < url.length() - 2 &&
          HexEncoder.isHexDigit(url.charAt(i + 1)) &&
          HexEncoder.isHexDigit(url.charAt(i + 2)))
      {
        bytes.appendByte((int) HexEncoder.fromHex(url.substring(i + 1, i + 3)));
        i += 2;
      }
      else if (ch < 128)
      {
        bytes.appendByte(ch);
      }
      else
      {
        // Non-ASCII characters are re-encoded to UTF-8 bytes, so the final decode treats them like
        // escaped ones; "%C3%A9" thus becomes a single character.
        bytes.append(StringUtils.UTF8.encode(String.valueOf(ch)));
      }
    }

    return StringUtils.UTF8.decode(bytes.asByteBuffer()).toString();
  }

  public static boolean isValidEmail(String email)
  {
    // Matches the whole string: word characters in dot-separated parts on each side of a single
    // '@'. Any '-' or '+' fails.
    return Pattern.matches("\\w+(\\.\\w+)*@\\w+(\\.\\w+)*", email);
  }

  public static InetSocketAddress parseSocketAddress(String s)
  {
    // Splits at the first colon. With no colon the port is 0, and a non-numeric port throws
    // NumberFormatException.
    int pos = s.indexOf(':');
    if (pos == -1)
      return new InetSocketAddress(s, 0);
    else
      return new InetSocketAddress(s.substring(0, pos), Integer.parseInt(s.substring(pos + 1)));
  }

  public static URL construct(String url)
  {
    try
    {
      return new URL(url);
    }
    catch (MalformedURLException e)
    {
      throw Exceptions.wrap(e);
    }
  }

  public static String constructParametricUrl(String type, Map parameters, String ... additional)
  {
    // Only the first element of each parameter array is used, and parameter values are not escaped
    // here, unlike the additional ones.
    Map<String, String[]> map = new LinkedHashMap<String, String[]>(parameters);
    for (int i = 0; i < additional.length; i+=2)
      map.put(additional[i], new String[] { urlEscape(additional[i+1]) } );
    
    StringBuilder suffix = new StringBuilder();
    for (String key : map.keySet()) {
      if (suffix.length() > 0)
        suffix.append("&");
      suffix.append(key + "=" + map.get(key)[0]);
    }
    
    // With nothing appended, the type is returned alone; type "list" with the pair "q","ab" gives
    // "list?q=ab".
    return suffix.length() > 0 ? type + "?" + suffix : type;
  }
}
