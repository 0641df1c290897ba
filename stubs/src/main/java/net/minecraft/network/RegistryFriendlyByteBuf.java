// Stand-in for Minecraft's RegistryFriendlyByteBuf, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryFriendlyByteBuf() {
        this(RegistryAccess.BUILTIN);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
