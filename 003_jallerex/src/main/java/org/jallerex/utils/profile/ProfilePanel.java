/*
 * Edits the settings of a Profile built from the ProfileTemplate of a class, in a two-column tree
 * table. The tree shows template groups, fields and the items of multi-valued fields, and the
 * value column uses editors and renderers chosen by field type. A static builder adds a profile
 * combo box, New/Save/Delete/Copy buttons, an error label and a help view around the panel, and
 * askForProfile shows all of this in a confirm dialog. The current profile is swapped by
 * setProfileName, then fireChange rebuilds the multi-field items and fireActionPerformed notifies
 * listeners and rechecks required fields. Those paths write to errorPanel and helpField, which
 * only AccessoryBuilder assigns.
 */
package org.jallerex.utils.profile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

import org.jallerex.i18n.I18nBundle;
import org.jallerex.richDoc.swing.RichViewEditor;
import org.jallerex.richDoc.swing.RichViewLabel;
import org.jallerex.utils.gui.error.ErrorLabel;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.i18n.XmlI18nMgr;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.swing.Banner;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTreeNode;
import org.jallerex.utils.swing.SimpleTableCellRenderer;
import org.jallerex.utils.swing.SimpleTreeCellRenderer;
import org.jallerex.utils.swing.TableUtils;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.swing.cellEditors.REManager;
import org.jallerex.utils.swing.treeTable.SimpleTreeTableModel;
import org.jallerex.utils.swing.treeTable.TreeTable;

public class ProfilePanel extends JPanel {

	/**
	 * Base tree node that only keeps the parent link; subclasses supply their children and a
	 * localized title.
	 */
	private static abstract class Node implements MyTreeNode<Node>, TitleProvider {

		protected Node	parent;

		public Node ( Node parent )
		{
			this.parent = parent;
		}

		@Override
		public Node getParent ()
		{
			return parent;
		}
	}

	/**
	 * Wraps a template group; its child list is built once and is never cleared later.
	 */
	private class GroupNode extends Node {

		private ProfileTemplate.Group	group;
		private List<Node>				children;

		public GroupNode ( GroupNode parent, ProfileTemplate.Group group )
		{
			super(parent);
			this.group = group;
		}

		@Override
		public Node getParent ()
		{
			return parent;
		}

		@Override
		public List<Node> getChildren ()
		{
			// Fields are added before subgroups, so a group's own fields always appear above its
			// nested groups.
			if ( children == null )
			{
				children = new ArrayList<Node>();
				for ( ProfileField t : group.getFields() )
					children.add(createFieldNode(t));

				for ( ProfileTemplate.Group g : group.getSubGroups() )
					children.add(new GroupNode(this, g));

			}
			return children;
		}

		/**
		 * A multiple field becomes a MultiFieldNode with one child per stored value; a single
		 * field becomes a leaf with index -1.
		 */
		private Node createFieldNode ( ProfileField t )
		{
			return t.isMultiple() ? new MultiFieldNode(this, t) : new LeafFieldNode(this, t);
		}

		@Override
		public String toString ()
		{
			return group.getName();
		}

		/**
		 * The group name doubles as the localization key under the template's class; a group
		 * without a name gets a null title.
		 */
		@Override
		public String getTitle ( Locale locale )
		{

			return group.getName() != null
				? MyLocalizable.s(template.getClazz(), locale, group.getName())
				: null;
		}

	}

	/**
	 * Shared by leaf and multi-field nodes so that fieldSelectionChanged can read the ProfileField
	 * from either one.
	 */
	private interface FieldNode {

		public ProfileField getType ();

	}

	/**
	 * Holds one LeafFieldNode per element of the profile's array value; maybeAddItem,
	 * maybeRemoveItem and fireChange set children to null to force a rebuild from the current
	 * profile.
	 */
	private class MultiFieldNode extends Node implements FieldNode {

		private ProfileField	type;
		private List<Node>		children;

		public MultiFieldNode ( GroupNode parent, ProfileField t )
		{
			super(parent);
			this.type = t;
		}

		@Override
		public List<Node> getChildren ()
		{
			if ( children == null )
			{
				children = new ArrayList<Node>();
				// Before a profile is loaded the list stays empty; afterwards the value must be an
				// array, and a length of 3 yields items with indices 0, 1 and 2.
				if ( profile != null )
				{
					Object values = profile.getValue(type.getName());
					int size = Array.getLength(values);
					for ( int i = 0; i < size; i++ )
						children.add(new LeafFieldNode(this, type, i));
				}
			}
			return children;
		}

