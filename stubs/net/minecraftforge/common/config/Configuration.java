// Stand-in for the host: a Forge configuration file, plain text that an admin can edit by hand.
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Each category in braces, each value on its own line as T:Name=value (T is S, I or B) under its "# " comments. */
public class Configuration {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final File file;
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<String, ConfigCategory>();
    private boolean changed;

    public Configuration(File file) {
        this.file = file;
    }

    /** Reads the file; a missing file leaves the configuration empty and due for a save. */
    public void load() {
        categories.clear();
        changed = !file.exists();
        if (!file.exists()) return;
        try {
            ConfigCategory category = null;
            StringBuilder comment = null;
            // Reads only plain T:Name=value lines, while Forge also reads quoted names and list
            // values between < and >; such lines have no = sign and are skipped here.
            for (String raw : Files.readAllLines(file.toPath(), UTF8)) {
                String line = raw.trim();
                if (line.startsWith("#")) {
                    String text = line.substring(1).trim();
                    comment = comment == null ? new StringBuilder(text) : comment.append("\n").append(text);
                    continue;
                }
                if (line.endsWith("{")) {
                    category = getCategory(line.substring(0, line.length() - 1).trim());
                    category.comment = comment != null ? comment.toString() : null;
                } else if (line.equals("}")) {
                    category = null;
                } else if (category != null && line.contains("=")) {
                    String key = line.substring(0, line.indexOf('='));
                    char type = key.length() > 2 && key.charAt(1) == ':' ? key.charAt(0) : 'S';
                    key = key.length() > 2 && key.charAt(1) == ':' ? key.substring(2) : key;
                    Property prop = new Property(key, line.substring(line.indexOf('=') + 1), type);
                    prop.comment = comment != null ? comment.toString() : null;
                    category.put(key, prop);
                }
                comment = null;
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + file, e);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<String>();
        lines.add("# Configuration file");
        for (ConfigCategory category : categories.values()) {
            lines.add("");
            addComment(lines, "", category.comment);
            lines.add(category.name + " {");
            for (Property prop : category.values()) {
                addComment(lines, "    ", prop.comment);
                lines.add("    " + prop.type + ":" + prop.name + "=" + prop.value);
                prop.changed = false;
            }
            lines.add("}");
        }
        try {
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            Files.write(file.toPath(), lines, UTF8);
        } catch (IOException e) {
            throw new RuntimeException("Cannot write " + file, e);
        }
        changed = false;
    }

    private static void addComment(List<String> lines, String indent, String comment) {
        if (comment == null || comment.isEmpty()) return;
        for (String text : comment.split("\n")) {
            lines.add(indent + "# " + text);
        }
    }

    /** Whether something was added or set since the last load or save. */
    public boolean hasChanged() {
        if (changed) return true;
        for (ConfigCategory category : categories.values()) {
            for (Property prop : category.values()) {
                if (prop.changed) return true;
            }
        }
        return false;
    }

    public boolean hasCategory(String category) {
        return categories.containsKey(category);
    }

    public ConfigCategory getCategory(String category) {
        ConfigCategory cat = categories.get(category);
        if (cat == null) {
            cat = new ConfigCategory(category);
            categories.put(category, cat);
        }
        return cat;
    }

    public void setCategoryComment(String category, String comment) {
        getCategory(category).comment = comment;
    }

    public boolean hasKey(String category, String key) {
        return hasCategory(category) && categories.get(category).containsKey(key);
    }

    public Property get(String category, String key, String defaultValue) {
        return get(category, key, defaultValue, 'S', null);
    }

    public Property get(String category, String key, int defaultValue) {
        return get(category, key, String.valueOf(defaultValue), 'I', null);
    }

    private Property get(String category, String key, String defaultValue, char type, String comment) {
        ConfigCategory cat = getCategory(category);
        Property prop = cat.get(key);
        if (prop == null) {
            prop = new Property(key, defaultValue, type);
            cat.put(key, prop);
            changed = true;
        }
        if (comment != null) prop.comment = comment;
        return prop;
    }

    public String getString(String name, String category, String defaultValue, String comment) {
        // The comment is stored exactly as given, while Forge appends the default value to it.
        // getBoolean and getInt below do the same here.
        return get(category, name, defaultValue, 'S', comment).getString();
    }

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        String value = get(category, name, String.valueOf(defaultValue), 'B', comment).getString().trim();
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        return defaultValue;
    }

    /** The value, clamped to min..max; the default if it is not a number. */
    public int getInt(String name, String category, int defaultValue, int minValue, int maxValue, String comment) {
        try {
            // Forge's getInt also adds the min to max range to the stored comment, which this stub
            // leaves out.
            int value = Integer.parseInt(get(category, name, String.valueOf(defaultValue), 'I', comment).getString().trim());
            return Math.max(minValue, Math.min(maxValue, value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
