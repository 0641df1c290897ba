// Stand-in for Architectury's NetworkManager, written for Jeremi's Tensura's calls; not the real library.
package dev.architectury.networking;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Hands a payload straight to the receiver registered for its type: one process plays both sides, so nothing is encoded.
 * A payload sent to the server arrives with the host's local player as its sender. A payload sent to a player that no
 * receiver takes (the client's, absent on the host) is printed as that player's client gets it.
 */
public final class NetworkManager {
    private static final Map<Side, Map<CustomPacketPayload.Type<?>, NetworkReceiver<?>>> RECEIVERS = new EnumMap<>(Side.class);
    private static final Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> CODECS = new HashMap<>();
    private static Player localPlayer;

    private NetworkManager() {
    }

    public static <T extends CustomPacketPayload> void registerReceiver(Side side, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
        RECEIVERS.computeIfAbsent(side, s -> new HashMap<>()).put(type, receiver);
        if (side == Side.C2S) CODECS.put(type.id(), codec);
    }

    public static <T extends CustomPacketPayload> void registerS2CPayloadType(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
    }

    public static void setLocalPlayer(Player player) {
        localPlayer = player;
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(Side.S2C, payload, player);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        deliver(Side.C2S, payload, localPlayer);
    }

    /** A client's packet: its bytes decoded with the codec registered for the id and handed to its receiver as the player's. */
    public static boolean receiveFromClient(Player player, ResourceLocation id, RegistryFriendlyByteBuf buf) {
        StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec = CODECS.get(id);
        if (codec == null) return false;
        deliver(Side.C2S, codec.decode(buf), player);
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Side side, T payload, Player player) {
        NetworkReceiver<T> receiver = (NetworkReceiver<T>) RECEIVERS.getOrDefault(side, Map.of()).get(payload.type());
        if (receiver == null && side == Side.S2C && player instanceof ServerPlayer client) {
            System.out.println(client.outputPrefix() + "[packet] " + payload.type().id() + " " + payload);
        }
        if (receiver != null && player != null) {
            receiver.receive(payload, new PacketContext() {
                @Override
                public Player getPlayer() {
                    return player;
                }

                @Override
                public void queue(Runnable task) {
                    task.run();
                }
            });
        }
    }

    public enum Side {
        S2C,
        C2S
    }

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T value, PacketContext context);
    }

    public interface PacketContext {
        Player getPlayer();

        void queue(Runnable task);
    }
}