		@Override
		public final ProfileField getType ()
		{
			return type;
		}

		@Override
		public String toString ()
		{
			return type.getName();
		}

		public String getName ()
		{
			return type.getName();
		}

		@Override
		public String getTitle ( Locale locale )
		{
			return MyLocalizable.s(template.getClazz(), locale, type.getName());
		}

		/**
		 * Reads the cached list directly, so it depends on getChildren having run since children
		 * was last cleared.
		 */
		public Node getLastItem ()
		{
			return children.get(children.size() - 1);
		}
	}

	/**
	 * Index -1 marks a single-valued field; any other value is a position in the parent
	 * multi-field's array.
	 */
	private class LeafFieldNode extends Node implements FieldNode {

		private ProfileField	type;
		private int	index;

		public LeafFieldNode ( GroupNode parent, ProfileField t )
		{
			this(parent, t, -1);
		}

		public LeafFieldNode ( Node parent, ProfileField t, int index )
		{
			super(parent);
			this.type = t;
			this.index = index;
		}

		@Override
		public List<Node> getChildren ()
		{
			return Collections.<Node>emptyList();
		}

		@Override
		public String toString ()
		{
			return type.getName();
		}

		@Override
		public final ProfileField getType ()
		{
			return type;
		}

		public String getName ()
		{
			return type.getName();
		}

		public TableCellEditor getCellEditor ()
		{
			// Color editors receive both the default and the current color, the current one being
			// the array element at index for an item or the whole value otherwise.
			if ( type.getType() == Color.class )
				return REManager.createEditorByType(type.getType(), new Color[] { (Color)type.getDefaultValue(), (Color)(index >= 0 ? Array.get(profile.getValue(type.getName()), index) : profile.getValue(type.getName())) });
			return REManager.createEditorByType(type.getType(), type.getDefaultValue());
		}

		public TableCellRenderer getCellRenderer ()
		{
			// The renderer flag is true when the profile holds no value of its own for this field.
			return REManager.createRendererByType(type.getType(), ! profile.hasSelfValue(type.getName()));
		}

		@Override
		public String getTitle ( Locale locale )
		{
			return type.getTitle(locale, template);
		}

	}

	private ProfileTemplate	template;
	private Profile			profile;
	private TreeTable<Node>	treeTable;
	/**
	 * Each panel reports to the label created by the AccessoryBuilder that built it.
	 */
	private ErrorLabel	errorPanel;
	/**
	 * Assigned by AccessoryBuilder; fieldSelectionChanged shows the selected field's help here.
	 */
	private RichViewEditor	helpField;
	/**
	 * Used to localize the field name in the required-value error message.
	 */
	private Class<?>		clazz;

