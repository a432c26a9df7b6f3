package norvetix.instance;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * This class gathers some general purpose static methods.
 */
public class Toolkit {

	// ************************************************************************
	// ***** Names of classes and packages
	// ************************************************************************

	/**
	 * Drops the first component of the specified qualified name: "norvetix.propagation.forward.ArcConsistency" gives
	 * "propagation.forward.ArcConsistency". A name with a single component is returned as it is.
	 */
	private static String dropFirstComponent(String name) {
		// With no '.', indexOf gives -1 and the whole name is returned; "a.b.C" gives "b.C".
		return name.substring(name.indexOf('.') + 1);
	}

	/**
	 * Returns the name of the specified class relatively to its first package: the name of norvetix.propagation.forward.ArcConsistency
	 * is "propagation.forward.ArcConsistency". Class names in the configuration files are given in this form.
	 */
	public static String getRelativeClassNameOf(Class<?> clazz) {
		return dropFirstComponent(clazz.getName());
	}

	/**
	 * Returns the name of the package of the specified class relatively to its first package: for problems.XSax.Problem0, it is "XSax".
	 */
	public static String getRelativeParentPackageNameOf(Class<?> clazz) {
		// A class directly in "norvetix" gives "norvetix", since that package name has no '.'.
		return dropFirstComponent(clazz.getPackage().getName());
	}

	// ************************************************************************
	// ***** Files
	// ************************************************************************

	/**
	 * Adds to the specified list the names of the files (in alphabetical order, subdirectories included) of the specified directory that
	 * are accepted by the specified filter, as long as the list holds less than max names.
	 */
	public static void selectInDirectory(List<String> fileNames, File directory, int max, FileFilter filter) {
		File[] files = directory.listFiles();
		if (files == null)
			return;
		// File sorts by pathname, so each directory is read in name order; case sensitivity
		// follows the platform.
		Arrays.sort(files);
		for (File file : files) {
			// Checked before each entry, and so also after a subdirectory returns; the list never
			// exceeds max, and a max of 0 or less adds nothing.
			if (fileNames.size() >= max)
				return;
			if (file.isDirectory())
				selectInDirectory(fileNames, file, max, filter);
			else if (filter.accept(file))
				fileNames.add(file.getPath());
		}
	}

	// ************************************************************************
	// ***** Memory
	// ************************************************************************

	/**
	 * Returns the specified number of bytes in a readable form, e.g. "512K", "23.4M" or "1.2G".
	 */
	private static String formatSize(long size) {
		// 1073741824 bytes give "1.0G"; 1572864 give "1.5M". Below 1M the kilobytes are truncated:
		// 1023 bytes give "0K". Locale.ROOT keeps '.' as the decimal separator.
		if (size >= 1024L * 1024 * 1024)
			return String.format(Locale.ROOT, "%.1fG", size / (1024.0 * 1024 * 1024));
		if (size >= 1024L * 1024)
			return String.format(Locale.ROOT, "%.1fM", size / (1024.0 * 1024));
		return (size / 1024) + "K";
	}

	/**
	 * @return the memory currently used by the virtual machine, in a readable form (e.g. "23.4M")
	 */
	public static String getFormattedUsedMemorySize() {
		Runtime runtime = Runtime.getRuntime();
		// Used memory is the allocated heap minus its free part.
		return formatSize(runtime.totalMemory() - runtime.freeMemory());
	}

	/**
	 * @return the used, free, allocated and maximal memory of the virtual machine
	 */
	public static String getMemoryInformation() {
		Runtime runtime = Runtime.getRuntime();
		// Each value is read separately, so used plus free may differ slightly from allocated.
		return "used=" + formatSize(runtime.totalMemory() - runtime.freeMemory()) + " free=" + formatSize(runtime.freeMemory()) + " allocated="
				+ formatSize(runtime.totalMemory()) + " max=" + formatSize(runtime.maxMemory());
	}

	// ************************************************************************
	// ***** Strings
	// ************************************************************************

	/**
	 * @return the long represented by the specified string, or null if the string does not represent a long
	 */
	public static Long parseLong(String s) {
		try {
			// A null string also throws NumberFormatException and gives null.
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return the int represented by the specified string (NumberFormatException if there is none)
	 */
	public static int parseInteger(String s) {
		return Integer.parseInt(s);
	}

	/**
	 * @return true if the specified string represents an int
	 */
	public static boolean isInteger(String s) {
		try {
			// Out-of-range values such as "2147483648", and null, give false.
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Returns the specified string where a whitespace is inserted before and after each occurrence of any character of the specified set:
	 * with "()," eq(X0,X1) gives "eq ( X0 , X1 )".
	 */
	public static String insertWhitespaceAround(String s, String characters) {
		// The capacity is an estimate; the builder grows if needed. Adjacent characters of the set
		// give two spaces between them, so results should be split on runs of whitespace.
		StringBuilder sb = new StringBuilder(s.length() * 2);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (characters.indexOf(c) != -1)
				sb.append(' ').append(c).append(' ');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	// ************************************************************************
	// ***** Arrays
	// ************************************************************************

	/**
	 * @return an array of length size whose values are first, first+1, ...
	 */
	public static int[] buildIntArrayWithIncrementalValues(int size, int first) {
		int[] t = new int[size];
		for (int i = 0; i < size; i++)
			t[i] = first + i;
		return t;
	}

	/**
	 * Compares two int arrays in lexicographic order (a proper prefix comes first).
	 */
	public static final Comparator<int[]> lexicographicComparator = new Comparator<int[]>() {
		public int compare(int[] t1, int[] t2) {
			for (int i = 0; i < Math.min(t1.length, t2.length); i++)
				if (t1[i] != t2[i])
					return t1[i] < t2[i] ? -1 : 1;
			// {1,2} comes before {1,2,0}; lengths are non-negative, so this difference cannot
			// overflow.
			return t1.length - t2.length;
		}
	};
}
