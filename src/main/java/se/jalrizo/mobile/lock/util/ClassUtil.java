package se.jalrizo.mobile.lock.util;

public class ClassUtil {

	/**
	 * Returns simple name for a class. The simple name is obtained by returning what is behind the last period.
	 * 
	 * @param fullClassName The full class name, for example
	 * "se.jalrizo.sttmobile.SomeClass
	 * @return "SomeClass"
	 */
	public static String getClassName(String fullClassName) {
		// When there is no dot, lastIndexOf returns -1, so substring(0) returns the whole name
		// unchanged, e.g. "Foo" gives "Foo".
		int lastDotIndex = fullClassName.lastIndexOf('.');
		return fullClassName.substring(lastDotIndex+1);
	}
	
	/**
	 * Returns simple name for a class. The simple name is obtained by returning what is behind the last period.
	 * 
	 * @param c Class to extract simple name from
	 */
	public static String getClassName(Class c) {
		// For nested classes getName uses '$', so "a.b.Outer$Inner" yields "Outer$Inner" rather
		// than "Inner".
		String fullClassName = c.getName();
		return getClassName(fullClassName);		
	}

	/**
	 * Returns simple name for a class. The simple name is obtained by returning what is behind the last period.
	 * 
	 * @param o Instance of object to extract simple name from
	 */
	public static String getClassName(Object o) {
		return getClassName(o.getClass());
	}

}
