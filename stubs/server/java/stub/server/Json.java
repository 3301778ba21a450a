// Stand-in for the Deiduit game server, written from the Android client's calls.
// It is NOT the real server. Minimal JSON writer/reader (the client sends JSON text inside the "form" field).
package stub.server;

import java.util.*;

final class Json {
    private Json() {}

    static String write(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }

    static void write(StringBuilder b, Object o) {
        if (o == null) b.append("null");
        else if (o instanceof Map) {
            b.append('{'); boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) b.append(','); first = false;
                quote(b, String.valueOf(e.getKey())); b.append(':'); write(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof Collection) {
            b.append('['); boolean first = true;
            for (Object x : (Collection<?>) o) { if (!first) b.append(','); first = false; write(b, x); }
            b.append(']');
        } else if (o instanceof Number || o instanceof Boolean) b.append(o);
        else quote(b, o.toString());
    }

    static void quote(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
            }
        }
        b.append('"');
    }

    /** Parses a JSON value; throws RuntimeException on malformed text. */
    static Object parse(String s) {
        if (s == null) throw new IllegalArgumentException("null");
        int[] i = {0};
        // Only the first value is read and any text after it is ignored, so "{}x" gives an empty
        // map, where a strict JSON parser rejects the whole input.
        Object v = val(s, i);
        return v;
    }

    private static void ws(String s, int[] i) { while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++; }

    private static Object val(String s, int[] i) {
        ws(s, i);
        char c = s.charAt(i[0]);
        if (c == '{') {
            i[0]++; Map<String, Object> m = new LinkedHashMap<>(); ws(s, i);
            if (s.charAt(i[0]) == '}') { i[0]++; return m; }
            while (true) {
                ws(s, i); String k = str(s, i); ws(s, i);
                if (s.charAt(i[0]++) != ':') throw new IllegalArgumentException("':' expected");
                m.put(k, val(s, i)); ws(s, i);
                char e = s.charAt(i[0]++);
                if (e == '}') return m;
                if (e != ',') throw new IllegalArgumentException("',' expected");
            }
        }
        if (c == '[') {
            i[0]++; List<Object> l = new ArrayList<>(); ws(s, i);
            if (s.charAt(i[0]) == ']') { i[0]++; return l; }
            while (true) {
                l.add(val(s, i)); ws(s, i);
                char e = s.charAt(i[0]++);
                if (e == ']') return l;
                if (e != ',') throw new IllegalArgumentException("',' expected");
            }
        }
        if (c == '"') return str(s, i);
        int st = i[0];
        while (i[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(i[0])) < 0) i[0]++;
        String t = s.substring(st, i[0]);
        switch (t) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            // Any other bare token goes to Double.parseDouble, which also takes forms that JSON
            // does not allow, such as NaN, Infinity or 1d.
            default: return t.matches("-?\\d+") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
        }
    }

    private static String str(String s, int[] i) {
        if (s.charAt(i[0]++) != '"') throw new IllegalArgumentException("'\"' expected");
        StringBuilder b = new StringBuilder();
        while (true) {
            char c = s.charAt(i[0]++);
            if (c == '"') return b.toString();
            // Raw control characters such as a newline are kept as they are, though JSON requires
            // them to be escaped.
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(i[0]++);
            switch (c) {
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16)); i[0] += 4; break;
                default: b.append(c);
            }
        }
    }
}
