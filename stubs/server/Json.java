// Stand-in server support (no outside host): a tiny JSON reader/writer, so the stand-in runs in a plain JVM where android-all's org.json may be absent.
package server;

import java.util.*;

/** Objects are LinkedHashMap, arrays ArrayList, numbers Long or Double, JSON null is Java null. */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    public static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        if (p.peek() != 0) throw new IllegalArgumentException("trailing data at " + p.i);
        return v;
    }

    private char peek() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i < s.length() ? s.charAt(i) : 0;
    }

    private boolean eat(char c) {
        if (peek() != c) return false;
        i++;
        return true;
    }

    private void expect(char c) {
        if (!eat(c)) throw new IllegalArgumentException("expected " + c + " at " + i);
    }

    private Object value() {
        if (eat('{')) {
            Map m = new LinkedHashMap();
            if (eat('}')) return m;
            do {
                if (peek() != '"') throw new IllegalArgumentException("key expected at " + i);
                String k = string();
                expect(':');
                m.put(k, value());
            } while (eat(','));
            expect('}');
            return m;
        }
        if (eat('[')) {
            List l = new ArrayList();
            if (eat(']')) return l;
            do l.add(value()); while (eat(','));
            expect(']');
            return l;
        }
        if (peek() == '"') return string();
        for (String w : new String[]{"true", "false", "null"})
            if (s.startsWith(w, i)) {
                i += w.length();
                return w.equals("null") ? null : w.equals("true");
            }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(start, i);
        if (n.isEmpty()) throw new IllegalArgumentException("bad value at " + i);
        return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        for (i++; ; ) {
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') {
                b.append(c);
            } else if ((c = s.charAt(i++)) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i, i += 4), 16));
            } else {
                // Unknown escapes pass through, so \q reads as q, where standard JSON rejects any
                // escape besides \", \\, \/, b, f, n, r, t and u.
                int k = "nrtbf".indexOf(c);
                b.append(k < 0 ? c : "\n\r\t\b\f".charAt(k));
            }
        }
    }

    public static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v instanceof Map) {
            b.append('{');
            for (Map.Entry e : ((Map<?, ?>) v).entrySet()) {
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                write(String.valueOf(e.getKey()), b);
                write(e.getValue(), b.append(':'));
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            for (Object o : (List) v) write(o, b.charAt(b.length() - 1) == '[' ? b : b.append(','));
            b.append(']');
        } else if (v == null || v instanceof Number || v instanceof Boolean) {
            // A Double NaN or infinity is written as NaN or Infinity, which standard JSON cannot
            // express and this reader rejects.
            b.append(v);
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    /** An object from alternating keys and values. */
    public static Map obj(Object... kv) {
        Map m = new LinkedHashMap();
        for (int k = 0; k < kv.length; k += 2) m.put(kv[k], kv[k + 1]);
        return m;
    }

    public static Map map(Object v) {
        return v instanceof Map ? (Map) v : null;
    }

    public static List list(Object v) {
        return v instanceof List ? (List) v : new ArrayList();
    }

    public static String str(Map m, String k) {
        Object v = m == null ? null : m.get(k);
        return v instanceof String ? (String) v : "";
    }

    public static long num(Map m, String k, long def) {
        Object v = m == null ? null : m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }
}
