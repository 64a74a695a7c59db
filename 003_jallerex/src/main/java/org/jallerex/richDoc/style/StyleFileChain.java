/*
 * Holds an ordered list of style files and merges them into a tree of named Styles for one
 * context. Each createStyles call uses a fresh StylesConstructor that walks the files in list
 * order. For every named style set, it takes the document-class group first and then the set
 * itself. A value is added only when the style has no own value of that name yet, so the first
 * file or group to define a value keeps it. Styles sets are created on first use, with their
 * parents resolved within the declaring file.
 */
package org.jallerex.richDoc.style;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;

public class StyleFileChain implements Cloneable {

	public StyleFileChain() {

	}
	
	/**
	 * Classes are appended in the given order, so a class listed earlier takes precedence when
	 * styles are merged.
	 */
	public StyleFileChain(Class ... classes) {
		for(Class c : classes) {
			addLast(c);
		}
	}
	
	public StyleFileChain(StyleFile ... files) {
		for(StyleFile file : files) {
			addLast(file);
		}
	}

	private LinkedList<StyleFile> list = new LinkedList<StyleFile>();

	public void addFirst(Class clazz) {
		// Loads the "style.xml" resource next to the class and names it by the class's short name;
		// prepending gives it the highest priority in createStyles.
		addFirst(StyleFile.loadFile(ResourceManager.getInputStream("style.xml", clazz),ClassUtils.getShortClassName(clazz)));
	}

	public void addLast(Class clazz) {
		addLast(StyleFile.loadFile(ResourceManager.getInputStream("style.xml", clazz),ClassUtils.getShortClassName(clazz)));
	}

	public void addFirst(StyleFile file) {
		list.addFirst(file);
	}

	public void addLast(StyleFile file) {
		list.addLast(file);
	}

	public Iterator iterator() {
		return list.iterator();
	}

	public int size() {
		return list.size();
	}

	public Styles createStyles(String context) {
		return createStyles(context, null);
	}

	public Styles createStyles(String context, String documentClass) {
		return new StylesConstructor(context, documentClass).createStyles();
	}

	private class StylesConstructor {
		private String context;

		private String documentClass;

		public StylesConstructor(String context, String documentClass) {
			this.context = context;
			this.documentClass = documentClass;
		}

		/**
		 * Shared by all files in one merge run, so a set with the same name in several files ends
		 * up as a single Styles object.
		 */
		private Hashtable<String, Styles> nameToStyles = new Hashtable<String, Styles>();

		public Styles createStyles() {
			StylesRoot root = new StylesRoot();
			for (StyleFile file : list) {
				includeFile(root, file);
			}
			// Style objects created during the merge hold this root, which receives the context's
			// Styles only once all files are merged; an unknown context gives null.
			root.root = nameToStyles.get(context);
			return root.root;
		}

		private void includeFile(StylesRoot root, StyleFile file) {
			for (String name : file.keys()) {
				MutableStyles styles = file.getStyles(name);
				// The document-class group is included before the base set, so its values are put
				// first and win over the base set's values of the same name.
				MutableStyles group = styles.getGroup(documentClass);
				if (group != null) {
					includeStyles(root, file, name, group);
				}
				includeStyles(root, file, name, styles);
			}
		}

		private void includeStyles(StylesRoot root, StyleFile file, String stylesName, MutableStyles fileStyles) {

			Styles styles = getStyles(nameToStyles, stylesName, fileStyles, file);
			for (String styleName : fileStyles.keys()) {
				includeStyle(root, styles, fileStyles.get(styleName));
			}
		}

		/**
		 * Example: a file declares "a" with parent "b"; the first lookup of "a" creates "b"
		 * recursively and then "a" under it. If "a" already exists without a parent, the parent is
		 * attached now; if it has a different parent name, an IllegalArgumentException is thrown.
		 * A parent missing from this file is created without its own parent.
		 */
		private Styles getStyles(Hashtable<String, Styles> nameToStyles, String stylesName, MutableStyles fileStyles, StyleFile file) {
			Styles styles = nameToStyles.get(stylesName);
			if (styles == null) {
				Styles parentStyles = null;
				if (fileStyles != null && fileStyles.getParentName() != null) {
					parentStyles = getStyles(nameToStyles, fileStyles.getParentName(), file.getStyles(fileStyles.getParentName()), file);
				}
				styles = new Styles(stylesName, parentStyles);
				nameToStyles.put(stylesName, styles);
			} else {
				if (fileStyles != null && fileStyles.getParentName() != null) {
					if (styles.getParent() == null) {
						styles.setParent(getStyles(nameToStyles, fileStyles.getParentName(), file.getStyles(fileStyles.getParentName()), file));
					} else if (!styles.getParent().getName().equals(fileStyles.getParentName())) {
						throw new IllegalArgumentException("Incompatible styles parent names");
					}
				}
			}
			return styles;
		}

		private void includeStyle(StylesRoot root, Styles styles, MutableStyle fileStyle) {
			// Only a style declared directly on this set is reused; otherwise a new one is created
			// with the file style's parent name.
			Style style = styles.getSelf(fileStyle.getName());
			if (style == null) {
				style = new Style(fileStyle.getName(), fileStyle.getParentName(), root);
				styles.put(fileStyle.getName(), style);
			}
			for (String valueName : fileStyle.keys()) {
				StyleValue value = fileStyle.getValue(valueName);
				includeStyleValue(style, value);
			}
		}

		private void includeStyleValue(Style style, StyleValue value) {
			if (!style.hasSelfValue(value.getName())) {
				style.putValue(value);
			}
		}

	}

	/**
	 * Clones each StyleFile into a new list, so changes to the copy's files or order leave this
	 * chain untouched.
	 */
	public StyleFileChain clone() {
		StyleFileChain chain = null;
		try {
			chain = (StyleFileChain) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		chain.list = new LinkedList<StyleFile>();
		for(StyleFile file : list) {
			chain.list.add(file.clone());
		}

		return chain;
	}

	/**
	 * Lists the file names in chain order, separated by ", ".
	 */
	public String toString() {
		return StringUtils.join(CollectionUtils.transform(list, new CollectionUtils.Transformer<StyleFile,String>() {
			public String transform(StyleFile value) {
				return value.getName();
			}}), ", ");
	}
}
