/*
 * Panel for choosing the document class and language of a new book, filled in from OptionsCache
 * values stored under this class, with book and "en" as defaults. saveOptions writes the current
 * choices back and notifies disposal; getClazz and getLanguage read the selections.
 */
package org.jallerex.richDoc.app;

import java.awt.Component;
import java.util.Locale;

import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.TopPanel;
import org.jallerex.utils.swing.cellEditors.EnumCombo;
import org.jallerex.utils.swing.lang.SelectLanguagePanel;

public class NewBookAccessory extends TopPanel
{
  private EnumCombo comboClass;
  private SelectLanguagePanel langPanel;

  public NewBookAccessory()
  {
    // Starts with no components because the combo and language panel are created and assigned to
    // fields inside the setComponents call.
    super(new Component[0]);
    setComponents(
        new LeftPanel(new MyLabel("Document Class:")), //$NON-NLS-1$
        new LeftPanel(comboClass=new EnumCombo(DocumentClass.class))
        , new JSeparator()
        , new LeftPanel(new MyLabel("Document Language:")), //$NON-NLS-1$
        langPanel = new SelectLanguagePanel(null));
    // The stored text is turned back into an enum value with DocumentClass.fromString.
    comboClass.setSelectedItem(DocumentClass.fromString(OptionsCache.get(getClass(), "class", DocumentClass.book.toString()))); //$NON-NLS-1$
    langPanel.setSelectedLocale(StringUtils.getLocale(OptionsCache.get(getClass(), "language", "en"))); //$NON-NLS-1$ //$NON-NLS-2$
    setBorder(new EmptyBorder(0,5,0,0));
  }
  public void saveOptions()
  {
    // Assumes a class and a locale are selected; toString of each is what the constructor reads
    // back next time.
    OptionsCache.put(getClass(), "class", comboClass.getSelectedItem().toString()); //$NON-NLS-1$
    OptionsCache.put(getClass(), "language", langPanel.getSelectedLocale().toString()); //$NON-NLS-1$
    MySwingUtils.notifyDispose(this);
  }
  public DocumentClass getClazz()
  {
    return (DocumentClass) comboClass.getSelectedItem();
  }
  public Locale getLanguage()
  {
    return langPanel.getSelectedLocale();
  }
}
