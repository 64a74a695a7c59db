/*
 * Looks words up in one of the installed dictionaries. Typing in the text field moves the key list
 * to the matching key, and selecting a key renders its translations as HTML. Activating a
 * translation link switches to the inverse dictionary and looks that word up. Every lookup reads
 * the combo box selection through getDictionarySpec, and changing that selection rebuilds the list
 * model. disposed saves the typed word and the chosen dictionary to OptionsCache, and the
 * constructor restores them.
 */
package org.jallerex.dict.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.html.HTMLEditorKit;

import org.jallerex.dict.DictionaryManager;
import org.jallerex.dict.DictionaryMap;
import org.jallerex.dict.DictionarySpec;
import org.jallerex.dict.IDictionaryEntry;
import org.jallerex.utils.db.DString;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.SystemStatus;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.DisposeListener;
import org.jallerex.utils.swing.ListComboModel;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.swing.SimpleDocumentAdapter;
import org.jallerex.utils.swing.SimpleListModel;
import org.jallerex.utils.xml.XmlBuffer;

public class DictionaryPanel extends JPanel implements DisposeListener {

	private MyTextField word;
	private JList listFrom;
	private JTextPane translation;
	private SimpleListModel<DString> model;
	private MyComboBox dictionary;

	public DictionaryPanel() {
		setLayout(new BorderLayout());
		add(new BLPanel().center(word = new MyTextField(OptionsCache.get(getClass(), "word"))).right(dictionary = new MyComboBox()), BorderLayout.PAGE_START);
		dictionary.setModel(new ListComboModel(CollectionUtils.createList(DictionaryManager.getInstance().getInstalledDictionaries())));
		add(new MySplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(listFrom = new JList()), new JScrollPane(translation = new JTextPane())), BorderLayout.CENTER);
		translation.setEditorKit(new HTMLEditorKit());
		translation.setEditable(false);
		translation.setBackground(UIManager.getColor("List.background"));
		translation.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
					// A link's description is its href, which listSelectionChanged fills with the
					// plain translation, so clicking a link looks the translated word up in the
					// reverse direction.
					dictionary.setSelectedItem(getDictionarySpec().createInverse());
					dictionary.repaint();
					setWord(e.getDescription());
				}
			}
		});

		// The one-row placeholder model gives getCellBounds a real row to measure. Fixing the cell
		// height and width stops JList from asking the model for every row to size itself, which
		// matters when rows are loaded lazily.
		listFrom.setModel(new ListListModel(Collections.singletonList(" ")));
		listFrom.setFixedCellHeight(listFrom.getCellBounds(0, 0).height);
		listFrom.setFixedCellWidth(500);

		updateListModel();
		word.getDocument().addDocumentListener(new SimpleDocumentAdapter() {
			@Override
			public void update(DocumentEvent e) {
				// Every edit reruns the lookup, so the list follows the text as it is typed.
				setWord(word.getText());
			}
		});
		listFrom.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				listSelectionChanged();
			}
		});
		// Restores the dictionary that disposed saved. Without one, the first installed dictionary
		// is used, so at least one dictionary must be installed.
		DictionarySpec spec = DictionarySpec.fromString(OptionsCache.get(getClass(), "dictionary"));
		if (spec == null) {
			spec = DictionaryManager.getInstance().getInstalledDictionaries().iterator().next();
		}
		// Registered before the restored spec is selected at the end, so that selection can
		// rebuild the list model and repeat the lookup for the new dictionary.
		dictionary.addSelectionListener(new MyComboBox.SelectionListener() {
			public void selectionChanged(Object item, Object newItem) {
				updateListModel();
				setWord(word.getText());
			}
		});
		getLayouts();
		dictionary.setSelectedItem(spec);
	}

	public MyDialog.LayoutInfo[] getLayouts() {
		return new MyDialog.LayoutInfo[] {
		new MyDialog.LayoutInfo(listFrom, "list", new Dimension(200, 400)),
				new MyDialog.LayoutInfo(translation, "translation", new Dimension(200, 400)),
		};
	}

	/**
	 * Renders the selected key as a bold headword followed by a numbered list with one link per
	 * entry. Each link shows the extended translation and carries the plain translation as its
	 * href. A cleared selection leaves the previous text in place.
	 */
	protected void listSelectionChanged() {
		DString value = (DString) listFrom.getSelectedValue();
		if (value != null) {
			Set<IDictionaryEntry> translationSet = DictionaryManager.getInstance().translate(getDictionarySpec(), value.getValue());
			XmlBuffer writer = new XmlBuffer();
			writer.writeStartElement("html");
			writer.writeElement("style", "a{color:black;text-decoration:none}");
			writer.writeElement("b", value.getValue());
			writer.writeStartElement("ol");
			for (IDictionaryEntry e : translationSet) {
				writer.writeStartElement("li");
				writer.writeElement("a",
						"href", e.getTranslation(),
						e.getExtTranslation());
				writer.writeEndElement("li");
			}
			writer.writeEndElement("ol");
			writer.writeEndElement("html");
			translation.setText(writer.toString());
		}
	}

	/**
	 * Finds the dictionary key for the typed text with getTailKey and selects the row of the first
	 * entry in that key's translation set. It then scrolls so the row sits about a third of the
	 * way down the view. If no key is found, nothing changes.
	 */
	public void setWord(String tailKey) {
		String key = DictionaryManager.getInstance().getTailKey(getDictionarySpec(), tailKey);
		if (key != null) {
			Set<IDictionaryEntry> translation = DictionaryManager.getInstance().translate(getDictionarySpec(), key);
			int index = translation.iterator().next().getIndex();
			listFrom.setSelectedIndex(index);
			// This is the number of rows that fit in the view. With 30 visible and index 100, rows
			// 90 to 120 are scrolled into view; at index 5 the start is clamped to 0, giving rows
			// 0 to 25.
			int visible = listFrom.getVisibleRect().height / listFrom.getFixedCellHeight();
			// The end index stays within the list: past the last row, JList returns the start row's
			// bounds alone. It returns null only when the start index is out of range.
			Rectangle cellBounds = listFrom.getCellBounds(Math.max(0, index - visible / 3),
					Math.min(listFrom.getModel().getSize() - 1, index + 2 * visible / 3));
			if (cellBounds != null) {
				listFrom.scrollRectToVisible(cellBounds);
			}
		}
	}

	/**
	 * Builds a new model for the current dictionary and installs it in the list, which drops any
	 * rows or size cached for the previous dictionary. When SystemStatus reports access control,
	 * rows are fetched from DictionaryManager in windows; otherwise they are read from the
	 * DictionaryMap.
	 */
	private void updateListModel() {
		if (SystemStatus.isAccessControl()) {
			model = new SimpleListModel<DString>() {

				private Integer size;
				// Holds loaded rows by index. Because the keys are weak, the collector may drop
				// entries, and the next request then fetches that window again.
				private WeakHashMap<Integer, DString> cache = new WeakHashMap<Integer, DString>();

				@Override
				public DString getElementAt(int index) {
					DString value = cache.get(index);
					if (value == null) {
						// Fetches up to 100 rows around the requested one, clipped to the list.
						// For index 10 out of 1000 rows this loads rows 0 to 59, and row i is read
						// from array slot i minus 0.
						IntRange range = new IntRange(index - 50, index + 50).intersection(new IntRange(0, getSize()));
						DString[] array = DictionaryManager.getInstance().getKeyRange(getDictionarySpec(), range);
						for (int i = range.getFrom(); i < range.getTo(); i++) {
							DString v = array[i - range.getFrom()];
							cache.put(i, v);
							if (i == index) {
								value = v;
							}
						}
					}
					return value;
				}

				@Override
				public int getSize() {
					if (size == null) {
						size = DictionaryManager.getInstance().getDictionarySize(getDictionarySpec());
					}
					return size;
				}
			};
		} else {
			// The map is captured once, so this model keeps reading the dictionary that was
			// selected when it was built.
			final DictionaryMap map = getMap();
			model = new SimpleListModel<DString>() {

				@Override
				public DString getElementAt(int index) {
					return getIndexOfItem(index);
				}

				protected DString getIndexOfItem(int index) {
					return DictionaryManager.getEntry(map, index).getKey();
				}

				@Override
				public int getSize() {
					return map.size();
				}
			};
		}
		listFrom.setModel(model);
	}

	private DictionaryMap getMap() {
		DictionarySpec spec = getDictionarySpec();
		if (spec != null) {
			return DictionaryManager.getInstance().getMap(spec);
		}
		return null;
	}

	private DictionarySpec getDictionarySpec() {
		return (DictionarySpec) dictionary.getSelectedItem();
	}

	/**
	 * Saves the word and the dictionary that the constructor reads back. With no selection, the
	 * previously saved dictionary is kept.
	 */
	public void disposed() {
		OptionsCache.put(getClass(), "word", word.getText());
		DictionarySpec spec = getDictionarySpec();
		if (spec != null) {
			OptionsCache.put(getClass(), "dictionary", spec);
		}
	}

	public void setDictionary(DictionarySpec dictionary) {
		this.dictionary.setSelectedItem(dictionary);
		this.dictionary.repaint();
	}
}
