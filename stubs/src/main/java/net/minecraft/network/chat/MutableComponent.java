// Stand-in for Minecraft's mutable chat component: a literal text or a translation key with arguments, plus siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    final String text;
    final String key;
    final Object[] args;
    final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args.clone());
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : resolve());
        for (Component s : siblings) out.append(s.getString());
        return out.toString();
    }

    private String resolve() {
        String format = Language.get(key);
        if (format == null) return key;
        Matcher m = FORMAT.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String value;
            if (m.group(2).equals("%")) {
                value = "%";
            } else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the arguments gives empty text here, where Minecraft treats it as
                // a format error and shows the unformatted translation.
                Object a = i >= 0 && i < args.length ? args[i] : "";
                value = a instanceof Component c ? c.getString() : String.valueOf(a);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
