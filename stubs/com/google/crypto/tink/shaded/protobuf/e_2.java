// Stand-in for a string helper of the shaded library: joins its two parts into one string.
package com.google.crypto.tink.shaded.protobuf;

public final class e_2 {

    public static String o(String first, Object second) {
        return first + second;
    }
}
