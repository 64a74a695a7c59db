/*
 * Static helpers for reflection on types and for deriving parts of class names.
 */
package org.jallerex.utils.lang;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

/**
 * Class to provide utility class/type transformations.
 */

@SuppressWarnings("unchecked")
public class ClassUtils
{
	/**
	 * Searches the interfaces declared by what, their super-interfaces and those of every
	 * superclass. What itself is never compared, so hasInterface(List.class, List.class) is false.
	 */
	public static boolean hasInterface(Class<?> what, Class<?> intr)
	{
		Class[] faces = what.getInterfaces();
		
		for (int i = 0; i < faces.length; i++)
		{
			if (faces[i].equals(intr)) return true;
			if (hasInterface(faces[i], intr)) return true;
		}
		
		Class sup = what.getSuperclass();
		
		if (sup != null) return hasInterface(sup, intr);
		
		return false;
	}
	
	
	/**
	 * Object is added up front because interfaces have no superclass and would otherwise miss it.
	 * With reflexive false the type itself is removed, so for Integer the set holds Number, Object
	 * and the interfaces of both.
	 */
	public static Set<Class<?>> getCompatibleTypes(Class<?> type, boolean reflexive)
	{
		HashSet<Class<?>> types = new HashSet<Class<?>>();
		types.add(Object.class);
		
		getCompatibleTypes(types, type);
		
		if (!reflexive) types.remove(type);
		
		return types; 
	}

	private static void getCompatibleTypes(HashSet<Class<?>> types, Class<?> type)
	{
		types.add(type);
		
		for (Class face : type.getInterfaces())
			getCompatibleTypes(types, face);
		
		Class<?> superClass = type.getSuperclass();
		
		if (superClass != null) 
			getCompatibleTypes(types, superClass);
			
	}

	
	
	
	public static String getLocalClassPath(Class cls)
	{
		return getLocalClassPath(cls.getName());
	}
	
	public static String getLocalClassPath(String className)
	{
		String pathName = className.replace('.','/');
		
		return PathUtils.getDir(pathName);
	}
	
	public static String getShortClassName(String className, String delim)
	{
		return StringUtils.getAfterLast(className, delim, className);
	}
	
	public static String getClassFileName(Class clazz)
	{
		return clazz.getName().replace('.', '/') + ".class";
	}
	
	public static String getShortClassName(Class clazz)
	{
		return getShortClassName(clazz, true);
	}
	
	public static String getShortClassName(Class clazz, boolean removeOuterClassName)
	{
		String shortName = StringUtils.getAfterLast(clazz.getName(), ".");
		
		if (removeOuterClassName)
		{
			// For "a.b.Outer$Inner" the text after the last dot is "Outer$Inner", and cutting at
			// the last '$' leaves "Inner".
			int lastIndex = shortName.lastIndexOf('$');
			
			if (lastIndex != -1)
				shortName = shortName.substring(lastIndex + 1);
		}
		
		return shortName;
	}
	
	
	
	
	
	public static String getShortClassName(String className)
	{
		return getShortClassName(className, ".");
	}
	
	public static String getPackageName(String className)
	{
		int x = className.lastIndexOf('.');
		
		return x != -1 ? className.substring(0, x) : null;
	}
		
	public static String getPackageName(Class clazz)
	{
		return getPackageName(clazz.getName());
	}



	public static <T> Constructor <T> getCtor(Class<T> clazz, Class... params)
	{
		try
		{
			return clazz.getConstructor(params);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Drops every type that is a proper supertype of another member, so {Object, Number, Integer}
	 * leaves Integer. When several remain, the first interface in set order wins. An empty input
	 * makes iterator().next() throw NoSuchElementException.
	 */
	public static Class<?> mostSpecificType(Set<Class<?>> types)
	{
		HashSet<Class<?>> nonLeaves = new HashSet<Class<?>>();
		
		for (Class<?> type : types)
		{
			nonLeaves.addAll(CollectionUtils.intersect(getCompatibleTypes(type, false), types));
		}
		
		Set<Class<?>> specificTypes = CollectionUtils.substract(types, nonLeaves);
		
		if (specificTypes.size() > 1)
			for (Class<?> c : specificTypes)
				if (c.isInterface())
					return c;
		
		return specificTypes.iterator().next();
	}

	/**
	 * A constant with its own body has an anonymous class enclosed by the enum. Any class that has
	 * an enclosing class is replaced by it.
	 */
	public static Class<Enum> getEnumClass(Class<Enum> clazz)
	{
		if (clazz.getEnclosingClass() != null)
			clazz = (Class<Enum>) clazz.getEnclosingClass();
		return clazz;
	}

}
