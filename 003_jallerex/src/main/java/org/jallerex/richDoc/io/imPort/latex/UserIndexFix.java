/*
 * Cleans up the index entries attached to the style elements of a Document in three passes, which
 * fixIndex runs in a fixed order. The passes split entries whose component phrases are unrelated,
 * replace equal entries with one shared instance, and extend paragraph fragments to cover the
 * whole indexed phrase. Through processIndexes, each pass walks the root section's closure plus
 * each element's style ancestors, visiting ancestors first and each element once. The knownEntries
 * map filled by consolidation is the source of the returned UserIndex, so that pass must run
 * before the entries are collected.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.IndexEntry;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.ParagraphFragment;
import org.jallerex.richDoc.model.Space;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.UserIndex;
import org.jallerex.utils.algorithms.LongestCommonSubsequence;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lemmatizer.Lemmatizer;

public class UserIndexFix
{
    /**
     * Map key that makes IndexEntry compare by its equals(other, true) and hashCode(true) variants
     * instead of its plain equality.
     */
    private static class IndexEntryWrap
    {
        private IndexEntry entry;
        public IndexEntryWrap(IndexEntry entry)
        {
            this.entry = entry;
        }
        
        public boolean equals(Object other)
        {
            return (other instanceof IndexEntryWrap) && ((IndexEntryWrap) other).entry.equals(entry,true);
        }
        
        public int hashCode()
        {
            return entry.hashCode(true);
        }
        
    }
    
    private Lemmatizer lemmatizer = Lemmatizer.getLemmatizer(Locale.ENGLISH);
    private Document document;

    private UserIndex entriesList = new UserIndex();
    /**
     * One representative entry per equal key: the first one met during consolidation.
     */
    private HashMap<IndexEntryWrap, IndexEntry> knownEntries = new HashMap<IndexEntryWrap, IndexEntry>();
    
    public UserIndexFix(Document document)
    {
        this.document = document;
    }

    public UserIndex fixIndex()
    {
        // Splitting runs first so that consolidation sees and deduplicates the split entries.
        splitUnrelatedItems();
        consolidateDuplicateItems();
        prolongParagraphFragments();
        
        entriesList.addAll(CollectionUtils.transform(knownEntries.keySet(), new CollectionUtils.Transformer<IndexEntryWrap, IndexEntry>(){
            public IndexEntry transform(IndexEntryWrap value)
            {
                return value.entry;
            }
            
        })); 
        return entriesList;
    }
    
    private void prolongParagraphFragments()
    {
        processIndexes(new IndexProcessor(){

            // For a ParagraphFragment, this appends the following siblings in the enclosing
            // Paragraph to the fragment's text one at a time, continuing while the lowercased
            // phrase still begins some entry component. For example, take fragment "data" followed
            // by " ", "structures" and " ", with entry "data structures": "data structures" still
            // matches and the next space does not, so " " and "structures" move under the
            // fragment.
            public void processIndex(IStyleElement element)
            {
                IndexEntry[] entries = element.getIndexEntries();
                if(element instanceof ParagraphFragment)
                {
                    IContentElement[] content = StyleElement.getContent(element);
                    Paragraph parent = StyleElement.getStyleAncestorOfType(element, Paragraph.class);
                    StringBuilder phrase = new StringBuilder(StringUtils.join(content, ""));
                    int index = parent.indexOf((IInlineElement) content[content.length-1]);
                    int endIndex = index + 1;
                    // The loop stops either at the first non-matching child, which is left out, or
                    // at the end of the paragraph.
                    for(; endIndex < parent.getChildCount(); endIndex++)
                    {
                        phrase.append(parent.getChild(endIndex));
                        if(!matches(entries, phrase.toString().toLowerCase()))
                        {
                            System.out.println("'"+phrase+"' not matched with "+ Arrays.toString(entries));
                            break;
                        }
                    }
                    // Backs off trailing Space children so the fragment does not end in
                    // whitespace.
                    for(; parent.getChild(endIndex-1) instanceof Space; endIndex--);
                    for(int i = index+1; i < endIndex; i++)
                    {
                        parent.getChild(i).setStyleParent(element, false);
                    }

                    return;
                }
            }

            private boolean matches(IndexEntry[] entries, String phrase)
            {
                if(phrase.startsWith("dead"))
                {
                    System.out.println();
                }
                // Without an installed lemmatizer the phrase is its own base form.
                String[] bases = lemmatizer != null ? lemmatizer.getBaseForms(phrase) : new String[] {phrase};
                // Every base form of the whole phrase is tried against every component list of
                // every entry.
                for(String base : bases)
                {
                    for(IndexEntry e : entries)
                    {
                        for(String[] c : e.getComponents())
                        {
                            if(matches(c, base))
                            {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

            // A phrase matches when it is a prefix of the components joined by spaces or, with two
            // or more components, a prefix of the variant with the first component placed last.
            private boolean matches(String[] components, String phrase)
            {
                if(StringUtils.join(components, " ").toLowerCase().startsWith(phrase))
                {
                    return true;
                }
                if(components.length >= 2)
                {
                    if((StringUtils.join(components, " ", 1) + " " + components[0]).toLowerCase().startsWith(phrase))
                    {
                        return true;
                    }
                }
                return false;
            }

        });
    }

    private void consolidateDuplicateItems()
    {
        processIndexes(new IndexProcessor(){

            // Replaces each entry in the array from getIndexEntries with the first equal entry
            // already seen, or records it as the representative when there is none.
            public void processIndex(IStyleElement element)
            {
                IndexEntry[] entries = element.getIndexEntries();
                for(int i = 0; i < entries.length; i++)
                {
                    IndexEntryWrap wrap = new IndexEntryWrap(entries[i]);
                    IndexEntry existingEntry = knownEntries.get(wrap);
                    if(existingEntry != null)
                    {
                        entries[i] = existingEntry;
                    }
                    else
                    {
                        knownEntries.put(wrap, entries[i]);
                    }
                }
            }

        
        });
    }


    private void splitUnrelatedItems()
    {
        processIndexes(new IndexProcessor(){
            // Gathers the component phrases of all entries on the element and, unless there is
            // exactly one, groups them transitively by similarity: when two are similar, their
            // classes are merged and every member is pointed at the merged set. One IndexEntry is
            // then built per class, keeping the original component order. For example, "binary
            // tree", "tree" and "hash table" give two entries, the first two together because the
            // words of "tree" lie within those of "binary tree".
            public void processIndex(IStyleElement element)
            {
                ArrayList<Paragraph[]> componentList = new ArrayList<Paragraph[]>();
                for(IndexEntry e : element.getIndexEntries())
                {
                    componentList.addAll(Arrays.asList(e.getComponentParagraphs()));
                }
                Paragraph[][] components = componentList.toArray(new Paragraph[componentList.size()][]);
    
                if(components.length == 1)
                {
                    return;
                }
    
                // Keyed by array identity, so two components with equal text remain separate keys.
                HashMap<Paragraph[], Set<Paragraph[]>> classes = new HashMap<Paragraph[], Set<Paragraph[]>>();
                for(Paragraph[] component : components)
                {
                    classes.put(component, Collections.singleton(component)); 
                }
                
                for(int i = 0; i < components.length-1; i++)
                {
                    for(int j = i+1; j < components.length; j++)
                    {
                        if(similar(components[i], components[j]))
                        {
                            HashSet<Paragraph[]> compoundClass = new HashSet<Paragraph[]>(classes.get(components[i]));
                            compoundClass.addAll(classes.get(components[j]));
                            for(Paragraph[] member : compoundClass)
                            {
                                classes.put(member, compoundClass);
                            }
                        }
                    }
                }
    
                ArrayList<IndexEntry> list = new ArrayList<IndexEntry>();
                HashSet<Set<Paragraph[]>> processed = new HashSet<Set<Paragraph[]>>();
                for(Paragraph[] component : components)
                {
                    Set<Paragraph[]> clazz = classes.get(component);
                    if(!processed.contains(clazz))
                    {
                        processed.add(clazz);
                        ArrayList<Paragraph[]> classComponents = new ArrayList<Paragraph[]>();
                        for(Paragraph[] sibling : components)
                        {
                            if(classes.get(sibling) == clazz)
                            {
                                classComponents.add(sibling);
                            }
                        }
                        list.add(new IndexEntry(classComponents.toArray(new Paragraph[classComponents.size()][])));
                    }
                }
                // An element whose entries have no components at all ends up with an empty entry
                // array.
                element.setIndexEntries(list.toArray(new IndexEntry[list.size()]));
            }
            
        });
    }

	private void processIndexes(IndexProcessor processor)
    {
        HashSet<IStyleElement> visited = new HashSet<IStyleElement>();
        for(IContentElement e : document.getRootSection().getChildrenClosure(true))
        {
            processElement(e, visited, processor);
        }        
    }

	/**
	 * Recurses into the style parent before handling the element, so ancestors are processed
	 * first, and the shared visited set limits each element to one call per pass. Elements without
	 * index entries are passed through but not handed to the processor.
	 */
	private void processElement(IStyleElement element, HashSet<IStyleElement> visited, IndexProcessor processor)
    {
        if(element == null || visited.contains(element))
        {
            return;
        }
        visited.add(element);
        processElement(element.getStyleParent(), visited, processor);
        if(element.getIndexEntries() != null)
        {
            processor.processIndex(element);
        }
    }

    
    private interface IndexProcessor
    {
        void processIndex(IStyleElement element);
    }

    /**
     * Two phrases are similar when one's word set contains the other's, or when one is a single
     * all-uppercase word abbreviating the other. Stop words are dropped here, so an empty word set
     * counts as contained in any other.
     */
    private boolean similar(Paragraph[] entry1, Paragraph[] entry2)
    {
        Set<String> words1 = getWords(entry1, false);
        Set<String> words2 = getWords(entry2, false);
        if(words1.containsAll(words2) || words2.containsAll(words1))
        {
            return true;
        }
        if(isAbbreviationOf(entry1, words2) || isAbbreviationOf(entry2, words1))
        {
            return true;
        }
        return false;
    }
    
    /**
     * abbrev must hold exactly one all-uppercase word. The uppercased initials of the phrase
     * words, stop words kept, are matched against its letters by longest common subsequence; every
     * letter must be found, and the letters must cover more than half the words. For example,
     * "Longest Common Subsequence" against "LCS" gives 3 of 3 letters with 3*2 > 3, so true.
     * "application programming interface of the system" against "API" also finds 3 letters, but
     * 3*2 is not above 6, so false.
     */
    private boolean isAbbreviationOf(Paragraph[] phrase, Set<String> abbrev)
    {
        Set<String> phraseWords = getWords(phrase, true);
        
        if(abbrev.size() != 1)
        {
            return false;
        }
        String abbrevWord = abbrev.iterator().next();
        if(!isAbbreviation(abbrevWord))
        {
            return false;
        }
        LongestCommonSubsequence<Character> lcs = new LongestCommonSubsequence<Character>();
        lcs.run(CollectionUtils.createList(CollectionUtils.transform(phraseWords, new CollectionUtils.Transformer<String, Character>(){
            public Character transform(String value)
            {
                return Character.toUpperCase(value.charAt(0));
            }
        })), ArrayUtils.asList(abbrevWord.toCharArray()));
       
        ArrayList<Character> subseq = lcs.getSequence();
        return subseq.size() == abbrevWord.length() && subseq.size() * 2 > phraseWords.size();
    }

    /**
     * True when every character is uppercase: digits and lowercase letters fail, and the empty
     * string passes.
     */
    private boolean isAbbreviation(String word)
    {
        for(int i = 0; i < word.length(); i++)
        {
            if(!Character.isUpperCase(word.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the paragraphs with spaces and splits on whitespace, dropping stop words unless
     * retainStopWords is set. Each non-abbreviation word is replaced by its second base form when
     * the lemmatizer returns more than one. The LinkedHashSet removes repeats while keeping word
     * order, which the initial-letter comparison depends on, and no case folding happens here.
     */
    private Set<String> getWords(Paragraph[] entry, final boolean retainStopWords)
    {
        return new LinkedHashSet<String>(CollectionUtils.createList(CollectionUtils.transform(
                CollectionUtils.filter(StringUtils.join(entry, " ").split("\\s+"), new CollectionUtils.Filter<String>(){
            public boolean matches(String value)
            {
                return retainStopWords || lemmatizer == null || !lemmatizer.isStopWord(value);
            }
        }), new CollectionUtils.Transformer<String, String>(){
            public String transform(String value)
            {
                if(lemmatizer == null || isAbbreviation(value))
                {
                    return value;
                }
                String[] baseForms = lemmatizer.getBaseForms(value);
                return baseForms.length == 1 ? value : baseForms[1];
            }
        })));
    }
    
}
