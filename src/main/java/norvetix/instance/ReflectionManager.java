package norvetix.instance;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * This class allows to build objects and to inspect classes by reflection. Class names in configuration files are relative to
 * the root package of the library (see Toolkit.getRelativeClassNameOf).
 */
public class ReflectionManager {

	/** The root package of the library, e.g. "norvetix". */
	private static final String ROOT_PACKAGE = ReflectionManager.class.getName().substring(0, ReflectionManager.class.getName().indexOf('.'));

	// ************************************************************************
	// ***** Instances
	// ************************************************************************

	private static Object buildInstanceOf(Class<?> clazz) {
		try {
			// Only a constructor without parameter is used.
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			// Allows private and package-private constructors.
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			// ReflectiveOperationException covers a missing constructor, an abstract class and a
			// constructor that throws; all are reported as IllegalArgumentException.
			throw new IllegalArgumentException("Cannot build an instance of " + clazz.getName() + " : " + e, e);
		}
	}

	/**
	 * Builds an object of the class with the specified fully qualified name, using its constructor without parameter.
	 */
	public static Object getInstanceOf(String className) {
		try {
			// Class.forName also runs the static initializers of the class.
			return buildInstanceOf(Class.forName(className));
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Class " + className + " not found", e);
		}
	}

	/**
	 * Builds an object of the class with the specified name, using its constructor without parameter. The name is relative to the root
	 * package of the library (e.g. "propagation.forward.ArcConsistency") or fully qualified. The class must inherit from the specified
	 * root class.
	 */
	public static Object getInstanceOf(String className, Class<?> rootClass) {
		Class<?> clazz = null;
		// The relative name is tried first, so when both a relative and a fully qualified reading
		// exist, the class under the root package wins.
		for (String name : new String[] { ROOT_PACKAGE + "." + className, className })
			try {
				clazz = Class.forName(name);
				break;
			} catch (ClassNotFoundException e) {
			}
		if (clazz == null)
			throw new IllegalArgumentException("Class " + className + " not found");
		// Checked before building, so a class of the wrong kind is never instantiated.
		if (!rootClass.isAssignableFrom(clazz))
			throw new IllegalArgumentException("Class " + className + " does not inherit from " + rootClass.getName());
		return buildInstanceOf(clazz);
	}

	// ************************************************************************
	// ***** Searching classes, methods and constructors
	// ************************************************************************

