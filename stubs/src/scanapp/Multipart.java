package scanapp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lenient multipart/form-data reader for the app's hand-built uploads: the body may start with a
 * CRLF, parts end with "CRLF--boundary CRLF", and the closing "--" delimiter may be missing. The
 * app writes its text with DataOutputStream.writeBytes (one byte per char), so text parts are read
 * as ISO-8859-1 and file parts keep their bytes.
 */
final class Multipart {

    /** One part: its form name, the file name (null for plain fields) and its bytes. */
    record Part(String name, String fileName, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.ISO_8859_1);
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?<![a-z])name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    private Multipart() {
    }

    /** The boundary parameter of a Content-Type header, or fallback when there is none. */
    static String boundary(String contentType, String fallback) {
        if (contentType == null) return fallback;
        int at = contentType.toLowerCase().indexOf("boundary=");
        if (at < 0) return fallback;
        String b = contentType.substring(at + 9).trim();
        int semi = b.indexOf(';');
        if (semi >= 0) b = b.substring(0, semi).trim();
        return b.replace("\"", "");
    }

    /** Splits body into parts; segments without a header block are skipped. */
    static List<Part> parse(byte[] body, String boundary) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        List<Part> parts = new ArrayList<>();
        int at = s.indexOf(delim);
        while (at >= 0) {
            int start = at + delim.length();
            if (s.startsWith("--", start)) break; // closing delimiter
            int next = s.indexOf("\r\n" + delim, start);
            String seg = s.substring(start, next < 0 ? s.length() : next);
            if (seg.startsWith("\r\n")) seg = seg.substring(2);
            int split = seg.indexOf("\r\n\r\n");
            if (split >= 0) {
                String headers = seg.substring(0, split);
                String content = seg.substring(split + 4);
                if (next < 0 && content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                Matcher n = NAME.matcher(headers);
                Matcher f = FILE_NAME.matcher(headers);
                if (n.find()) {
                    parts.add(new Part(n.group(1), f.find() ? f.group(1) : null,
                            content.getBytes(StandardCharsets.ISO_8859_1)));
                }
            }
            at = next < 0 ? -1 : next + 2;
        }
        return parts;
    }
}
