package fleetstub;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A minimal multipart/form-data parser: part name to {filename, bytes}. */
class Multipart {
    static final class Part {
        final String filename;
        final byte[] data;

        Part(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }

        String text() { return new String(data, StandardCharsets.UTF_8).trim(); }
    }

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** Returns null when the content type is not multipart or has no boundary. */
    static Map<String, Part> parse(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) return null;
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return null;
        // ISO-8859-1 maps every byte to one char, so indexes in the string are byte offsets.
        String all = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + bm.group(1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start)) break;
            int headEnd = all.indexOf("\r\n\r\n", start), next = all.indexOf("\r\n" + delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = all.substring(start, headEnd);
            Matcher n = NAME.matcher(head.replaceAll("(?i)filename=\"[^\"]*\"", ""));
            Matcher f = FILENAME.matcher(head);
            if (n.find()) {
                byte[] data = all.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(n.group(1), new Part(f.find() ? f.group(1) : null, data));
            }
            pos = next + 2;
        }
        return parts;
    }
}
