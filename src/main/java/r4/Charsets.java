package r4;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Charsets {

    public static final Charset CHARSET = StandardCharsets.UTF_8;
}
