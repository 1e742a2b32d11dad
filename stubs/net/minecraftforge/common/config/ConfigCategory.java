// Stand-in for the host: a named section of a Forge configuration file and its values.
package net.minecraftforge.common.config;

import java.util.LinkedHashMap;

public class ConfigCategory extends LinkedHashMap<String, Property> {
    final String name;
    String comment;

    ConfigCategory(String name) {
        this.name = name;
    }
}