	/**
	 * Adds to the specified set the names of the classes found in the specified directory (of the class path), whose package is
	 * the specified one (in the form "norvetix/...").
	 */
	private static void collectClassNamesIn(File directory, String path, TreeSet<String> classNames) {
		// listFiles returns null when the path is not a readable directory; this is treated as
		// empty.
		File[] files = directory.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				collectClassNamesIn(file, path + file.getName() + "/", classNames);
			else if (file.getName().endsWith(".class"))
				classNames.add((path + file.getName()).replace('/', '.').replace(".class", ""));
		}
	}

	/**
	 * Returns the names of the classes (nested classes included) of the root package of the library and of its subpackages, found in
	 * the directories and jar files holding this package.
	 */
	private static TreeSet<String> collectClassNamesOfLibrary() {
		TreeSet<String> classNames = new TreeSet<String>();
		try {
			// getResources returns every class path entry holding the root package, directories
			// and jars alike.
			Enumeration<URL> urls = ReflectionManager.class.getClassLoader().getResources(ROOT_PACKAGE);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if (url.getProtocol().equals("file"))
					collectClassNamesIn(new File(url.toURI()), ROOT_PACKAGE + "/", classNames);
				else if (url.getProtocol().equals("jar")) {
					String s = url.getPath(); // file:/.../x.jar!/norvetix
					// The part before "!/" is the URL of the jar file itself; the jar is closed
					// when its entries are read.
					try (JarFile jar = new JarFile(new File(new URL(s.substring(0, s.indexOf("!/"))).toURI()))) {
						for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
							String name = entries.nextElement().getName();
							// Entries outside the root package are ignored.
							if (name.startsWith(ROOT_PACKAGE + "/") && name.endsWith(".class"))
								classNames.add(name.replace('/', '.').replace(".class", ""));
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			// URISyntaxException arises when a URL cannot be turned into a URI.
			throw new IllegalStateException("Cannot list the classes of package " + ROOT_PACKAGE, e);
		}
		return classNames;
	}

	/**
	 * Returns the classes of the library (in the alphabetical order of their names) which inherit from the specified root class
	 * (the root class included), have all the specified required modifiers (e.g. Modifier.PUBLIC) and none of the specified
	 * forbidden modifiers (e.g. Modifier.ABSTRACT).
	 */
	public static Class<?>[] searchClassesInheritingFrom(Class<?> rootClass, int requiredModifiers, int forbiddenModifiers) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (String className : collectClassNamesOfLibrary()) {
			Class<?> clazz;
			try {
				// false: classes are loaded without running their static initializers. Throwable
				// is caught because loading can fail with linkage errors, which are not
				// exceptions.
				clazz = Class.forName(className, false, ReflectionManager.class.getClassLoader());
			} catch (Throwable e) {
				continue; // a class that cannot be loaded is not a candidate
			}
			int modifiers = clazz.getModifiers();
			// isAssignableFrom is reflexive, so the root class itself is kept. A mask of 0
			// requires or forbids nothing.
			if (rootClass.isAssignableFrom(clazz) && (modifiers & requiredModifiers) == requiredModifiers && (modifiers & forbiddenModifiers) == 0)
				classes.add(clazz);
		}
		// The TreeSet yields the names in alphabetical order, hence the order of the result.
		return classes.toArray(new Class<?>[classes.size()]);
	}

	/**
	 * Returns, for each specified class, the first method declared by this class with the specified name and all the specified
	 * modifiers (e.g. Modifier.STATIC), or null if there is none.
	 */
	public static Method[] searchMethods(Class<?>[] classes, String methodName, int requiredModifiers) {
		Method[] methods = new Method[classes.length];
		for (int i = 0; i < classes.length; i++)
			for (Method method : classes[i].getDeclaredMethods())
				if (method.getName().equals(methodName) && (method.getModifiers() & requiredModifiers) == requiredModifiers) {
					// Allows private methods to be invoked.
					method.setAccessible(true);
					methods[i] = method;
					break;
				}
		return methods;
	}

	/**
	 * Returns, for each specified class, the first constructor declared by this class with all the specified modifiers (e.g.
	 * Modifier.PUBLIC), or null if there is none.
	 */
	public static Constructor<?>[] searchFirstConstructors(Class<?>[] classes, int requiredModifiers) {
		Constructor<?>[] constructors = new Constructor<?>[classes.length];
		for (int i = 0; i < classes.length; i++)
			for (Constructor<?> constructor : classes[i].getDeclaredConstructors())
				if ((constructor.getModifiers() & requiredModifiers) == requiredModifiers) {
					constructors[i] = constructor;
					break;
				}
		return constructors;
	}

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/**
	 * Returns the fields declared by the class of the specified object, except static and synthetic ones (such as the reference to
	 * the enclosing instance of an inner class), in the order of declaration.
	 */
	private static List<Field> getDeclaredFieldsOf(Object object) {
		List<Field> fields = new ArrayList<Field>();
		// A null object gives no fields: an empty description and an empty concatenation.
		if (object != null)
			for (Field field : object.getClass().getDeclaredFields())
				if (!field.isSynthetic() && !Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					fields.add(field);
				}
		return fields;
	}

	private static String getValueOf(Field field, Object object) {
		try {
			// A null value gives "null".
			return String.valueOf(field.get(object));
		} catch (IllegalAccessException e) {
			// Every field was made accessible by getDeclaredFieldsOf before this call.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns, for each field declared by the class of the specified object (private ones included), an array {name, value}.
	 */
	public static String[][] getDescriptionOfDeclaredFieldsOf(Object object) {
		List<Field> fields = getDeclaredFieldsOf(object);
		String[][] description = new String[fields.size()][];
		for (int i = 0; i < description.length; i++)
			description[i] = new String[] { fields.get(i).getName(), getValueOf(fields.get(i), object) };
		return description;
	}

	/**
	 * Returns the values of the fields declared by the class of the specified object (private ones included), separated by a
	 * whitespace, in the order of declaration (e.g. "50 200 4 7").
	 */
	public static String getStringConcatenationOfDeclaredFieldsOf(Object object) {
		StringBuilder sb = new StringBuilder();
		for (Field field : getDeclaredFieldsOf(object))
			sb.append(sb.length() > 0 ? " " : "").append(getValueOf(field, object));
		return sb.toString();
	}
}