	public ProfilePanel ( Class<?> clazz, ProfileDefaultValues forceValues )
	{
		this.template = ProfileTemplate.getTemplate(clazz);
		this.clazz = clazz;
		this.forceValues = forceValues;
		setLayout(new BorderLayout());

		add(new JScrollPane(treeTable = new TreeTable<Node>() {
			@Override
			public boolean isCellEditable ( int row, int column )
			{
				// Only the value column of leaf rows is editable; getCellEditor casts the row node
				// to LeafFieldNode, matching the rows this allows.
				return column == 1 && getModel().getValueAt(row, 0) instanceof LeafFieldNode;
			}
 
			@Override
			public TableCellEditor getCellEditor ( int row, int column )
			{
				return ((LeafFieldNode)getModel().getValueAt(row, 0)).getCellEditor();
			}

			@Override
			public TableCellRenderer getCellRenderer ( int row, int column )
			{
				if ( column != 1 )
					return super.getCellRenderer(row, column);
				Node node = (Node)getModel().getValueAt(row, 0);
				// Group and multi-field header rows get a blank value cell.
				return node instanceof LeafFieldNode ? ((LeafFieldNode)node).getCellRenderer() : SimpleTableCellRenderer.BLANK;
			}
		}), BorderLayout.CENTER);

		treeTable.setRootIsVisible(false);
		treeTable.setTreeRenderer(new SimpleTreeCellRenderer() {
			protected Font getCellFont ( JTree table, int row, boolean expanded, Object value )
			{

				// Groups, and leaf fields marked required, are drawn in bold.
				if ( value instanceof GroupNode )
					return font.deriveFont(Font.BOLD);
				if ( ! (value instanceof LeafFieldNode) )
					return font;

				LeafFieldNode node = (LeafFieldNode)value;
				return node.type.isRequired() ? font.deriveFont(Font.BOLD) : font;
			}

			protected Color getCellForeground (
				JTree tree,
				Object value,
				boolean selected,
				boolean expanded,
				boolean leaf,
				int row,
				boolean hasFocus )
			{
				return value instanceof GroupNode ? new Color(0, 0, 128) : null;
			}

			@Override
			protected String getCellText ( JTree table, int row, boolean selected, boolean expanded, Object value )
			{
				// Items under a multi-field are labeled by their 1-based position, so index 0
				// shows as "#1".
				if ( value instanceof LeafFieldNode )
				{
					Node node = (Node)value;
					if ( node.getParent() instanceof MultiFieldNode )
						return "#" + (((LeafFieldNode)node).index + 1);
				}
				return super.getCellText(table, row, selected, expanded, value);
			}
		});

		// The model is set and expanded before sizing, so the tree's preferred size measures the
		// rows that are actually shown.
		setModel();

		TreeUtils.expandAllPaths(treeTable.getTree());
		Dimension treePreferredSize = treeTable.getTree().getPreferredSize();
		int w1 = treePreferredSize.width;
		// Column 0 is fixed to the tree width plus 5; column 1 gets three times the width of a
		// sample label.
		TableUtils.setFixedWidth(treeTable, 0, w1 + 5);

		int w2 = new JLabel("Some Reasonably Long Line").getPreferredSize().width * 3;
		TableUtils.setPreferredWidth(treeTable, 1, w2);

		// The height covers the tree, the header and a 19-pixel margin, but is never less than 20
		// text lines.
		setPreferredSize(new Dimension(
			w1 + w2 + 5,
			Math.max(
				treePreferredSize.height
					+ treeTable.getTableHeader().getPreferredSize().height
					+ 19,
				(new JLabel("x")).getPreferredSize().height * 20)));

		// Numpad "+" appends an item to a multi-value field, Delete removes the selected one
		treeTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed ( KeyEvent e )
			{
				if ( e.getKeyCode() == KeyEvent.VK_ADD )
				{
					maybeAddItem();
					e.consume();
				}
				else if ( e.getKeyCode() == KeyEvent.VK_DELETE )
				{
					maybeRemoveItem();
					e.consume();
				}
			}
		});

		// Every selection change refreshes the help view.
		treeTable.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged ( TreeSelectionEvent e )
			{
				fieldSelectionChanged();
			}
		});

	}

	protected void fieldSelectionChanged ()
	{
		// With no selection, or with a group selected, content stays null and the help view is
		// cleared.
		String content = null;
		Node node = treeTable.getSelectedNode();
		if ( node instanceof FieldNode )
		{
			ProfileField type = ((FieldNode)node).getType();
			// Help text is looked up in the XML bundle under the field name, for the template's
			// class.
			content = XmlI18nMgr.s(type.getName(), template.getClazz(), getLocale());
		}
		helpField.setContent(content);
	}

	private void setModel ()
	{
		treeTable.setModel(model = createModel());
	}

	/**
	 * Kept so that the structure-change events in maybeAddItem, maybeRemoveItem and fireChange
	 * reach the current model.
	 */
	private SimpleTreeTableModel<Node> model;

	private SimpleTreeTableModel<Node> createModel ()
	{
		// The root GroupNode wraps the template's root group and is hidden because the root is set
		// invisible.
		return new SimpleTreeTableModel<Node>(
			new GroupNode(null, template.getRootGroup()),
			new String[] {
				b("field"),
				b("value")}) {

			public boolean isCellEditable ( int columnCount )
			{
				return true;
			}

			@Override
			public void setFieldValue ( Node node, int column, Object value )
			{
				// A null from the editor leaves the profile unchanged; REManager.AUTO or a blank
				// string is stored as null, which clears the value.
				if ( value == null )
					return;
				if ( value == REManager.AUTO
					|| value.toString().trim().length() == 0 )
					value = null;

				LeafFieldNode field = (LeafFieldNode)node;
				// Items of a multiple field are written at their array index; other fields replace
				// the whole value.
				if ( field.type.isMultiple() )
					profile.setValue(field.getName(), field.index, value);
				else
					profile.setValue(field.getName(), value);

				// Listeners and the required-field check run first, then fireChange rebuilds the
				// item lists from the updated profile.
				fireActionPerformed("valueSet");
				fireChange();
			}

			@Override
			public Object getFieldValue ( Node node, int column )
			{
				// Column 0 returns the node itself, which the tree renderer and the table's
				// editability and editor lookups read back.
				if ( column == 0 || ! (node instanceof LeafFieldNode) )
					return node;
				else
				{
					LeafFieldNode field = (LeafFieldNode)node;
					Object value = profile.getValue(field.getName());

					if ( field.type.isMultiple() )
						return Array.get(value, field.index);
					else
						return value;
				}
			}

		};
	}

	/**
	 * Adds an item when a multi-field row or one of its items is selected, then starts editing the
	 * new last item.
	 */
	private void maybeAddItem ()
	{
		TreePath path = treeTable.getTree().getSelectionPath();
		if ( path == null )
			return;

		Node node = (Node)path.getLastPathComponent();
		// A selected item is redirected to its multi-field parent, so the new value is always
		// appended to the end of the array.
		if ( node.getParent() instanceof MultiFieldNode )
			node = node.getParent();

		if ( node instanceof MultiFieldNode )
		{
			MultiFieldNode fieldNode = (MultiFieldNode)node;
			String fieldName = fieldNode.type.getName();
			Object array = profile.getValue(fieldName);
			try
			{
				array = ArrayUtils.addValue(array, createInstance(fieldNode.type.getType()));
				profile.setValue(fieldName, array);
				// The cache is cleared before the structure event so the rebuilt list includes the
				// new element; getLastItem then finds its row.
				fieldNode.children = null;
				model.fireNodeStructureChanged(node);
				treeTable.expandNode(fieldNode);
				TableUtils.editCell(treeTable, treeTable.getRowForNode(fieldNode.getLastItem()), 1);
			}
			catch ( Throwable e )
			{
				// Any failure, including a reflective one from createInstance, is rethrown through
				// Exceptions.wrap.
				throw Exceptions.wrap(e);
			}

		}
	}

	/**
	 * Tries the no-argument constructor, then a String constructor given "", and returns null if
	 * both fail; for Integer, the String constructor rejects "", so the new item is null.
	 */
	private Object createInstance ( Class<?> type )
	{
		try
		{
			return type.newInstance();
		}
		catch ( Exception e1 )
		{
			try
			{
				return type.getConstructor(String.class).newInstance("");
			}
			catch ( Exception e2 )
			{
				return null;
			}
		}
	}

	/**
	 * Only an item under a multi-field can be removed; header and leaf rows of single fields are
	 * ignored.
	 */
	private void maybeRemoveItem ()
	{
		TreePath path = treeTable.getTree().getSelectionPath();
		if ( path == null )
			return;

		Node node = (Node)path.getLastPathComponent();
		if ( ! (node.getParent() instanceof MultiFieldNode) )
			return;

		MultiFieldNode fieldNode = (MultiFieldNode)node.getParent();
		profile.removeValue(fieldNode.getName(), ((LeafFieldNode)node).index);

		// The row is read before the rebuild because the removed node no longer exists afterwards;
		// removing the item at row 7 selects row 6, which is the previous item or the multi-field
		// header.
		int row = treeTable.getRowForNode(node);

		fieldNode.children = null;
		model.fireNodeStructureChanged(fieldNode);

		treeTable.changeSelection(row - 1, 1, false, false);
	}

	/**
	 * Returned by the builders; panel and banner are filled in by AccessoryBuilder, and banner
	 * stays null without a BannerSpec.
	 */
	public static class ProfileAccessory extends JPanel {

		private ProfilePanel	panel;
		private Banner	banner;

		public ProfileAccessory ()
		{
			super(new GridBagLayout());
		}

		public Banner getBanner ()
		{
			return banner;
		}

		public Profile getProfile ()
		{
			return panel.profile;
		}

	}

	public static ProfileAccessory createProfileAccessory ( Class<?> clazz, Locale locale )
	{
		// The shorter overloads pass null for the missing banner spec and forced values.
		return createProfileAccessory(clazz, (Banner.BannerSpec)null, locale);

	}

	public static ProfileAccessory createProfileAccessory (
		Class<?> clazz,
		Banner.BannerSpec bannerSpec,
		Locale locale )
	{
		return createProfileAccessory(clazz, null, bannerSpec, locale);

	}

	public static ProfileAccessory createProfileAccessory (
		Class<?> clazz,
		ProfileDefaultValues forceValues,
		Banner.BannerSpec bannerSpec,
		Locale locale )
	{
		return new AccessoryBuilder(locale).createProfileAccessory(clazz, forceValues, bannerSpec);
	}

	private static class AccessoryBuilder {

		private Locale	locale;

		public AccessoryBuilder ( Locale locale )
		{
			this.locale = locale;
		}

		/**
		 * Stacks, top to bottom, an optional banner, a separator, the profile bar, the tree panel
		 * (vertical weight 1), the error label and the help view (vertical weight 0.1).
		 */
		public ProfileAccessory createProfileAccessory (
			Class<?> clazz,
			ProfileDefaultValues forceValues,
			Banner.BannerSpec bannerSpec )
		{
			ProfileAccessory outerPanel = new ProfileAccessory();
			GBContext c = new GBContext(1);
			c.setFill(GridBagConstraints.BOTH);
			ErrorLabel errorPanel = new ErrorLabel();

			outerPanel.panel = new ProfilePanel(clazz, forceValues);
			// The error label is assigned before topPart runs, because loading the first profile
			// there calls fireActionPerformed, which writes to it.
			outerPanel.panel.errorPanel = errorPanel;

			if ( bannerSpec != null )
			{
				outerPanel.banner = new Banner(bannerSpec);
				outerPanel.add(outerPanel.banner, c.next());
			}

			outerPanel.add(new JSeparator(JSeparator.HORIZONTAL), c.next());
			outerPanel.add(Box.createVerticalStrut(10), c.next());
			outerPanel.add(
				topPart(outerPanel.panel.template.getName(), outerPanel.panel),
				c.weightx(1.0).next());

			outerPanel.add(Box.createVerticalStrut(10), c.next());
			outerPanel.add(
				outerPanel.panel,
				c.weighty(1.0).next());
			outerPanel.add(errorPanel, c.next());
			JScrollPane helpScroll = new JScrollPane((outerPanel.panel.helpField = new RichViewLabel()));
			helpScroll.setBorder(null);
			outerPanel.add(
				helpScroll,
				c.weighty(0.1).next());
			// The help label's grandparent is helpScroll; its preferred height is set to three
			// text-field heights.
			outerPanel.panel.helpField.getParent().getParent().setPreferredSize(new Dimension(100, 3 * (new JTextField("xx")).getPreferredSize().height));

			return outerPanel;
		}

		private Component topPart ( String templateName, final ProfilePanel panel )
		{
			final MyComboBox combo = new MyComboBox();
			// Fills the combo box with the saved profile names for this template; the returned
			// names are used to validate the remembered choice below.
			String[] profiles = panel.setComboModel(combo, panel);
			combo.addSelectionListener(new MyComboBox.SelectionListener() {
				public void selectionChanged ( Object oldValue, Object newValue )
				{
					panel.comboValueChanged(combo);
				}
			});

			// The last profile used is remembered per template name; it falls back to "default"
			// when none is stored or the name is no longer listed.
			String lastProfile = OptionsCache.get(ProfilePanel.class, "lastProfile_" + templateName, null);
			if ( lastProfile == null
				|| ! ArrayUtils.contains(lastProfile, profiles) )
				lastProfile = "default";
			combo.setSelectedItem(lastProfile);
			// Called directly as well, so the profile is loaded whether or not setting the item
			// notifies the listener.
			panel.comboValueChanged(combo);
			combo.setPreferredSizeByContent(true);

			Box box1 = new Box(BoxLayout.X_AXIS);
			box1.add(new MyLabel(s("profile") + ":"));
			box1.add(Box.createHorizontalStrut(10));
			box1.add(combo);
			final int buttonGap = 5;
			box1.add(Box.createHorizontalStrut(10));
			box1.add(new LowButton(new AbstractAction(b("new")) {
				public void actionPerformed ( ActionEvent e )
				{
					panel.setNew(combo, panel);
				}
			}));
			box1.add(Box.createHorizontalStrut(buttonGap));
			final LowButton saveButton = new LowButton(new AbstractAction(b("save")) {
				public void actionPerformed ( ActionEvent e )
				{
					panel.save();
				}
			});
			box1.add(saveButton);
			box1.add(Box.createHorizontalStrut(buttonGap));
			final LowButton deleteButton = new LowButton(new AbstractAction(b("delete")) {
				public void actionPerformed ( ActionEvent e )
				{
					panel.delete(combo, panel);
				}
			});
			box1.add(deleteButton);
			box1.add(Box.createHorizontalStrut(buttonGap));
			LowButton copyButton = new LowButton(new AbstractAction("Copy") {
				public void actionPerformed ( ActionEvent e )
				{
					panel.copy(combo, panel);
				}
			});
			box1.add(copyButton);

			// On every panel event, Save is enabled only for a modified profile and Delete is
			// disabled for "default"; the null event below sets the initial state.
			panel.addActionListener(new ActionListener() {
				public void actionPerformed ( ActionEvent e )
				{
					saveButton.setEnabled(panel.profile.isModified());
					deleteButton.setEnabled(! "default".equals(panel.profile.getName()));
				}
			});
			panel.fireActionPerformed(null);
			return box1;
		}

		private String s ( String key )
		{
			// s uses this class's MyLocalizable keys; b uses the shared I18nBundle, both in the
			// builder's locale.
			return MyLocalizable.s(getClass(), locale, key);
		}

		private String b ( String key )
		{
			return I18nBundle.localize(key, locale);
		}

	}

	public static Profile askForProfile ( Class<?> clazz, Locale locale )
	{
		return askForProfile(clazz, (Banner.BannerSpec)null, locale);
	}

	public static Profile askForProfile (
		Class<?> clazz,
		Banner.BannerSpec bannerSpec,
		Locale locale )
	{
		return askForProfile(clazz, null, bannerSpec, locale);
	}

	public static Profile askForProfile (
		Class<?> clazz,
		ProfileDefaultValues forceValues,
		Locale locale )
	{
		return askForProfile(clazz, forceValues, null, locale);
	}

	/**
	 * Returns null when the dialog is cancelled or closed; otherwise it returns the selected
	 * profile, which may hold unsaved changes if the user declines to save.
	 */
	public static Profile askForProfile (
		Class<?> clazz,
		ProfileDefaultValues forceValues,
		Banner.BannerSpec bannerSpec,
		Locale locale )
	{

		ProfileAccessory panel = createProfileAccessory(clazz, forceValues, bannerSpec, locale);

		if ( JOptionPane.showConfirmDialog(null, panel,
			panel.panel.template.getTitle(locale),
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION )
		{
			return null;
		}
		// Pending cell edits are committed first, so isModified also counts a value that is still
		// being typed.
		TableUtils.releaseEditors(panel);
		if ( panel.panel.profile.isModified()
			&& MySwingUtils.askYesNo(null, "Profile was changed. Do you want to save it?") )
		{
			panel.panel.save();
		}

		// Forced values are applied after the save prompt, and only for keys the profile does not
		// set itself.
		if ( forceValues != null )
			for ( String key : forceValues.keySet() )
			{
				if ( ! panel.panel.profile.hasSelfValue(key) )
					panel.panel.profile.setValue(key, forceValues.get(key));
			}

		return panel.panel.profile;
	}

	private void comboValueChanged ( MyComboBox combo )
	{
		// Loads the selected profile and remembers its name for the next dialog on this template.
		String profileName = (String)combo.getSelectedItem();
		setProfileName(profileName);
		setLastProfileName(template, profileName);
	}

	public static void setLastProfileName ( ProfileTemplate template, String profileName )
	{
		// The key matches the one topPart reads, "lastProfile_" followed by the template name.
		OptionsCache.put(ProfilePanel.class, "lastProfile_" + template.getName(), profileName);
	}

	private ArrayList<ActionListener>	listeners	= new ArrayList<ActionListener>();
	private ProfileDefaultValues		forceValues;

	private void addActionListener ( ActionListener listener )
	{
		listeners.add(listener);
	}

	/**
	 * Each listener gets a new event carrying the command; then profile.check returns the first
	 * field that is still missing, or null to clear the error.
	 */
	private void fireActionPerformed ( String command )
	{
		for ( ActionListener listener : listeners )
			listener.actionPerformed(new ActionEvent(ProfilePanel.this, 0, command));

		ProfileField field = profile.check();
		if ( field != null )
			errorPanel.setErrorText(
				s("requiredValueNotSpecified")
					+ MyLocalizable.s(clazz, getLocale(), field.getName()));

		else
			errorPanel.reset();
	}

	private String[] setComboModel ( MyComboBox combo, ProfilePanel panel )
	{
		// Replaces the combo model with the names currently stored for this template.
		String[] profiles = ProfileTemplate.profiles(template.getName());
		combo.setModel(new DefaultComboBoxModel<String>(profiles));
		return profiles;
	}

	private String s ( String key )
	{
		return MyLocalizable.s(getClass(), getLocale(), key);
	}

	private String b ( String key )
	{
		return I18nBundle.localize(key, getLocale());
	}

	/**
	 * A cancelled prompt does nothing; the new profile is saved at once so that the rebuilt name
	 * list includes it, and errors are shown in a dialog.
	 */
	protected void setNew ( MyComboBox combo, ProfilePanel panel )
	{
		String newProfileName = JOptionPane.showInputDialog(this, s("newProfileName"), "profile");
		if ( newProfileName != null )
		{
			try
			{
				profile = template.newProfile(newProfileName);
				profile.save();
				setComboModel(combo, panel);
				combo.setSelectedItem(profile.getName());
				panel.setProfileName(profile.getName());
			}
			catch ( Exception e )
			{
				ProgressDialog.reportException(ProfilePanel.this, e);
			}
		}
	}

	/**
	 * Falls back to "default", then comboValueChanged loads and remembers whatever the new model
	 * has selected; a DefaultComboBoxModel built from a non-empty array selects its first name.
	 */
	protected void delete ( MyComboBox combo, ProfilePanel panel )
	{
		template.deleteProfile(combo.getSelectedItem().toString());
		combo.setSelectedItem(null);
		setComboModel(combo, panel);
		panel.setProfileName("default");
		comboValueChanged(combo);
	}

	protected void copy ( MyComboBox combo, ProfilePanel panel )
	{
		// Proposes "Copy of" plus the current name; the new profile receives all values of the
		// current one through putAll and is saved before it is listed.
		String newProfileName =
			JOptionPane.showInputDialog(
				this,
				s("newProfileName"),
				MessageFormat.format("Copy of {0}", combo.getSelectedItem()));
		if ( newProfileName != null )
		{
			try
			{
				Profile oldProfile = profile;
				profile = template.newProfile(newProfileName);
				profile.putAll(oldProfile);
				profile.save();
				setComboModel(combo, panel);
				combo.setSelectedItem(profile.getName());
				panel.setProfileName(profile.getName());
			}
			catch ( Exception e )
			{
				ProgressDialog.reportException(ProfilePanel.this, e);
			}
		}
	}

	/**
	 * Loads the named profile, applies the forced values, rebuilds the tree and announces
	 * "profileChanged"; if loading fails, the error is reported and the previous profile stays
	 * current.
	 */
	protected void setProfileName ( String profileName )
	{
		try
		{
			profile = template.getProfile(profileName);
			profile.setForceValues(forceValues);
			fireChange();
			fireActionPerformed("profileChanged");
		}
		catch ( Exception e )
		{
			ProgressDialog.reportException(ProfilePanel.this, e);
		}
	}

	private void fireChange ()
	{
		// Refreshes the table, then walks the tree from the root to rebuild every multi-field's
		// items.
		treeTable.fireChange();
		fireChange(model.getRoot());
	}

	private void fireChange ( Node node )
	{
		// Clearing the cache and firing a structure event makes the item count follow the current
		// profile; getChildren in the loop then rebuilds it.
		if ( node instanceof MultiFieldNode )
		{
			((MultiFieldNode)node).children = null;
			model.fireNodeStructureChanged(node);
		}

		for ( Node subNode : node.getChildren() )
			fireChange(subNode);

		TreeUtils.expandAllPaths(treeTable.getTree());
	}

	/**
	 * Commits an open cell edit so the typed value is saved; "profileSaved" then refreshes the
	 * buttons, and an IOException is reported in a dialog.
	 */
	protected void save ()
	{
		try
		{
			TableUtils.releaseEditor(treeTable);
			profile.save();
			fireActionPerformed("profileSaved");
		}
		catch ( IOException e )
		{
			ProgressDialog.reportException(ProfilePanel.this, e);
		}
	}
}
