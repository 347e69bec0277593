package se.jalrizo.mobile.lock.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The StringUtil class is used to carry out batch processing of Strings as well as provide a number of key String
 * operations not found in the core j2me libraries.
 * 
 */
public class StringUtil {

    /**
     * Replaces all occurrances of a substring of one string with a substring of a second string. Loops through the
     * source String splitting it by the search String and reconstructing with the replacement String.
     * 
     * If the search String is empty, the text passed in is returned.
     * 
     * @param _text
     * @param _searchStr
     * @param _replacementStr
     * @return A new String after replacing the _searchStr substrings with _replacementStr substrings
     */
    public static String replace(String _text, String _searchStr, String _replacementStr) {
        // Without this guard indexOf("") would match at every position and the loop would never
        // advance.
        if (_searchStr.length() == 0) {
            return _text;
        }
        StringBuilder sb = new StringBuilder();
        int searchStringPos = _text.indexOf(_searchStr);
        int startPos = 0;
        int searchStringLength = _searchStr.length();

        while (searchStringPos != -1) {
            sb.append(_text.substring(startPos, searchStringPos)).append(_replacementStr);
            // Matching resumes after the replaced occurrence, so overlapping matches are not
            // replaced and replacement text is never rescanned.
            startPos = searchStringPos + searchStringLength;
            searchStringPos = _text.indexOf(_searchStr, startPos);
        }

        // Place the remainder of the string in the buffer.
        sb.append(_text.substring(startPos, _text.length()));

        return sb.toString();
    }

    public static String pad(Object str, int padlen, String pad) {
        String padding = new String();
        String s;
        // number of pad strings needed; a negative padlen pads on the left
        int len = Math.abs(padlen) - str.toString().length();
        // Strings already at or beyond the target width are returned untouched, never truncated.
        if (len < 1) {
            s = str.toString();
        } else {
            for (int i = 0; i < len; i++) {
                // If pad is longer than one char the result exceeds |padlen|, since len counts pad
                // strings, not chars.
                padding += pad;
            }
            s = (padlen < 0) ? (padding + str) : (str + padding);
        }
        return s;
    }


    public static String join(Vector s, String delimiter) {
        StringBuilder buffer = new StringBuilder();
        Enumeration e = s.elements();
        // the first element is written without a leading delimiter
        if (e.hasMoreElements()) {
            // A null first element is still appended as "null"; later null elements are skipped
            // with their delimiter.
            buffer.append(e.nextElement());
            while (e.hasMoreElements()) {
                Object element = e.nextElement();
                if (element != null) {
                    buffer.append(delimiter).append(element);
                }
            }
        }
        return buffer.toString();
    }

    public static String joinReverse(Vector s, String delimiter) {
        StringBuilder buffer = new StringBuilder();
        for (int i = s.size() - 1; i >= 0; i--) {
            // the first element is written without a leading delimiter
            buffer.append(s.elementAt(i));
            // The inner loop consumes every remaining index, so the outer loop body runs at most
            // once; an empty vector gives "".
            for (i--; i >= 0; i--) {
                buffer.append(delimiter).append(s.elementAt(i));
            }
        }
        return buffer.toString();
    }
    
    /**
     * Splits the supplied String into a string array using the char supplied as the delimiter
     * 
     * @param str The input string
     * @param c The delimiting character; eg. ','
     * @return The input str supplied split by character c such that the delimiting character c removed and the input
     *         split into any number of sub Strings
     */
    public static String[] split(String str, char c) {
        String s;
        String[] array;
        int i, j;
        // The input is trimmed first, so leading or trailing whitespace never produces elements.
        int length = ((s = str.trim()).length());
        if (length == 0) {
            return new String[0];
        }
        // include b's in count while last char is not b
        int count = 1;
        int first = 0, last = 0;
        /* Count how many elements are in the array */
        for (i = 0; i < length; i++) {
            /* We found one ! */
            if ((c == s.charAt(i)) && ((i != (length - 1)) || (length == 1))) {
                /* Add it to the count */
                count++;
            }
        }
        /* Create array to the right size */
        array = new String[count];
        /* Copy all elements */
        for (i = 0, j = 0; i < length; i++) {
            if (c == (s.charAt(i))) {
                /* We found one, copy from where we are to here */
                last = i;
                // Each inner element is trimmed, but the final element written below is not.
                array[j++] = s.substring(first, last).trim();
                /* Remember where to start next time */
                first = last + 1;
            }
        } 
        // A single-char string that is the delimiter itself still gets one element here, the empty
        // substring after it.
        if ((length == 1) || (last != (length - 1))) { // s = ";;;;"
            /* We are now at the end of the string, make one last pass for the last element */
            array[j++] = s.substring(first, length);
        }
        return(array);
    }
    
    /**
     * Check whether key is contained in source, performing a lowercase match.
     */
    public static boolean contains(String source, String key) {
    	// Only source is lower-cased; key must already be lower case or an upper-case key never
    	// matches.
    	return (source != null && source.toLowerCase().indexOf(key) != -1);
    }

    /**
     * Limit a string. Use this method to avoid index out of bounds exceptions.
     *
     * @param src Input string
     * @param maxLen Maximum number of chars allowed.
     * @return limited string (if longer than maxLen)
     */
    public static String limit(String src, int maxLen) {
        // maxLen must be non-negative; a negative value makes substring throw.
        return src.substring(0, Math.min(src.length(), maxLen));
    }    
    
    /**
     * Returns simple name for a class. The simple name is obtained by returning what is behind the last period.
     * 
     * @param fullClassName The full class name, for example
     * "se.jalrizo.sttmobile.SomeClass
     * @return "SomeClass"
     */
    public static String getClassName(String fullClassName) {
        int lastDotIndex = fullClassName.lastIndexOf('.');
        return fullClassName.substring(lastDotIndex + 1);
    }
    
    /**
     * Returns simple name for a class. The simple name is obtained by returning what is behind the last period.
     * 
     * @param c Class to extract simple name from
     */
    public static String getClassName(Class c) {
        String fullClassName = c.getName();
        return getClassName(fullClassName);        
    } 
}
