// Stand-in for Minecraft's EntitySelectorParser, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.minecraft.commands.arguments.selector.options.EntitySelectorOptions;
import net.minecraft.world.entity.Entity;

/** Reads a player name, UUID or @-selector with its [option=value,...] list. */
public class EntitySelectorParser {
    private final StringReader reader;
    private Predicate<Entity> predicate = entity -> true;
    private int maxResults;
    private boolean includesEntities;

    public EntitySelectorParser(StringReader reader) {
        this.reader = reader;
    }

    public StringReader getReader() {
        return reader;
    }

    public void addPredicate(Predicate<Entity> more) {
        predicate = predicate.and(more);
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public void setIncludesEntities(boolean includesEntities) {
        this.includesEntities = includesEntities;
    }

    /** Reads an optional '!' before an option's value. */
    public boolean shouldInvertValue() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == '!') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    public EntitySelector parse() throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String name = reader.getString().substring(start, reader.getCursor());
            // Here any name of up to 36 characters passes, and a 36-character one is tried both as
            // a player name and as a UUID. Minecraft first tries to parse the text as a UUID and
            // otherwise rejects names longer than 16 characters.
            if (name.isEmpty() || name.length() > 36) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
            }
            return new EntitySelector((char) 0, name, 1, name.length() == 36, predicate);
        }
        reader.skip();
        char kind = reader.canRead() ? reader.read() : ' ';
        switch (kind) {
            case 'p', 'r', 's' -> maxResults = 1;
            case 'a', 'e' -> maxResults = Integer.MAX_VALUE;
            default -> {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown selector type '@" + kind + "'", reader.getString(), start);
            }
        }
        includesEntities = kind == 'e' || kind == 's';
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            parseOptions();
        }
        return new EntitySelector(kind, null, maxResults, includesEntities, predicate);
    }

    private void parseOptions() throws CommandSyntaxException {
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            reader.skipWhitespace();
            int at = reader.getCursor();
            String id = reader.readString();
            EntitySelectorOptions.Modifier modifier = EntitySelectorOptions.get(this, id, at);
            reader.skipWhitespace();
            reader.expect('=');
            reader.skipWhitespace();
            modifier.handle(this);
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
            } else if (!reader.canRead() || reader.peek() != ']') {
                throw new CommandSyntaxException("Expected end of options", reader.getString(), reader.getCursor());
            }
        }
        reader.expect(']');
    }
}
