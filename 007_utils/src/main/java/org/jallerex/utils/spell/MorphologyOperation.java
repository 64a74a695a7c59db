/*
 * Describes how one word form turns into another as an edit at the end (suffix), at the start
 * (prefix) or of the whole word (all), and replays that edit on other words. The static create and
 * createSuffix methods compare two forms and choose an operation, and the instance patch method
 * applies it to a new base. The two static patch helpers chain the two steps: they learn edits
 * from an example base and its forms, then apply each edit to another base to build that base's
 * forms.
 */
package org.jallerex.utils.spell;

import java.util.ArrayList;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;

public class MorphologyOperation
{

  public enum Operation
  {
    add, remove, replace, none
  }

  public enum Position
  {
    prefix, suffix, all
  }

  /**
   * For a remove operation the removed text is kept in this field, not in remove; remove is set
   * only by replace operations, where it holds the tail being swapped out.
   */
  private String replacement;
  private Operation operation;
  private Position position;
  private String remove;

  public MorphologyOperation()
  {
    this(Operation.none, Position.all, null);
  }

  public MorphologyOperation(Operation operation, Position position, String replacement)
  {
    this(operation, position, replacement, null);
  }

  public MorphologyOperation(Operation operation, Position position, String replacement, String remove)
  {
    this.operation = operation;
    this.position = position;
    this.replacement = replacement;
    this.remove = remove;

    // Both strings are lowercased, so equals and hashCode ignore case for them, and patch compares
    // tails in lowercase.
    if (replacement != null)
      this.replacement = replacement.toLowerCase();
    if (remove != null)
      this.remove = remove.toLowerCase();
  }

  public static MorphologyOperation[] create(String from, String[] to)
  {
    ArrayList<MorphologyOperation> list = new ArrayList<MorphologyOperation>(to.length);
    for (String t : to)
      list.add(create(from, t));
    return list.toArray(new MorphologyOperation[list.size()]);
  }

  /**
   * Checks run in a fixed order: identical forms, then a pure suffix removal or addition, then a
   * shared start of at least two characters, then prefix removal or addition, and finally a
   * whole-word replace. For "sing" to "sang" the shared start is one character, so neither affix
   * rule fits and the result is replace @ all with "sang".
   */
  public static MorphologyOperation create(String from, String to)
  {
    if (from.equals(to))
      return new MorphologyOperation(Operation.none, Position.all, null);
    if (from.startsWith(to))
      return new MorphologyOperation(Operation.remove, Position.suffix, StringUtils.removeHead(from, to));
    if (to.startsWith(from))
      return new MorphologyOperation(Operation.add, Position.suffix, StringUtils.removeHead(to, from));
    int common;
    // The two-character minimum stops a single shared first letter from producing a suffix replace
    // that hardly fits other words.
    if ((common = StringUtils.getCommonPrefix(from, to)) >= 2)
      return new MorphologyOperation(Operation.replace, Position.suffix, to.substring(common),
          from.substring(common));
    if (from.endsWith(to))
      return new MorphologyOperation(Operation.remove, Position.prefix, StringUtils.removeTail(from, to));
    if (to.endsWith(from))
      return new MorphologyOperation(Operation.add, Position.prefix, StringUtils.removeTail(to, from));
    return new MorphologyOperation(Operation.replace, Position.all, to);
  }

  public static MorphologyOperation[] createSuffix(String from, String[] to)
  {
    ArrayList<MorphologyOperation> list = new ArrayList<MorphologyOperation>(to.length);
    for (String t : to)
      list.add(createSuffix(from, t));
    return list.toArray(new MorphologyOperation[list.size()]);
  }

  /**
   * Same as create, but with no prefix cases and a one-character minimum, so "sing" to "sang"
   * gives replace @ suffix, removing "ing" and adding "ang".
   */
  public static MorphologyOperation createSuffix(String from, String to)
  {
    if (from.equals(to))
      return new MorphologyOperation(Operation.none, Position.all, null);
    if (from.startsWith(to))
      return new MorphologyOperation(Operation.remove, Position.suffix, StringUtils.removeHead(from, to));
    if (to.startsWith(from))
      return new MorphologyOperation(Operation.add, Position.suffix, StringUtils.removeHead(to, from));
    int common;
    if ((common = StringUtils.getCommonPrefix(from, to)) >= 1)
      return new MorphologyOperation(Operation.replace, Position.suffix, to.substring(common),
          from.substring(common));
    return new MorphologyOperation(Operation.replace, Position.all, to);
  }

  @Override
  public String toString()
  {
    if (operation == Operation.none)
      return "none";
    return operation + " @ " + position + ": " + (remove != null ? remove + "/" : "") + replacement;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof MorphologyOperation))
      return false;
    MorphologyOperation peer = (MorphologyOperation)obj;
    return operation == peer.operation && position == peer.position
        && DefaultComparator.equal(replacement, peer.replacement) && DefaultComparator.equal(remove, peer.remove);
  }

  @Override
  public int hashCode()
  {
    int c = operation.ordinal();
    c = c * 31 + position.ordinal();
    c = c * 31 + MathUtils.hashCode(remove);
    c = c * 31 + MathUtils.hashCode(replacement);
    return c;
  }

  /**
   * Operations made by create can be prefix operations, and patch throws for those, so this helper
   * can throw where patchSuffix cannot.
   */
  public static String[] patch(String fromBase, String[] fromForms, String toBase)
  {
    String[] array = new String[fromForms.length];
    for (int i = 0; i < array.length; i++)
    {
      MorphologyOperation op = create(fromBase, fromForms[i]);
      array[i] = op.patch(toBase);
    }
    return array;
  }

  /**
   * Returns null when the target lacks the tail that the operation expects to remove.
   */
  public String patch(String to)
  {
    if (operation == Operation.none)
      return to;

    if (position == Position.suffix)
    {
      switch (operation)
      {
          case add: {
            return to + replacement;
          }
          case replace: {
            // With the "sing" to "sang" suffix replace, "ring" ends with "ing", so the result is
            // "r" followed by "ang", giving "rang".
            if (!to.endsWith(remove))
              return null;
            return StringUtils.removeTail(to, remove) + replacement;
          }
          case remove: {
            if (!to.endsWith(replacement))
              return null;
            return StringUtils.removeTail(to, replacement);
          }
      }
    }
    else if (position == Position.all)
    {
      switch (operation)
      {
          case replace: {
            return replacement;
          }
      }
    }
    // Reached for any prefix operation and for any mix other than the cases above, such as add @
    // all.
    throw new IllegalArgumentException("patch: " + this);
  }

  public static String[] patchSuffix(String fromBase, String[] fromForms, String toBase)
  {
    String[] array = new String[fromForms.length];
    for (int i = 0; i < array.length; i++)
    {
      MorphologyOperation op = createSuffix(fromBase, fromForms[i]);
      // A whole-word replace would just copy the example form onto an unrelated base, so it is
      // skipped and that slot stays null.
      if (op.operation != Operation.replace || op.position != Position.all)
        array[i] = op.patch(toBase);
    }
    return array;
  }

}
