// Stand-in for ManasCore's ConfigRegistry, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.config;

import java.util.HashMap;
import java.util.Map;

/** One shared instance of each registered config class, made from its defaults on first request. */
public final class ConfigRegistry {
    private static final Map<Class<?>, Object> CONFIGS = new HashMap<>();

    private ConfigRegistry() {
    }

    public static synchronized <T> T getConfig(Class<T> type) {
        return type.cast(CONFIGS.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Config " + key.getName() + " cannot be created", e);
            }
        }));
    }
}
