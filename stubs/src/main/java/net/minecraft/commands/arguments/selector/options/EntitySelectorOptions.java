// Stand-in for Minecraft's EntitySelectorOptions, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.commands.arguments.selector.options;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.commands.arguments.selector.EntitySelectorParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** The selector options ({@code @e[name=...]}): limit, name and type built in, plus any that are registered. */
public final class EntitySelectorOptions {
    private static final Map<String, Option> OPTIONS = new ConcurrentHashMap<>();

    static {
        register("limit", parser -> {
            int start = parser.getReader().getCursor();
            int limit = parser.getReader().readInt();
            if (limit < 1) {
                parser.getReader().setCursor(start);
                throw new CommandSyntaxException("Limit must be at least 1", parser.getReader().getString(), start);
            }
            parser.setMaxResults(limit);
        }, parser -> true, Component.literal("Maximum number of entities to return"));
        register("name", parser -> {
            boolean invert = parser.shouldInvertValue();
            String name = parser.getReader().readString();
            parser.addPredicate(entity -> entity.getName().getString().equals(name) != invert);
        }, parser -> true, Component.literal("Entity name"));
        register("type", parser -> {
            boolean invert = parser.shouldInvertValue();
            // Only a plain id is read here: there is no #tag form and no check that the type
            // exists. Minecraft accepts entity type tags and rejects unknown types.
            ResourceLocation type = ResourceLocation.read(parser.getReader());
            if (!invert) parser.setIncludesEntities(true);
            parser.addPredicate(entity -> type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())) != invert);
        }, parser -> true, Component.literal("Entity type"));
    }

    private EntitySelectorOptions() {
    }

    public static void register(String id, Modifier handler, Predicate<EntitySelectorParser> canUse, Component description) {
        OPTIONS.put(id, new Option(handler, canUse, description));
    }

    public static Modifier get(EntitySelectorParser parser, String id, int cursor) throws CommandSyntaxException {
        Option option = OPTIONS.get(id);
        if (option != null && option.canUse().test(parser)) return option.modifier();
        parser.getReader().setCursor(cursor);
        throw new CommandSyntaxException((option == null ? "Unknown option '" : "Option '") + id
                + (option == null ? "'" : "' isn't applicable here"), parser.getReader().getString(), cursor);
    }

    @FunctionalInterface
    public interface Modifier {
        void handle(EntitySelectorParser parser) throws CommandSyntaxException;
    }

    private record Option(Modifier modifier, Predicate<EntitySelectorParser> canUse, Component description) {
    }
}
