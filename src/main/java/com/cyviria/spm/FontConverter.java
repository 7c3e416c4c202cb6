/*
 * Converts Myanmar text between Unicode and Zawgyi. Two transliterators, one per direction, are
 * built once when the class loads and reused by every call.
 */
package com.cyviria.spm;

import com.google.myanmartools.TransliterateU2Z;
import com.google.myanmartools.TransliterateZ2U;

/**
 * Converts Myanmar text between the Unicode and Zawgyi encodings.
 */
public class FontConverter {
    private static final TransliterateU2Z U2Z = new TransliterateU2Z("Unicode to Zawgyi");
    private static final TransliterateZ2U Z2U = new TransliterateZ2U("Zawgyi to Unicode");

    public static String uni2zg(String input) {
        return U2Z.convert(input);
    }

    public static String zg2uni(String input) {
        return Z2U.convert(input);
    }
}
