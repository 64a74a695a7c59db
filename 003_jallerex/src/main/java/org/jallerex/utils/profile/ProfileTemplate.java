/*
 * Builds a description of a class's settings profile from an XML resource named after the class's
 * short name plus ".ptpl.xml", and keeps the result in a soft cache keyed by class name. Parsing
 * runs through nested SAX handlers: the outer one accepts a profileTemplate element and passes
 * control to the root group's handler, which recursively creates groups and fields. Each field is
 * stored both in its group and in a flat name map on the template, which serves field and
 * default-value lookups. The template also lists, loads, creates and deletes saved profiles, and
 * can rewrite the class's i18n properties file to match its names.
 */
package org.jallerex.utils.profile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.SoftCache;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.text.CaseType;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class ProfileTemplate implements TitleProvider
{

	private Class<?> clazz;

	private ProfileTemplate(Class<?> clazz)
	{

		this.clazz = clazz;
	}

	public Group getRootGroup()
	{

		return rootGroup;
	}

	public Class<?> getClazz()
	{

		return clazz;
	}

	public String getName()
	{

		return clazz.getName();
	}

	public String getShortName()
	{

		return ClassUtils.getShortClassName(clazz);
	}

	/**
	 * Flat index of every field in every group, kept in document order; a repeated field name
	 * replaces the earlier map entry, though both fields stay in their group lists.
	 */
	private LinkedHashMap<String, ProfileField> fieldByName = new LinkedHashMap<String, ProfileField>();

	public static class Group
	{
		public Group()
		{

		}

		public Group(String name)
		{

			this.name = name;
		}

		private String name;

		/**
		 * Child groups and fields are kept in the order they appear in the XML.
		 */
		private ArrayList<Group> subGroups = new ArrayList<Group>();
		private ArrayList<ProfileField> fields = new ArrayList<ProfileField>();

		public String getName()
		{

			return name;
		}

		public String getTitle(Locale locale, ProfileTemplate template)
		{

			// The group name is the localization key, resolved against the template's class.
			return MyLocalizable.s(template.getClazz(), locale, name);
		}

		public ArrayList<Group> getSubGroups()
		{

			return subGroups;
		}

		public ArrayList<ProfileField> getFields()
		{

			return fields;
		}

		/**
		 * Non-static so that subGroups and fields refer to the Group being filled; each nested
		 * group gets its own handler through group.new Handler, which makes parsing recurse one
		 * level per group element.
		 */
		private class Handler extends ElementHandlerAdapter
		{
			private ProfileTemplate template;

			public Handler(ProfileTemplate template)
			{

				this.template = template;
			}

			@Override
			public IElementHandler startChildElement(String tagName, Attributes attributes)
			{

				if ("group".equals(tagName))
				{
					Group group = new Group(attributes.getValue("name"));
					subGroups.add(group);
					return group.new Handler(template);
				}
				else
					if ("field".equals(tagName))
					{
						// Only the exact string "true" turns on required or multiple; a missing or
						// other value gives false.
						ProfileField field = new ProfileField(attributes.getValue("name"), attributes
						                .getValue("type"), attributes.getValue("default"), "true"
						                .equals(attributes.getValue("required")),
						                "true".equals(attributes.getValue("multiple")));
						template.fieldByName.put(field.getName(), field);
						fields.add(field);
						// Field elements take no children, so their content is handed to a handler
						// that does nothing.
						return NOP;
					}
					else
						throw unexpectedTag(tagName);
			}

		}

	}

	/**
	 * The root group has no name, so putString skips it when building i18n keys.
	 */
	private Group rootGroup = new Group();

	public static ProfileTemplate getTemplate(final Class<?> clazz)
	{

		return profilesCache.getObjectFromCache(clazz.getName(),
		                new SoftCache.ObjectBuilder<ProfileTemplate>() {

			                @Override
			                public ProfileTemplate build() throws RuntimeException
			                {

				                // The resource is looked up relative to the class, e.g. a class
				                // Foo reads "Foo.ptpl.xml".
				                return load(ResourceManager.getInputStream(ClassUtils
				                                .getShortClassName(clazz) + ".ptpl.xml", clazz),
				                                clazz);
			                }

		                });
	}

	private static ProfileTemplate load(InputStream stream, Class<?> clazz)
	{

		ProfileTemplate template = new ProfileTemplate(clazz);
		// The outer handler must see the profileTemplate element before any group or field is
		// parsed.
		RecursiveDescentSaxHandler.parse(stream, template.new Handler());
		return template;
	}

	private class Handler extends ElementHandlerAdapter
	{

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes)
		{

			if ("profileTemplate".equals(tagName))
			{
				return rootGroup.new Handler(ProfileTemplate.this);
			}
			else
				throw unexpectedTag(tagName);
		}

	}

	public boolean hasDefaultValue(String name)
	{

		ProfileField field = fieldByName.get(name);
		// False both for an unknown name and for a field whose default is null.
		return field != null && (field.getDefaultValue() != null);
	}

	public Object getDefaultValue(String name)
	{

		ProfileField field = fieldByName.get(name);
		return field != null ? field.getDefaultValue() : null;
	}

	public ProfileField getField(String name)
	{

		return fieldByName.get(name);
	}

	public Collection<ProfileField> getAllFields()
	{

		return fieldByName.values();
	}

	/**
	 * Merges the template's names into the properties file beside the class: existing values are
	 * kept, missing keys are added with generated text, and keys the template no longer produces
	 * are removed before the file is written back.
	 */
	public void updateI18nFile() throws IOException
	{

		Properties properties = new Properties();
		String pfile = ResourceManager.getCodeBase(clazz) + ClassUtils.getLocalClassPath(clazz)
		                + "/i18n.properties";
		if (new File(pfile).isFile())
		{
			InputStream stream = null;
			try
			{
				stream = new BufferedInputStream(new FileInputStream(pfile));
				properties.load(stream);
			}
			finally
			{
				if (stream != null)
					stream.close();
			}
		}
		Properties fromTemplate = new Properties();
		putString(properties, fromTemplate, ClassUtils.getShortClassName(clazz));
		putString(properties, fromTemplate, ClassUtils.getShortClassName(clazz) + "-title");
		putProperties(properties, fromTemplate, rootGroup);
		// Removal goes through the iterator so the key set can be changed while it is being
		// walked.
		for (Iterator<Object> it = properties.keySet().iterator(); it.hasNext();)
		{
			Object key = it.next();
			if (!fromTemplate.containsKey(key))
			{
				System.out.println("removing key " + key);
				it.remove();
			}
		}
		OutputStream stream = null;
		try
		{
			stream = new BufferedOutputStream(new FileOutputStream(pfile));
			properties.store(stream, null);
		}
		finally
		{
			if (stream != null)
				stream.close();
		}

	}

	private void putProperties(Properties properties, Properties fromTemplate, Group group)
	{

		putString(properties, fromTemplate, group.getName());
		// Subgroups are visited before the group's own fields; order does not matter since only
		// the key sets are compared.
		for (Group g : group.subGroups)
			putProperties(properties, fromTemplate, g);
		for (ProfileField t : group.fields)
		{
			putString(properties, fromTemplate, t.getName());
			// For enum-typed fields each constant's toString() also becomes a key.
			if (t.getType().isEnum())
				for (Enum v : (Enum[]) t.getType().getEnumConstants())
					putString(properties, fromTemplate, v.toString());
		}
	}

	private void putString(Properties properties, Properties fromTemplate, String fieldName)
	{

		if (fieldName == null)
			return;
		// Every name is recorded here, even when the file already has it, because pruning compares
		// against this set.
		fromTemplate.put(fieldName, CaseType.titleCase.applySentence(StringUtils
		                .xX_toLowercase(fieldName)));
		// A value already in the file wins, so hand-edited translations are not overwritten.
		if (properties.get(fieldName) != null)
			return;
		System.out.println("adding " + fieldName);
		properties.put(fieldName, CaseType.titleCase.applySentence(StringUtils
		                .xX_toLowercase(fieldName)));
	}

	@Override
	public String getTitle(Locale locale)
	{

		return MyLocalizable.s(clazz, locale, ClassUtils.getShortClassName(clazz));
	}

	private static SoftCache profilesCache = new SoftCache();

	/**
	 * Shared by every template: holds the profile name arrays from profiles() and the profiles
	 * registered under class-name#profile-name keys.
	 */
	private static SoftCache cache = new SoftCache();

	public Profile getLastProfile()
	{

		String lastProfile = OptionsCache.get(ProfilePanel.class, "lastProfile_" + getName(),
		                null);
		// Falls back to "default" when no profile was remembered or the remembered one no longer
		// exists; profiles() always contains "default", so getProfile gets a listed name.
		if (lastProfile == null
		                || !ArrayUtils.contains(lastProfile, profiles(getName())))
			lastProfile = "default";
		return getProfile(lastProfile);
	}

	public static String[] profiles(final String templateName)
	{

		return cache.getObjectFromCache(templateName, new SoftCache.ObjectBuilder<String[]>() {
			@Override
			public String[] build() throws RuntimeException
			{

				String[] list = new File(Profile.getProfileDir() + "/" + templateName)
				                .list(new FileFilter("*.profile.xml"));
				// File.list returns null when the directory is missing or unreadable; that is
				// treated as no profiles.
				if (list == null)
					list = new String[] {};
				list = CollectionUtils.transformArray(list,
				                new CollectionUtils.Transformer<String, String>() {
					                @Override
					                public String transform(String value)
					                {

						                return StringUtils.removeTail(value, ".profile.xml");
					                }

				                }, String.class);
				// Sorting happens before "default" is inserted, e.g. "b.profile.xml" and
				// "a.profile.xml" give ["default", "a", "b"]; a "default.profile.xml" on disk is
				// sorted in with the rest instead.
				Arrays.sort(list);
				if (!ArrayUtils.contains("default", list))
					list = ArrayUtils.insertValue(0, list, "default");
				return list;
			}
		});
	}

	public Profile getProfile(String profileName)
	{

		try
		{
			return Profile.load(this, profileName);
		}
		catch (IOException e)
		{
			// IOException is checked, so it is wrapped to keep this method free of a throws
			// clause.
			throw Exceptions.wrap(e);
		}
	}

	private String getCacheKey(String profileName)
	{

		// The class name keeps equal profile names from different templates apart, e.g.
		// "com.x.Foo#default".
		return getClazz().getName() + "#" + profileName;
	}

	public void register(Profile profile)
	{

		cache.register(getCacheKey(profile.getName()), profile);
	}

	public Profile newProfile(String name)
	{

		Profile profile = new Profile(this, name);
		register(profile);
		// Flushing drops the cached name arrays so the next profiles() call lists the directory
		// again.
		cache.flush();
		return profile;
	}

	public void deleteProfile(String name)
	{

		// The file is removed first, then the cache is flushed so the list no longer shows the
		// name.
		Profile.getProfileFileName(this, name).delete();
		cache.flush();
	}

	public Profile newProfile()
	{

		// A profile with a null name is neither registered nor added to the cache.
		Profile profile = new Profile(this, null);
		return profile;
	}

}
