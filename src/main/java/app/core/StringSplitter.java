/*
 * Splits a string at each delimiter and keeps empty segments as null, so positions are preserved
 * and the result has one more entry than there are delimiters. For example, "a^^b" split on '^'
 * gives "a", null, "b"; "a^" gives "a", null; and "" gives a single null.
 */
package app.core;

import java.util.Random;
import java.util.Vector;

public final class StringSplitter
{
    static {
        new Random();
    }

    public static String[] split(String source, char delimiter)
    {
        int startIdx = 0;
        Vector tokens = new Vector();
        
        for (int idx = source.indexOf(delimiter); idx >= 0; idx = source.indexOf(delimiter, startIdx)) {
            String segment;
            if ((segment = source.substring(startIdx, idx)).equals("")) {
                segment = null;
            }
            
            tokens.addElement(segment);
            startIdx = idx + 1;
        }
        
        String segment = source.substring(startIdx, source.length());
        
        if (segment.equals("")) {
            segment = null;
        }
        tokens.addElement(segment);
        String[] result = new String[tokens.size()];
        
        int i;
        for (i = 0; i < result.length; i++) {
            result[i] = (String) tokens.elementAt(i);
        }
        
        return result;
    }
}
