// Stand-in for Brigadier's SimpleCommandExceptionType, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.Message;

public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    /**
     * No create() here, unlike Brigadier.
     */
    public CommandSyntaxException createWithContext(ImmutableStringReader reader) {
        return new CommandSyntaxException(message.getString(), reader.getString(), reader.getCursor());
    }
}
