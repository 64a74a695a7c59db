package org.jallerex.richDoc.search;

import java.util.HashSet;
import java.util.Locale;

import org.jallerex.richDoc.model.ContentVisitor;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.Space;
import org.jallerex.richDoc.model.Word;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lemmatizer.Lemmatizer;

/**
 * Collects index terms from visited words, including multiword terms built from the window of
 * recent tokens. Compound and non-inline elements reset the window.
 */
public class WindowedContentVisitor implements ContentVisitor {
 /**
  * A lowercased token. It counts as regular if its first character is a letter or digit. The stop
  * word check runs only when a lemmatizer exists for the locale.
  */
 private static class IndexWord {
  private String text;
  private boolean regularWord;
  private Lemmatizer lemmatizer;
  private boolean stopWord;
  
  public IndexWord(String text, Locale locale) {
   this.text = text;
   regularWord = WindowedContentVisitor.isRegularWord(text);
   if (regularWord) {
    lemmatizer = Lemmatizer.getLemmatizer(locale);
    if (lemmatizer != null) {
        stopWord = lemmatizer.isStopWord(text);
    }
   }
  }

  public boolean isRegularWord() {
    return regularWord;
  }

  public boolean isContentWord() {
    return regularWord && !stopWord;
  }
  
  public String toString() {
    return text;
  }
 }
  
 // The window is used for indexing of terms spanning multiple words.
 // It keeps track of the previous <n> tokens visited. 
 
 public static final int MAX_WINDOW_LENGTH = 40;
 private Window<IndexWord> window = new Window<IndexWord> (MAX_WINDOW_LENGTH);
 private HashSet<String> words = new HashSet<String>();
 private boolean registerInflectedForms = true;
 private int phraseIdCounter;
 
 public WindowedContentVisitor(boolean registerInflectedForms) {
  this.registerInflectedForms = registerInflectedForms;
 }

 public WindowedContentVisitor() {
 }
 
 private boolean stemmingEnabled = true;
 
 public void setStemmingEnabled(boolean stemmingEnabled) {
  this.stemmingEnabled = stemmingEnabled;
 }

 private int getPhraseId() {
   // Ids start at 0 and grow by one per call. A multiword span takes one id for its inflected form
   // and all its base forms.
   return phraseIdCounter++;
 }

 public void visitWord(Word word) {
  // The lowercased text drives the stop word and base form lookups, but the original-case text is
  // what gets registered next.
  final String text = word.getText().toLowerCase();
  final IndexWord iword = new IndexWord(text, word.getLocale());
  if (window != null) {
   window.add(iword);
  }
  if (iword.isContentWord()) {
   registerWord(word.getText(), null, getPhraseId(), true);
   if (stemmingEnabled && iword.lemmatizer != null) {
    for (String base : iword.lemmatizer.getBaseForms(iword.text)) {
      final boolean original = base.equals(iword.text);
      if (registerInflectedForms || !original) {
       registerWord(base, iword.lemmatizer.getLocale(), getPhraseId(), original);
      }
    }
   }
  }
  // Multiword terms must end on a content word, and the window must hold at least two tokens.
  if (window != null && window.size() > 1 && window.getLast().isContentWord()) {
   // The window contains more than one element         
   final IndexWord[] windowTokens = window.toArray(new IndexWord[window.size()]);
   // Here i is the span length counted back from the end. With window [a, " ", b], i=2 starts at
   // the space and is skipped; i=3 starts at "a" and gives "a b".
   for (int i = 2; i <= window.size(); i++) {
    if (window.get(window.size() - i).isContentWord()) {
     // Since the first element of this span is not a stop word,
     // we can try registering a multiword term compound with i elements...
     final int id = getPhraseId(); 
     // Tokens are joined with no separator because spaces are tokens of their own.
     final String inflectedForm = StringUtils.join(windowTokens, "", window.size() - i, i).trim();
     // The lemmatizer of the span's first word supplies base forms for the whole phrase. With
     // stemming off, only the inflected form is used.
     final Lemmatizer lemmatizer = stemmingEnabled ? window.get(window.size() - i).lemmatizer : null;
     final String[] bases = lemmatizer != null ? lemmatizer.getBaseForms(inflectedForm) : new String[] { inflectedForm };
     final Locale locale = lemmatizer != null ? lemmatizer.getLocale() : null;
     if (registerInflectedForms) {
      registerWord(inflectedForm, locale, id, true);
     }
     for (String base : bases) {
      final boolean original = base.equals(inflectedForm);
      // A base equal to the inflected form is skipped, so that form is registered only through the
      // registerInflectedForms flag.
      if (!original) {
       registerWord(base, locale, id, original);
      }
     }
    }
   }
  }
 }

 public void visitSpace(Space space) {
  // Spaces enter the window so that joined spans keep their word gaps. A space is never regular,
  // so it never starts or ends a span.
  window.add(new IndexWord(" ", null));
 }

 public void visitOther(IInlineElement element) {
  // Do not index content beyond non-inline elements.
  window.clear();
 }

 public void elementStarted(ICompoundContentElement<?> group) {
  // Do not index content beneath compound elements.
  window.clear();
 }

 public void elementTerminated(ICompoundContentElement<?> group) {
  // Do not index content spanning compound elements. 
  window.clear();
 }

 public boolean shouldProcessElement(ICompoundContentElement comp) {
  return true;
 }
 
 private static boolean isRegularWord(String text) {
   // Only the first character is tested: "a-b" is regular, "-a" is not.
   if (text.length() == 0) return false;
   if (!Character.isLetterOrDigit(text.charAt(0))) return false;
   return true;
 }

 /**Registers the given word with the index. By default,
  * the word is added to the list returned by getWords().
  * Subclasses may override to populate their own index.
  */
 protected void registerWord(String text, Locale locale, int id, boolean original) {
  // This filter also applies to base forms and multiword spans.
  if (isRegularWord(text)) {
   words.add(text);
  }
 }
 
 public HashSet<String> getWords() {
  return words;
 }
}
