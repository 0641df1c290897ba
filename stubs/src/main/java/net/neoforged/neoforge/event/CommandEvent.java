// Stand-in for NeoForge's CommandEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.ParseResults;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a parsed command runs; a cancelled command does not run. */
public class CommandEvent extends Event implements ICancellableEvent {
    /**
     * Read-only here; NeoForge lets listeners replace these.
     */
    private final ParseResults<CommandSourceStack> parseResults;

    public CommandEvent(ParseResults<CommandSourceStack> parseResults) {
        this.parseResults = parseResults;
    }

    public ParseResults<CommandSourceStack> getParseResults() {
        return parseResults;
    }
}
