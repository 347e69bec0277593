/*
 * Stateless static string helpers: replacement, padding, joining a Vector forwards or backwards,
 * splitting on one character, writing an XML element, a partly case-insensitive search, length
 * capping and stripping a package prefix. The methods are independent, except that
 * getClassName(Class) passes its name on to getClassName(String).
 */
package se.evvitor.sttmobile.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Utility methods for strings.
 *
 */
public class StringUtil {
    /**
     * Matches are found left to right without overlap, and each search resumes just past the
     * previous match, so replace("aaa", "aa", "b") gives "ba" and replacement text is never
     * rescanned.
     */
    public static String replace(String _text, String _searchStr, String _replacementStr)
     {
     // String buffer to store str
     StringBuilder sb = new StringBuilder();
  
     // Search for search
        int searchStringPos = _text.indexOf(_searchStr);
     int startPos = 0;
        int searchStringLength = _searchStr.length();
  
     // Iterate to add string
     while (searchStringPos != -1)
     {
     sb.append(_text.substring(startPos, searchStringPos)).append(_replacementStr);
     startPos = searchStringPos + searchStringLength;
     searchStringPos = _text.indexOf(_searchStr, startPos);
     }
  
     // Create string
     sb.append(_text.substring(startPos, _text.length()));
     return sb.toString();
     }
	

	/**
	 * The sign of padlen picks the side and its absolute value the target length: pad("7", -3,
	 * "0") gives "007" and pad("7", 3, "0") gives "700". A string already long enough is returned
	 * unchanged and is never cut.
	 */
	public static String pad(Object str, int padlen, String pad)
	// Method adds an amount of charcters at the beginning or the end of a string : String.pad
	{
		String padding = new String();
		int len = (Math.abs(padlen) - str.toString().length());
			if (len < 1)
				return str.toString();
			// A multi-character pad is repeated len times and overshoots the target: pad("7", 3,
			// "ab") gives "7abab".
			for (int i = 0; i < len; i++)
				padding += pad;
		return padlen < 0 ? padding + str : str + padding;
	}
	/*
	*   Creates a string based on a vector
	*@param s Vector to join
	*@param delimiter Token which separate the elements
	*@return A string in which each element of the vector 
	*         is separated with a delimiite
	*/
   public static String join(Vector<?> s, String delimiter) {
      StringBuilder buffer = new StringBuilder();
      
      // The body runs at most once, because the inner loop drains the enumeration. The first
      // element is appended as is, so a leading null becomes "null", while later nulls are dropped
      // together with their delimiter: [a, null, b] gives "a,b".
      for (Enumeration<?> e = s.elements() ; e.hasMoreElements();) {
    	  buffer.append(e.nextElement());
         
         while (e.hasMoreElements()) {
        	  Object element = e.nextElement();
        	  
        	  if (element != null) {
	            buffer.append(delimiter);
	            buffer.append(element);
            }
         }
      }
      return buffer.toString();
   }
   
	/**
	 * Creates a string based on a vector in reverse order
	 * 
	 * @param s
	 *            Vector to join
	 * @param delimiter
	 *            Token which separate the elements
	 * @return A string in which each element of the vector is separated with a
	 *         delimiite in reverse order
	 */
   public static String joinReverse(Vector<String> s, String delimiter) {
	      StringBuilder buffer = new StringBuilder();
	      
	      // Counts down from the last index, so [a, b, c] with "," gives "c,b,a"; nulls are not
	      // skipped and appear as "null".
	      int i = s.size();
	      while (i > 0) {
	    	    i--;
	    	    buffer.append(s.elementAt(i));
	            
	            while (i > 0) {
	            	i--;
		            buffer.append(delimiter);
		            buffer.append(s.elementAt(i));
	           }
	        }
	      return buffer.toString();
	   }

	/*
	*   Creates a array of strings based on a string and a delimiter 
	*/
   public static String[] split(String str, char c) {
          // The source string.
          String s = str.trim();
          String[] array;
          // Empty or all-whitespace input yields a zero-length array.
          if (s.length() == 0) {
                  array = new String[0];
          } else {
                  // We know N with certainty.
                  int length = s.length();
            // Sizes the array exactly: one token plus one for each delimiter not in the last
            // position, so "a,b,c" counts 3 and "a,b," counts 2.
            int count = 1;
            for (int i = 0; i < length; i++) {
                if (c == s.charAt(i)) {
                        if (i != length - 1) {
                                count++;
                        }
                }
            }
            // Tokens.
            array = new String[count];
            int last = 0;
            int first = 0;
            int i = 0;
            int j = 0;
            // Tokens closed by a delimiter are trimmed, and consecutive delimiters yield empty
            // strings: "a,,b" gives "a", "", "b".
            while (i < length) {
                if (c == s.charAt(i)) {
                        last = i;
                        array[j++] = s.substring(first, last).trim();
                        first = last + 1;
                }
                i++;
            }
            // Check if the last part is passed.
            if (length == 1 || last != length - 1) {
                // The final remainder is not trimmed, so "a, b, c" ends in " c". It is skipped
                // after a trailing delimiter, and the length == 1 test keeps a lone character,
                // where last stays 0.
                array[j++] = s.substring(first, length);
            }
          }
          return array;
    }
	/*
	* Appends a xml-tag to a given buffer.
	*     XML-tag with value is returned <tag>value</tag>
	* 
	* @param buf
	    *          The string buffer to append to.
	* @param tag
	    *         The XML tag.
	* @param value
	    *         The XML tags value.
	*************************************************************/
	public static void appendTagToBuffer(StringBuilder buf, String tag, String value) {
		// Neither tag nor value is escaped, and a null value is written as "null".
		buf.append('<').append(tag).append('>').append(value).append("</").append(tag).append('>');
	}
	/**
	 * Check the string source contains key
	 * 
	 * @param source: Source string to searh in
	 * @param key: String to search for
	 * @return True if souce contains key
	 */
	public static boolean contains(String source, String key) {
		// Only source is lowercased, so contains("Hello", "hell") is true but contains("Hello",
		// "Hell") is false; a null source returns false.
		return source != null && source.toLowerCase().indexOf(key) != -1;
	}
	
	/**
	 * Extracts a substring of specified maximal length, compared to
	 * String.substring() this method won't crash on a too long string, i.e.
	 * <pre>
	 * limit("12345678", 5) = "12345"
	 * limit("123", 5) = "123"
	 * </pre>
	 * 
	 * @param src
	 *            to extract from
	 * @param maxLen
	 *            maximal length
	 * @return substring
	 */
	public static String limit(String src, int maxLen) {
		return src.substring(0, Math.min(src.length(), maxLen));
	}
	
	/**
	 * Return the class name part of a class FQN.
	 *
     * @return name of class, for example getClassName("a.b.MyClass") = "MyClass"
	 * */
	public static String getClassName(String fullClassName) {
	    // Without a dot, lastIndexOf gives -1 and the whole string is returned.
	    int lastDotIndex = fullClassName.lastIndexOf('.');
	    return fullClassName.substring(lastDotIndex + 1);
	}

    /**
	 * Return the class name part of a class FQN.
	 *
     * @param c the class
	 * @return name of class, for example "MyClass" for a.b.MyClass
	 * */
	public static String getClassName(Class<Object> c) {
		
		String fullClassName= c.getName();
		return getClassName(fullClassName);
	}
}
