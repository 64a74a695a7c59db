package org.jallerex.utils.spell;

import java.util.regex.Pattern;

import org.jallerex.utils.lang.NotImplementedException;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.metadata.Incomplete;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * This class represents an inflection rule, parsed from the configuration XML files.
 *
 */
public class InflectionRule
{

  /**
   * The pattern of the rule while applying on a base word. Note that the pattern will be automatically capitalized.
   */
  private String pattern;

  /**
   * The replacement text which can then be further processed by using {@link #remove}.
   */
  private String replacement;

  /**
   * The part of the base word that will be removed in prior to replacements, and will be placed back following the
   * reverse operation.
   */
  private String remove;

  /**
   * Optional comment.
   */
  private String comment;

  /**
   * The compiled version of {@link #pattern}.
   */
  private Pattern compiledPattern;

  /**
   * Indicates whether this is used in prefix or suffix.
   */
  public boolean prefix;

  private String decPattern;

  public InflectionRule(boolean prefix)
  {
    this.prefix = prefix;
  }

  /**
   * Create a new rule object from an element entry in the configuration XML file.
   */
  public InflectionRule(Attributes attributes, boolean prefix)
  {
    // Attributes missing from the element become null. A null remove is treated everywhere as
    // nothing to remove.
    pattern = attributes.getValue("pattern");
    replacement = attributes.getValue("replacement");
    remove = attributes.getValue("remove");
    comment = attributes.getValue("comment");
    decPattern = attributes.getValue("decPattern");
    this.prefix = prefix;
  }

  public String getDecPattern()
  {
    return decPattern;
  }

  public void setDecPattern(String decPattern)
  {
    this.decPattern = decPattern;
  }

  /**
   * Returns the number of characters that must be removed in prior to application of this rule.
   */
  public int getRemoveLength()
  {
    // Gives 0 when there is nothing to remove.
    return remove != null ? remove.length() : 0;
  }

  public void writeXml(XmlWriter writer)
  {
    writer.writeElement("rule", "pattern", pattern, "replacement", replacement, "remove", remove, "comment", comment,
        "decPattern", decPattern);
  }

  public void setComment(String comment)
  {
    this.comment = comment;
  }

  public void setPattern(String pattern)
  {
    this.pattern = pattern;
  }

  public void setReplacement(String replacement)
  {
    this.replacement = replacement;
  }

  public void setRemove(String remove)
  {
    this.remove = remove;
  }

  public String getReplacement()
  {
    return replacement;
  }

  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder();
    // Format: "pattern > -remove, replacement [decPattern] # comment", where the optional parts
    // appear only when set.
    b.append(pattern).append(" > ");
    if (remove != null)
      b.append('-').append(remove).append(", ");
    b.append(replacement);
    if (decPattern != null)
      b.append(" [" + decPattern + "]");
    if (comment != null)
      b.append(" # ").append(comment);
    return b.toString();
  }

  /**
   * Get the pattern applicable to a base word.
   */
  public Pattern getPattern()
  {
    // The pattern is upper-cased and anchored to one end of the word. matches() needs the whole
    // string, so ".*" covers the rest. A suffix pattern "y" compiles to ".*Y", and a prefix
    // pattern "un" compiles to "UN.*".
    String upattern = pattern.toUpperCase();
    // The pattern is compiled once, from the pattern and prefix values in place at the first call,
    // and reused afterwards.
    if (compiledPattern == null)
      compiledPattern = Pattern.compile(prefix ? upattern + ".*" : ".*" + upattern);
    return compiledPattern;
  }

  public String getBaseForm(String text)
  {
    return prefix ? getBaseFormPrefix(text) : getBaseFormSuffix(text);
  }

  private String getBaseFormPrefix(String text)
  {
    // The replacement is found without regard to case. Returns null when the word does not start
    // with it.
    if (!StringUtils.startsWithNoCase(text, replacement))
      return null;
    text = text.substring(replacement.length());
    if (remove != null)
      text = remove.toLowerCase() + text;
    // The candidate is upper-cased to match the upper-cased pattern. The word comes back in its
    // own case, with the remove text in lower case.
    return getPattern().matcher(text.toUpperCase()).matches() ? text : null;
  }

  private String getBaseFormSuffix(String text)
  {
    if (!StringUtils.endsWithNoCase(text, replacement))
      return null;
    // Reverses a suffix rule. With replacement "ies", remove "y" and pattern "y", "flies" becomes
    // "fl", then "fly", and it is accepted because "FLY" matches ".*Y".
    text = text.substring(0, text.length() - replacement.length());
    if (remove != null)
      text += remove.toLowerCase();
    return getPattern().matcher(text.toUpperCase()).matches() ? text : null;
  }

  public String getInflectedForm(String text)
  {
    // Only words that match the pattern are inflected. Any other word gives null.
    if (!getPattern().matcher(text.toUpperCase()).matches())
      return null;
    return prefix ? getInflectedFormPrefix(text) : getInflectedFormSuffix(text);
  }

  private String getInflectedFormSuffix(String text)
  {
    // Cuts remove.length() characters without checking their content; the pattern match above is
    // the only guard. "fly" becomes "fl", then "flies".
    if (remove != null)
      text = text.substring(0, text.length() - remove.length());
    return text + replacement;
  }

  private String getInflectedFormPrefix(String text)
  {
    if (remove != null)
      text = text.substring(remove.length());
    return replacement + text;
  }

  @Incomplete
  public MorphologyOperation createOperation()
  {
    if (prefix)
      throw new NotImplementedException();
    // Only suffix rules are supported. Missing strings count as empty.
    String remove = this.remove != null ? this.remove : "", replacement = this.replacement != null ? this.replacement
        : "";
    int c;
    // A head shared by remove and replacement cancels out. Remove "e" with replacement "es" shares
    // "e", leaving an add of "s". Remove "y" with replacement "ies" shares nothing, so it stays a
    // replace.
    c = StringUtils.getCommonPrefix(replacement, remove);
    remove = remove.substring(c);
    replacement = replacement.substring(c);
    if (remove.length() > 0 && replacement.length() > 0)
      return new MorphologyOperation(MorphologyOperation.Operation.replace, MorphologyOperation.Position.suffix,
          replacement, remove);
    else if (remove.length() > 0)
      return new MorphologyOperation(MorphologyOperation.Operation.remove, MorphologyOperation.Position.suffix,
          remove);
    else if (replacement.length() > 0)
      return new MorphologyOperation(MorphologyOperation.Operation.add, MorphologyOperation.Position.suffix,
          replacement);
    else
      return new MorphologyOperation();
  }

}
