// Stand-in for Minecraft's EntityDataSerializers, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

public final class EntityDataSerializers {
    /**
     * Empty markers that encode nothing, unlike Minecraft's, which read and write their type.
     */
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>();
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = new EntityDataSerializer<>();

    private EntityDataSerializers() {
    }
}
