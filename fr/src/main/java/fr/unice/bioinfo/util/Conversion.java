package fr.unice.bioinfo.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * diverses routines de conversion
 */

public class Conversion {

    /**
     * transform a string of the form "id1;id2" into a list
     *
     * @param input     a string of indentifiers
     * @param separator the separator characters
     * @return a list object containing the extracted identifiers
     */
    public static List stringToList(String input, String separator) {
        List list = new ArrayList();
        // Each character of separator is a delimiter. Empty tokens are skipped, but a blank token
        // becomes "". For example, "a; ;b" with ";" gives [a, "", b].
        StringTokenizer st = new StringTokenizer(input, separator);
        while (st.hasMoreTokens()) {
            String ident = st.nextToken().trim();
            list.add(ident);
        }
        return list;
    }

    /**
     * transform a string of the form "id1;id2" into a set
     *
     * @param input     a string of indentifiers
     * @param separator the separator characters
     * @return a set object containing the extracted identifiers
     */
    public static Set stringToSet(String input, String separator) {
        Set set = new HashSet();
        // Same tokenizing as stringToList, but duplicates collapse and order is lost.
        StringTokenizer st = new StringTokenizer(input, separator);
        while (st.hasMoreTokens()) {
            String ident = st.nextToken().trim();
            set.add(ident);
        }
        return set;
    }

    /**
     * Encode a string containing some character reserved by XML.
     *
     * @param input the string to be encoded
     * @return the encoded String
     */
    public static String encodeInXML(String input) {
        // "&" must be replaced first; otherwise the "&" in "&lt;" would be encoded again. Only "&"
        // and "<" are encoded.
        String result = input.replaceAll("&", "&amp;");
        result = result.replaceAll("<", "&lt;");
        return result;
    }
}
