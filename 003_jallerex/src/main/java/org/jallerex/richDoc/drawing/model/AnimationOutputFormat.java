/*
 * Lists the animation container formats; each constant's own name serves as its title in every
 * locale.
 */
package org.jallerex.richDoc.drawing.model;

import java.util.Locale;

import org.jallerex.utils.lang.TitleProvider;

public enum AnimationOutputFormat implements TitleProvider
{
  mpg, mp4, avi, mov, gif, swf;

  public String getTitle(Locale locale)
  {
    return toString();
  }
}
