/*
 * Defines the mod's custom network payloads and registers the server-side handlers for them.
 * Client code calls the request and submit helpers, which send client-to-server payloads; the
 * receivers set up in init pass each one to the server thread and route it to a menu or manager
 * class. Server code uses the send helpers to push the three server-to-client payloads to one
 * player. Each payload record pairs a TYPE id in the "jeremis_tensura" namespace with a
 * StreamCodec, and the receivers must be registered through init before any of these payloads can
 * be handled.
 */
package com.jz.jeremistensura.network;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.gui.CosmicAwakeningMenus;
import com.jz.jeremistensura.gui.HubMenus;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.StarStreamMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.nebula.NebulaMenus;
import com.jz.jeremistensura.scenario.ScenarioDrafts;
import com.jz.jeremistensura.skill.JudgementManager;
import com.jz.jeremistensura.starstream.StarStreamManager;

import dev.architectury.networking.NetworkManager;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public final class HubNetwork {

    /**
     * Set on the first init call so that later calls return early and do not register every
     * receiver a second time.
     */
    private static boolean initialized;

    private HubNetwork() {
    }

    /**
     * Each receiver below wraps its work in context.queue so that menu and world changes run on
     * the server thread rather than the network thread. Each one also acts only when the sender
     * resolves to a ServerPlayer, and otherwise drops the payload silently.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // On a dedicated server, the three server-to-client types are declared for encoding only,
        // since this process sends them and never receives them; the client-to-server receivers
        // below are registered on every side.
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            NetworkManager.registerS2CPayloadType(JudgementQteStart.TYPE, JudgementQteStart.CODEC);
            NetworkManager.registerS2CPayloadType(JudgementCutsceneVisual.TYPE, JudgementCutsceneVisual.CODEC);
            NetworkManager.registerS2CPayloadType(MarianaChatState.TYPE, MarianaChatState.CODEC);
        }
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, OpenPlayerHub.TYPE, OpenPlayerHub.CODEC, (payload, context) -> {
            context.queue(() -> {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) {
                    // A player who is currently watching another player's star stream gets the
                    // watching menu instead of the normal hub, so the same hub key serves both
                    // states.
                    if (StarStreamManager.watchingOwner(player) != null) {
                        StarStreamMenus.openWatching(player);
                    } else {
                        HubMenus.openPlayer(player);
                    }
                }
            });
        });
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, OpenAdminHub.TYPE, OpenAdminHub.CODEC, (payload, context) -> {
            context.queue(() -> {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) {
                    // Opens the admin menu directly, with no further checks made in this handler.
                    HubMenus.openAdmin(player);
                }
            });
        });
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, OpenNebulaHub.TYPE, OpenNebulaHub.CODEC, (payload, context) -> {
            context.queue(() -> {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) {
                    NebulaMenus.open(player);
                }
            });
        });
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, CreateNebula.TYPE, CreateNebula.CODEC, (payload, context) -> {
            context.queue(() -> {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) {
                    // The nebula menu is reopened only when create returns a positive value; a
                    // zero or negative result leaves the player's screen unchanged.
                    if (NebulaManager.create(player, payload.name, payload.shortTag, payload.description, payload.emblem,
                            payload.primary, payload.secondary, payload.mode, payload.alignment, payload.dimension) > 0) {
                        NebulaMenus.open(player);
                    }
                }
            });
        });
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, SetScenarioNumbers.TYPE, SetScenarioNumbers.CODEC, (payload, context) -> {
            context.queue(() -> {
                Player contextPlayer = context.getPlayer();
                // The server is needed to find the target, so a player with no server attached is
                // ignored rather than risking a null dereference.
                if (contextPlayer instanceof ServerPlayer sponsor && sponsor.getServer() != null) {
                    // The target is looked up among online players by UUID, so a target who is
                    // offline or unknown yields null and the request is dropped.
                    ServerPlayer target = sponsor.getServer().getPlayerList().getPlayer(payload.target());
                    if (target != null && RegressorCommand.isSponsorOf(sponsor, target)) {
                        // The numbers are applied only for a confirmed sponsor of the target, and
                        // the scenario menu is then reopened so the sponsor sees the updated
                        // values.
                        ScenarioDrafts.setExactNumbers(sponsor, target, payload.amount(), payload.seconds(), payload.reward(), payload.penalty(), payload.lives());
                        ScenarioTensuraMenus.open(sponsor, target);
                    }
                }
            });
        });
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, SubmitCommandArgument.TYPE, SubmitCommandArgument.CODEC, (payload, context) -> {
            context.queue(() -> {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) {
                    // Free-text input is routed by whichever menu the player has open at that
                    // moment, so the same payload serves several screens.
                    AbstractContainerMenu openMenu = player.containerMenu;
                    // The exact "cosmic_modifier" context is checked before the prefix tests; for
                    // example, a list menu whose context is "star_donation|x" fails this test and
                    // matches the next branch.
                    if (openMenu instanceof TensuraListMenu menu && menu.context().equals("cosmic_modifier")) {
                        CosmicAwakeningMenus.submitModifier(player, payload.value());
                    } else if (openMenu instanceof TensuraListMenu menu
                            && (menu.context().startsWith("star_text|") || menu.context().startsWith("star_donation|"))) {
                        StarStreamMenus.submitText(player, payload.value());
                    } else {
                        // This fallback receives everything else, including a list menu with any
                        // other context and any menu that is not a TensuraListMenu.
                        HubMenus.submitCommandArgument(player, payload.value());
                    }
                }
            });
        });
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, JudgementQteAnswer.TYPE, JudgementQteAnswer.CODEC, (payload, context) -> {
            context.queue(() -> {
                Player contextPlayer = context.getPlayer();
                if (contextPlayer instanceof ServerPlayer player) {
                    // The serial echoes the value sent in JudgementQteStart, which lets
                    // JudgementManager tie this key press to the prompt it was answering.
                    JudgementManager.handleQteAnswer(player, payload.serial(), payload.pressedKey());
                }
            });
        });
    }

    /**
     * These request helpers carry no data; the server decides which menu to open from the sender's
     * own state.
     */
    public static void requestPlayerHub() {
        NetworkManager.sendToServer(new OpenPlayerHub());
    }

    public static void requestAdminHub() {
        NetworkManager.sendToServer(new OpenAdminHub());
    }

    public static void requestNebulaHub() {
        NetworkManager.sendToServer(new OpenNebulaHub());
    }

    /**
     * The arguments are passed through unchecked, so any string longer than its cap in the
     * CreateNebula codec will fail to encode.
     */
    public static void createNebula(String name, String shortTag, String description, String emblem, String primary,
                                    String secondary, String mode, String alignment, String dimension) {
        NetworkManager.sendToServer(new CreateNebula(name, shortTag, description, emblem, primary,
                secondary, mode, alignment, dimension));
    }

    /**
     * The values are passed through as given; the server applies them only after its own target
     * and sponsor checks.
     */
    public static void setScenarioNumbers(UUID target, double amount, long seconds, double reward, double penalty,
                                          int lives) {
        NetworkManager.sendToServer(new SetScenarioNumbers(target, amount, seconds, reward, penalty, lives));
    }

    public static void submitCommandArgument(String value) {
        // A null value is sent as an empty string, because writeUtf cannot encode null.
        NetworkManager.sendToServer(new SubmitCommandArgument(value == null ? "" : value));
    }

    /**
     * Sent from the server; the serial given here is what the client should return in
     * answerJudgementQte.
     */
    public static void sendJudgementQte(ServerPlayer player, int serial, int expectedKey, int durationTicks) {
        NetworkManager.sendToPlayer(player, new JudgementQteStart(serial, expectedKey, durationTicks));
    }

    /**
     * Client side of the judgement prompt: sends back the serial received in JudgementQteStart
     * along with the key the player pressed.
     */
    public static void answerJudgementQte(int serial, int pressedKey) {
        NetworkManager.sendToServer(new JudgementQteAnswer(serial, pressedKey));
    }

    public static void sendJudgementCutscene(ServerPlayer player, int scene, int durationTicks, String text) {
        // A null text is sent as an empty string so that encoding does not fail; text longer than
        // 256 characters still fails to encode.
        NetworkManager.sendToPlayer(player, new JudgementCutsceneVisual(scene, durationTicks, text == null ? "" : text));
    }

    public static void sendMarianaChatState(ServerPlayer player, boolean muted) {
        // A null player is skipped instead of being passed to the send call.
        if (player != null) {
            NetworkManager.sendToPlayer(player, new MarianaChatState(muted));
        }
    }

    /**
     * Unit codecs write no bytes, and decoding always yields the single instance given to
     * StreamCodec.unit, so the payload's TYPE alone carries the request.
     */
    public record OpenPlayerHub() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenPlayerHub> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "open_player_hub"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPlayerHub> CODEC = StreamCodec.unit(new OpenPlayerHub());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record OpenAdminHub() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenAdminHub> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "open_admin_hub"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenAdminHub> CODEC = StreamCodec.unit(new OpenAdminHub());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record OpenNebulaHub() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenNebulaHub> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "open_nebula_hub"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenNebulaHub> CODEC = StreamCodec.unit(new OpenNebulaHub());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CreateNebula(String name, String shortTag, String description, String emblem, String primary,
                               String secondary, String mode, String alignment, String dimension) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CreateNebula> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "create_nebula"));
        /**
         * Each string is written with a maximum length and read back with the same maximum, in the
         * same field order; a longer string makes writeUtf throw, and if the order or caps of the
         * writer and reader ever drift apart, decoding will misread the fields or reject them.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CreateNebula> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUtf(payload.name, 64);
                    buf.writeUtf(payload.shortTag, 8);
                    buf.writeUtf(payload.description, 160);
                    buf.writeUtf(payload.emblem, 96);
                    // The two fields written next share a cap of 7 characters, so for example an
                    // 8-character value fails on the sending side before it ever reaches the
                    // server.
                    buf.writeUtf(payload.primary, 7);
                    buf.writeUtf(payload.secondary, 7);
                    buf.writeUtf(payload.mode, 16);
                    buf.writeUtf(payload.alignment, 24);
                    buf.writeUtf(payload.dimension, 16);
                },
                buf -> new CreateNebula(buf.readUtf(64), buf.readUtf(8), buf.readUtf(160), buf.readUtf(96),
                        buf.readUtf(7), buf.readUtf(7), buf.readUtf(16), buf.readUtf(24), buf.readUtf(16)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SetScenarioNumbers(UUID target, double amount, long seconds, double reward, double penalty,
                                     int lives) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetScenarioNumbers> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "set_scenario_numbers"));
        /**
         * The fields use a fixed layout: a 16-byte UUID, three 8-byte doubles, an 8-byte long, and
         * a varint for lives. The reader must consume them in exactly the order they were written.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SetScenarioNumbers> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUUID(payload.target);
                    buf.writeDouble(payload.amount);
                    buf.writeLong(payload.seconds);
                    buf.writeDouble(payload.reward);
                    buf.writeDouble(payload.penalty);
                    // As a varint, lives takes 1 byte for values 0 to 127, for example 3, but a
                    // negative value takes 5 bytes.
                    buf.writeVarInt(payload.lives);
                },
                buf -> new SetScenarioNumbers(buf.readUUID(), buf.readDouble(), buf.readLong(), buf.readDouble(),
                        buf.readDouble(), buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SubmitCommandArgument(String value) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SubmitCommandArgument> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "submit_command_argument"));
        /**
         * The same 2048-character cap applies on both ends, so an over-long input fails when the
         * client encodes it rather than being cut short.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitCommandArgument> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeUtf(payload.value, 2048),
                buf -> new SubmitCommandArgument(buf.readUtf(2048)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record JudgementQteStart(int serial, int expectedKey, int durationTicks) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<JudgementQteStart> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "judgement_qte_start"));
        /**
         * All three values are varints, so small values are compact: a serial of 300 takes 2
         * bytes, while a negative value always takes 5.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, JudgementQteStart> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeVarInt(payload.serial);
                    buf.writeVarInt(payload.expectedKey);
                    buf.writeVarInt(payload.durationTicks);
                },
                buf -> new JudgementQteStart(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record JudgementQteAnswer(int serial, int pressedKey) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<JudgementQteAnswer> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "judgement_qte_answer"));
        /**
         * The two fields are read back in the same order they are written, serial first, matching
         * the order used by JudgementQteStart.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, JudgementQteAnswer> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeVarInt(payload.serial);
                    buf.writeVarInt(payload.pressedKey);
                },
                buf -> new JudgementQteAnswer(buf.readVarInt(), buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record JudgementCutsceneVisual(int scene, int durationTicks, String text) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<JudgementCutsceneVisual> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "judgement_cutscene_visual"));
        /**
         * The scene and duration are written as varints, followed by text capped at 256 characters
         * on both ends.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, JudgementCutsceneVisual> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeVarInt(payload.scene);
                    buf.writeVarInt(payload.durationTicks);
                    buf.writeUtf(payload.text, 256);
                },
                buf -> new JudgementCutsceneVisual(buf.readVarInt(), buf.readVarInt(), buf.readUtf(256)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record MarianaChatState(boolean muted) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MarianaChatState> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "mariana_chat_state"));
        /**
         * The single muted flag is encoded as one byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MarianaChatState> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeBoolean(payload.muted),
                buf -> new MarianaChatState(buf.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
