// Stand-in for Minecraft's GameRules, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

/** The game rules of one server: the registered rules, each with its own value. */
public final class GameRules {
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));

    private final Map<Key<?>, Value<?>> values = new LinkedHashMap<>();

    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (TYPES.putIfAbsent(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }

    public static synchronized Map<Key<?>, Type<?>> types() {
        return Map.copyOf(TYPES);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Value<T>> T getRule(Key<T> key) {
        // Rules are built from their registered type on first request, and an unregistered key
        // throws; Minecraft builds every registered rule when GameRules is constructed and gives
        // null for an unknown key.
        return (T) values.computeIfAbsent(key, k -> {
            Type<?> type = TYPES.get(k);
            if (type == null) throw new IllegalArgumentException("Unknown game rule " + k);
            return type.createRule();
        });
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    public enum Category {
        PLAYER,
        UPDATES,
        CHAT,
        DROPS,
        MISC,
        MOBS,
        SPAWNING
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String getId() {
            return id;
        }

        public Category getCategory() {
            return category;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key<?> key && key.id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static final class Type<T extends Value<T>> {
        private final java.util.function.Supplier<T> factory;
        private final ArgumentType<?> argument;

        Type(java.util.function.Supplier<T> factory, ArgumentType<?> argument) {
            this.factory = factory;
            this.argument = argument;
        }

        /** The /gamerule argument that sets a rule of this type. */
        public RequiredArgumentBuilder<CommandSourceStack, ?> createArgument(String name) {
            return Commands.argument(name, argument);
        }

        public T createRule() {
            return factory.get();
        }
    }

    public abstract static class Value<T extends Value<T>> {
        /** Sets the value from a command argument; false if it cannot be read. */
        public abstract boolean setFromString(String text);

        /** Sets the value from the /gamerule argument of that name. */
        public abstract void setFromArgument(CommandContext<CommandSourceStack> context, String name);

        public abstract String serialize();

        @Override
        public String toString() {
            return serialize();
        }
    }

    public static final class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        private BooleanValue(boolean value) {
            this.value = value;
        }

        public static Type<BooleanValue> create(boolean defaultValue) {
            return new Type<>(() -> new BooleanValue(defaultValue), BoolArgumentType.bool());
        }

        public boolean get() {
            return value;
        }

        /**
         * Only stores the value; the server argument is ignored, unlike Minecraft, which also runs
         * the rule's change callback with it.
         */
        public void set(boolean value, MinecraftServer server) {
            this.value = value;
        }

        @Override
        public void setFromArgument(CommandContext<CommandSourceStack> context, String name) {
            value = BoolArgumentType.getBool(context, name);
        }

        @Override
        public boolean setFromString(String text) {
            if (!text.equals("true") && !text.equals("false")) return false;
            value = Boolean.parseBoolean(text);
            return true;
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }
    }

    public static final class IntegerValue extends Value<IntegerValue> {
        private int value;

        private IntegerValue(int value) {
            this.value = value;
        }

        public static Type<IntegerValue> create(int defaultValue) {
            return new Type<>(() -> new IntegerValue(defaultValue), IntegerArgumentType.integer());
        }

        public int get() {
            return value;
        }

        /**
         * Only stores the value; the server argument is ignored, unlike Minecraft, which also runs
         * the rule's change callback with it.
         */
        public void set(int value, MinecraftServer server) {
            this.value = value;
        }

        @Override
        public void setFromArgument(CommandContext<CommandSourceStack> context, String name) {
            value = IntegerArgumentType.getInteger(context, name);
        }

        @Override
        public boolean setFromString(String text) {
            try {
                value = Integer.parseInt(text);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        @Override
        public String serialize() {
            return Integer.toString(value);
        }
    }
}
