// Stand-in for Minecraft's dedicated server Main, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server;

import dev.architectury.networking.NetworkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The console server: loads the {@code @Mod} class found on the classpath, starts a server in {@code run/world},
 * logs the player {@code Player} in and reads the player's commands and a few host lines from standard input.
 */
public final class Main {
    private static final String PLAYER_NAME = "Player";
    private static final String HELP = """
            Host lines (anything starting with / is the player's command):
              help                          this list
              tick [N]                      advance N server ticks (default 1)
              learn|forget <skill id>       as Tensura's skill command
              race <race id>                as Tensura's race command
              mastery <skill id> [points]   set a learned skill's mastery (default: its maximum)
              ep <amount>                   set the maximum EP and refill Magicules and Aura
              awaken hero|demonlord         Tensura's awakening as a True Hero / True Demon Lord (listeners may refuse)
              status                        the player's bars and effects, the day time and nearby creatures
              press|hold <skill id> [mode]  skill key tap / key down (mode: number, default 0)
              release|toggle <skill id>     skill key up / toggle key
              give <item id> [count]        put items in the player's hand or inventory
              craft <item id> [count]       take items from a crafting table's result slot (no recipes here)
              select N                      hold hotbar slot N (0-8)
              use                           use the item in the main hand
              useon X Y Z                   use the held item on the top face of block X Y Z
              useblock X Y Z                use (right-click) block X Y Z with an empty hand
              break X Y Z                   the player breaks block X Y Z
              setblock <block id> X Y Z     put a block at X Y Z (no events)
              tp X Y Z                      the player teleports to X Y Z
              walk X Y Z                    the player walks to X Y Z, a step a tick (as movement packets)
              explode X Y Z [radius]        an explosion at X Y Z (default radius 3)
              grief X Y Z                   the mob nearest block X Y Z breaks it (as a Wither or Ravager does)
              drop                          toss the stack in the main hand
              items                         the dropped stacks and experience orbs lying within 32 blocks
              sneak on|off                  start / stop sneaking
              sprint on|off                 start / stop sprinting
              send <payload id> [value...]  the client sends a payload, a word for each field its codec reads (text,
                                            a number, true/false, or a UUID or online player's name), e.g. a Judgement
                                            dodge answer: send judgement_qte_answer <serial> <key code>
              click N                       click entry N of the open menu
              close                         close the open menu
              spawn <entity type id>        spawn an entity 2 blocks in front of the player
              attack [name] | kill          attack (or the named player) / kill the nearest non-player entity
              interact                      right-click the nearest non-player entity with the main hand
              hurt [amount]                 the nearest creature hits the player (default: its attack damage)
              die                           the player dies (and respawns)
              chat <text>                   say something in chat
              gamerule <name> [value]       read or set a game rule
              logout | login                the player leaves / joins
              join <name> [deop]            another player joins (an operator unless deop)
              as <name> <line>              run a host line or /command as that player
              stop                          save and stop (also at end of input)
            Ids without a namespace are the mod's (or minecraft's if only that exists). Lines starting with # are ignored.""";

    private static MinecraftServer server;
    private static String modId = "minecraft";
    private static String current = PLAYER_NAME;

    private Main() {
    }

    /**
     * Unlike the real dedicated server's Main, this Main ignores its arguments, reads no eula.txt
     * or server.properties itself, always uses run/world, and treats each console line as a host
     * line rather than a server command.
     */
    public static void main(String[] args) throws IOException {
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        Bootstrap.bootStrap();
        Path run = Paths.get("run").toAbsolutePath();
        Files.createDirectories(run);
        ClasspathData data = new ClasspathData();
        IEventBus modBus = BusBuilder.builder().build();
        loadMod(modBus);

        server = new MinecraftServer(run.resolve("world"));
        data.dimensions().forEach(key -> server.createLevel(key));
        data.enchantments();
        ServerPlayer.menuListener = Main::printMenu;
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        // Unlike the game's /reload, which rereads the world's enabled data packs, this scans the
        // classpath's data/ folders afresh and runs the listeners again; enchantments and
        // dimensions are not read again.
        server.getCommands().getDispatcher().register(net.minecraft.commands.Commands.literal("reload")
                .requires(source -> source.hasPermission(2)).executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
                    try {
                        reload(new ClasspathData());
                    } catch (IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                    return 1;
                }));
        reload(data);
        server.setOperator(PLAYER_NAME, operator());
        login();
        warn("Done. " + PLAYER_NAME + " is online" + (operator() ? " (operator)" : "") + ". Type 'help' for the host lines.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // End of input also stops the server and exits; a real server's console thread just
            // stops reading there and the server keeps running.
            if (line.equals("stop")) break;
            String input = line;
            Runnable work = () -> {
                try {
                    handle(input);
                } catch (IllegalArgumentException e) {
                    log("Bad host line: " + e.getMessage());
                } catch (RuntimeException e) {
                    log("Error: " + e);
                    e.printStackTrace();
                }
            };
            // A player's input reaches the server as packets, which it runs as tasks; ticks (a walk's too) are the server's own.
            if (input.matches("(as \\S+ )?(tick|walk)( .*)?")) work.run();
            else server.tell(work);
            server.runTasks();
            System.out.flush();
        }
        warn("Stopping the server");
        server.stopServer();
        System.exit(0);
    }

    private static boolean operator() {
        // Real servers take operators from ops.json; here Player is one unless the jt.op property,
        // or without it JT_OP, is false in any case, e.g. JT_OP=False.
        String setting = System.getProperty("jt.op", System.getenv().getOrDefault("JT_OP", "true"));
        return !setting.equalsIgnoreCase("false");
    }

    /** Finds the class annotated with @Mod, constructs it with the mod bus and posts the registration and setup events. */
    private static void loadMod(IEventBus modBus) {
        // Real FML finds mods through each jar's mods.toml and loads them all; here only the first
        // class found whose bytes name the @Mod annotation and that carries it is loaded, through
        // the first public constructor that reflection lists.
        Class<?> modClass = findModClass();
        if (modClass == null) {
            warn("No @Mod class found on the classpath; running the server without a mod.");
        } else {
            modId = modClass.getAnnotation(Mod.class).value();
            warn("Loading mod " + modId + " (" + modClass.getName() + ")");
            try {
                Constructor<?> constructor = modClass.getConstructors()[0];
                Object[] arguments = new Object[constructor.getParameterCount()];
                Class<?>[] types = constructor.getParameterTypes();
                for (int i = 0; i < types.length; i++) {
                    // Any other parameter, such as the ModContainer real FML can supply, receives
                    // null.
                    arguments[i] = types[i] == IEventBus.class ? modBus : types[i] == Dist.class ? Dist.DEDICATED_SERVER : null;
                }
                constructor.newInstance(arguments);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                warn("Could not construct " + modClass.getName() + ": " + e);
                e.printStackTrace();
            }
        }
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        registries.sort(Comparator.comparingInt(Main::registrationOrder));
        for (Registry<?> registry : registries) modBus.post(new RegisterEvent(registry.key(), registry));
        modBus.post(new FMLCommonSetupEvent());
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
    }

    private static int registrationOrder(Registry<?> registry) {
        if (registry.key().equals(Registries.BLOCK)) return 0;
        return registry.key().equals(Registries.ITEM) ? 1 : 2;
    }

    /** The classpath's folders and jars: java.class.path, or the loader's URLs when started inside Maven (exec:java). */
    private static List<String> classpathEntries() {
        List<String> entries = new ArrayList<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        if (Main.class.getClassLoader() instanceof java.net.URLClassLoader loader) {
            for (java.net.URL url : loader.getURLs()) {
                try {
                    entries.add(Paths.get(url.toURI()).toString());
                } catch (java.net.URISyntaxException | IllegalArgumentException ignored) {
                }
            }
        }
        return entries;
    }

    private static Class<?> findModClass() {
        byte[] marker = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        for (String entry : classpathEntries()) {
            try {
                for (String name : classesContaining(Paths.get(entry), marker)) {
                    Class<?> type = Class.forName(name, false, Main.class.getClassLoader());
                    if (type.isAnnotationPresent(Mod.class)) return type;
                }
            } catch (IOException | ClassNotFoundException | LinkageError e) {
                warn("Skipping " + entry + " while looking for the mod: " + e);
            }
        }
        return null;
    }

    private static List<String> classesContaining(Path entry, byte[] marker) throws IOException {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(entry)) {
            try (Stream<Path> files = Files.walk(entry)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    if (contains(Files.readAllBytes(file), marker)) names.add(className(entry.relativize(file).toString()));
                }
            }
        } else if (Files.isRegularFile(entry) && entry.toString().endsWith(".jar")) {
            try (JarFile jar = new JarFile(entry.toFile())) {
                for (ZipEntry zip : (Iterable<java.util.jar.JarEntry>) jar.stream()::iterator) {
                    if (!zip.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(zip)) {
                        if (contains(in.readAllBytes(), marker)) names.add(className(zip.getName()));
                    }
                }
            }
        }
        return names;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace(File.separatorChar, '.').replace('/', '.');
    }

    private static boolean contains(byte[] bytes, byte[] marker) {
        outer:
        for (int i = 0; i <= bytes.length - marker.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (bytes[i + j] != marker[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    /** Posts AddReloadListenerEvent and runs its listeners over the data/ folders on the classpath. */
    private static void reload(ClasspathData data) {
        // Each listener is joined before the next starts, and the barrier and executors run work
        // at once on this thread, where the game prepares listeners in parallel on a background
        // executor; a failing listener is logged and the others still run.
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                return CompletableFuture.completedFuture(value);
            }
        };
        for (PreparableReloadListener listener : event.getListeners()) {
            try {
                listener.reload(barrier, data, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, Runnable::run, Runnable::run).join();
            } catch (RuntimeException e) {
                warn("Reload listener " + listener.getName() + " failed: " + e);
            }
        }
    }

    private static void login() {
        ServerPlayer player = server.getPlayerList().login(current);
        if (current.equals(PLAYER_NAME)) NetworkManager.setLocalPlayer(player);
    }

    private static ServerPlayer player() {
        return server.getPlayerList().getPlayerByName(current);
    }

    private static void handle(String line) {
        String[] words = line.split("\\s+");
        String command = words[0];
        String rest = line.substring(command.length()).strip();
        if (command.equals("help")) {
            System.out.println(HELP);
            return;
        }
        if (command.equals("tick")) {
            // The server ticks only here and in walk, not twenty times a second on its own as a
            // real server does; dead players are respawned after every tick.
            int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
            for (int i = 0; i < ticks; i++) {
                server.tickServer();
                respawnIfDead();
            }
            log("Ticked " + ticks + " (server tick " + server.getTickCount() + ")");
            return;
        }
        if (command.equals("join")) {
            // Real joins take operator status from ops.json; here the newcomer is an operator
            // unless the third word is deop.
            server.setOperator(arg(words, 1), !(words.length > 2 && words[2].equals("deop")));
            server.getPlayerList().login(words[1]);
            log(words[1] + " joined the game");
            return;
        }
        if (command.equals("as")) {
            String previous = current;
            current = arg(words, 1);
            try {
                // The rest after the name is handled as that player, e.g. 'as B tick 3' runs 'tick
                // 3'; current is restored even if that throws.
                handle(rest.substring(current.length()).strip());
            } finally {
                current = previous;
            }
            return;
        }
        if (command.equals("login")) {
            login();
            log(current + " joined the game");
            return;
        }
        if (command.equals("gamerule")) {
            gameRule(words);
            return;
        }
        ServerPlayer player = player();
        if (player == null) {
            log(current + " is not online; use 'login'.");
            return;
        }
        switch (command) {
            case "learn" -> SkillAPI.hostLearn(player, id(words));
            case "forget" -> SkillAPI.hostForget(player, id(words));
            case "race" -> RaceAPI.hostSetRace(player, id(words));
            case "mastery" -> mastery(player, words);
            case "ep" -> energy(player, Double.parseDouble(arg(words, 1)));
            case "awaken" -> awaken(player, arg(words, 1));
            case "status" -> status(player);
            case "press" -> report("press", SkillAPI.hostPress(player, id(words), mode(words)));
            case "hold" -> report("hold", SkillAPI.hostHold(player, id(words), mode(words)));
            case "release" -> report("release", SkillAPI.hostRelease(player, id(words)));
            case "toggle" -> report("toggle", SkillAPI.hostToggle(player, id(words)));
            case "give" -> give(player, words);
            case "craft" -> craft(player, words);
            case "select" -> {
                player.getInventory().selected = Math.max(0, Math.min(8, Integer.parseInt(arg(words, 1))));
                log("Holding " + player.getMainHandItem().getCount() + " " + player.getMainHandItem().getHoverName().getString());
            }
            case "use" -> use(player);
            case "useon", "useblock" -> useOnBlock(player, command.equals("useon"), words);
            case "break" -> breakBlock(player, words);
            case "setblock" -> {
                ResourceLocation block = id(words, BuiltInRegistries.BLOCK::containsKey);
                if (!BuiltInRegistries.BLOCK.containsKey(block)) throw new IllegalArgumentException("unknown block " + block);
                player.level().setBlock(new BlockPos(Integer.parseInt(arg(words, 2)), Integer.parseInt(arg(words, 3)), Integer.parseInt(arg(words, 4))), BuiltInRegistries.BLOCK.get(block).defaultBlockState(), 3);
                log("Placed " + block);
            }
            case "tp" -> {
                player.teleportTo(Double.parseDouble(arg(words, 1)), Double.parseDouble(arg(words, 2)), Double.parseDouble(arg(words, 3)));
                log(current + " is at " + player.blockPosition().getX() + " " + player.blockPosition().getY() + " " + player.blockPosition().getZ());
            }
            case "explode" -> explode(player, words);
            case "grief" -> grief(player, words);
            case "drop" -> drop(player);
            case "items" -> items(player);
            case "sneak" -> player.setShiftKeyDown(arg(words, 1).equals("on"));
            case "sprint" -> player.setSprinting(arg(words, 1).equals("on"));
            case "walk" -> walk(player, words);
            case "send" -> send(player, words);
            case "click" -> click(player, Integer.parseInt(arg(words, 1)));
            case "close" -> player.closeContainer();
            case "spawn" -> spawn(player, id(words, id -> EntityType.byString(id.toString()).isPresent()));
            case "attack" -> attack(player, false, words.length > 1 ? server.getPlayerList().getPlayerByName(words[1]) : null);
            case "kill" -> attack(player, true, null);
            case "interact" -> interact(player);
            case "hurt" -> hurt(player, words);
            case "die" -> {
                player.kill();
                respawnIfDead();
            }
            case "chat" -> chat(player, rest);
            case "logout" -> {
                server.getPlayerList().remove(player);
                log(current + " left the game");
            }
            default -> {
                // The slash is dropped and the command runs with the player's own source and
                // permission; a real console runs its lines as the server, at the highest level.
                if (line.startsWith("/")) runCommand(player, line.substring(1));
                else log("Unknown host line '" + command + "'. Type 'help'.");
            }
        }
        respawnIfDead();
    }

    private static String arg(String[] words, int index) {
        if (words.length <= index) throw new IllegalArgumentException("missing argument; type 'help'");
        return words[index];
    }

    private static ResourceLocation id(String[] words) {
        return id(words, id -> true);
    }

    /** The id on the line; without a namespace the mod's, or minecraft's if only that one exists. */
    private static ResourceLocation id(String[] words, Predicate<ResourceLocation> exists) {
        String raw = arg(words, 1);
        // The game's id arguments default to minecraft; here a bare id is first tried in the mod's
        // namespace, and with the one-argument id(), whose check always passes, it never falls
        // back.
        ResourceLocation id = ResourceLocation.tryParse(raw.contains(":") ? raw : modId + ":" + raw);
        if (id == null) throw new IllegalArgumentException("bad id " + raw);
        ResourceLocation vanilla = ResourceLocation.withDefaultNamespace(id.getPath());
        return !raw.contains(":") && !exists.test(id) && exists.test(vanilla) ? vanilla : id;
    }

    private static int mode(String[] words) {
        return words.length > 2 ? Integer.parseInt(words[2]) : 0;
    }

    private static void report(String action, boolean done) {
        if (!done) log("Nothing happened on " + action + ".");
    }

    private static void runCommand(ServerPlayer player, String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** As Tensura's skill command: sets the mastery of a learned skill. */
    private static void mastery(ServerPlayer player, String[] words) {
        Optional<io.github.manasmods.manascore.skill.api.ManasSkillInstance> skill = SkillAPI.getSkillsFrom(player).getSkill(id(words));
        if (skill.isEmpty()) {
            log("Not learned: " + id(words));
            return;
        }
        skill.get().setMastery(words.length > 2 ? Double.parseDouble(words[2]) : skill.get().getMaxMastery());
        log("Mastery of " + skill.get().getSkillId() + " is " + Math.round(skill.get().getMastery()) + "/" + skill.get().getMaxMastery());
    }

    /** As Tensura's edit command: sets the base maximum EP and refills Magicules and Aura. */
    private static void energy(ServerPlayer player, double ep) {
        io.github.manasmods.tensura.util.EnergyHelper.setBaseMaxEP(player, ep);
        io.github.manasmods.tensura.storage.ep.IExistence existence = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player);
        existence.setEP(ep);
        existence.setMagicule(io.github.manasmods.tensura.util.EnergyHelper.getMaxMagicule(player));
        existence.setAura(io.github.manasmods.tensura.util.EnergyHelper.getMaxAura(player));
        existence.markDirty();
        log("Max EP " + Math.round(io.github.manasmods.tensura.util.EnergyHelper.getMaxEP(player)) + ", MP " + Math.round(existence.getMagicule())
                + ", Aura " + Math.round(existence.getAura()));
    }

    /** As Tensura's awakening: posts AWAKENING_EVENT; unless a listener interrupts, the player becomes a True Hero or a True Demon Lord. */
    private static void awaken(ServerPlayer player, String kind) {
        if (!kind.equals("hero") && !kind.equals("demonlord")) throw new IllegalArgumentException("awaken hero|demonlord");
        io.github.manasmods.manascore.network.api.util.Changeable<Boolean> hero = io.github.manasmods.manascore.network.api.util.Changeable.of(kind.equals("hero"));
        if (!io.github.manasmods.tensura.event.TensuraEntityEvents.AWAKENING_EVENT.post(l -> l.awaken(player, hero))) {
            log("The awakening of " + current + " was interrupted");
            return;
        }
        io.github.manasmods.tensura.storage.ep.IExistence existence = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player);
        if (Boolean.TRUE.equals(hero.get())) existence.setTrueHero(true);
        else existence.setTrueDemonLord(true);
        existence.markDirty();
        log(current + " awakened as a True " + (Boolean.TRUE.equals(hero.get()) ? "Hero" : "Demon Lord"));
    }

    /** What the HUD shows: health, Magicules, Aura, spiritual health, effects; the day time; creatures within 32 blocks. */
    private static void status(ServerPlayer player) {
        io.github.manasmods.tensura.storage.ep.IExistence existence = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player);
        log("MP " + Math.round(existence.getMagicule()) + "/" + Math.round(io.github.manasmods.tensura.util.EnergyHelper.getMaxMagicule(player))
                + ", Aura " + Math.round(existence.getAura()) + "/" + Math.round(io.github.manasmods.tensura.util.EnergyHelper.getMaxAura(player))
                + ", SHP " + Math.round(existence.getSpiritualHealth()) + ", day time " + player.level().getDayTime());
        for (LivingEntity living : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(32.0D), LivingEntity::isAlive)) {
            StringBuilder line = new StringBuilder(living.getName().getString() + " (id " + living.getId() + "): health "
                    + Math.round(living.getHealth() * 10) / 10.0 + "/" + Math.round(living.getMaxHealth() * 10) / 10.0
                    + String.format(" at %.1f %.1f %.1f", living.getX(), living.getY(), living.getZ()));
            living.getActiveEffects().forEach(effect -> line.append(", ").append(effect.getDescriptionId()).append(' ')
                    .append(effect.getAmplifier() + 1).append(" (").append(effect.getDuration()).append(')'));
            log(line.toString());
        }
    }

    private static void give(ServerPlayer player, String[] words) {
        ResourceLocation id = id(words, BuiltInRegistries.ITEM::containsKey);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            log("Unknown item " + id);
            return;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        ItemStack stack = new ItemStack(item, words.length > 2 ? Integer.parseInt(words[2]) : 1);
        String given = stack.getCount() + " " + stack.getHoverName().getString();
        // Unlike /give, which drops what does not fit, a full inventory here gives only a log line
        // and the stack is not dropped.
        if (player.getMainHandItem().isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        else if (!player.getInventory().add(stack)) {
            log("Inventory full");
            return;
        }
        log("Gave " + given + " to " + current);
    }

    /** As taking a crafting table's result: the stack goes to the inventory (or drops) and PlayerEvent.ItemCraftedEvent is posted. */
    private static void craft(ServerPlayer player, String[] words) {
        ResourceLocation id = id(words, BuiltInRegistries.ITEM::containsKey);
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("unknown item " + id);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), words.length > 2 ? Integer.parseInt(words[2]) : 1);
        log("Crafted " + stack.getCount() + " " + stack.getHoverName().getString());
        // The event is posted before the stack is stored, and no ingredients are used up, unlike
        // taking a real result slot, which consumes the grid.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.ItemCraftedEvent(player, stack));
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    private static void use(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            log("Nothing in the main hand");
            return;
        }
        // Calls the item directly: no PlayerInteractEvent.RightClickItem is posted and no cooldown
        // is checked, as the game's own item use does.
        InteractionResultHolder<ItemStack> result = held.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        if (result.getObject() != held) player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        log("Used " + held.getHoverName().getString() + ": " + result.getResult());
    }

    private static void breakBlock(ServerPlayer player, String[] words) {
        BlockPos pos = new BlockPos(Integer.parseInt(arg(words, 1)), Integer.parseInt(arg(words, 2)), Integer.parseInt(arg(words, 3)));
        net.minecraft.world.level.block.state.BlockState state = player.level().getBlockState(pos);
        String what = state.getBlock().getName().getString() + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(player, pos,
                net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled()) {
            log("Hitting " + what + " was cancelled");
        } else if (state.isAir()) {
            log("No block at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        } else if (!player.isCreative() && state.getDestroySpeed(player.level(), pos) < 0.0F) {
            log(what + " is unbreakable");
        } else if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(player.level(), pos, state, player)).isCanceled()) {
            log("Breaking " + what + " was cancelled");
        } else {
            // Drops come from destroyBlock as if by hand, with no correct-tool check or tool wear
            // as in the game's survival breaking.
            player.level().destroyBlock(pos, true, player);
            log("Broke " + what);
        }
    }

    private static void useOnBlock(ServerPlayer player, boolean item, String[] words) {
        BlockPos pos = new BlockPos(Integer.parseInt(arg(words, 1)), Integer.parseInt(arg(words, 2)), Integer.parseInt(arg(words, 3)));
        // The hit is the top face's centre, e.g. block 1 64 2 is hit at 1.5 65.0 2.5; a real right
        // click tries the block first and then the held item, where this line picks one.
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D), Direction.UP, pos, false);
        ItemStack held = player.getMainHandItem();
        String what = item ? held.getHoverName().getString() : player.level().getBlockState(pos).getBlock().getName().getString();
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(player, pos)).isCanceled()) {
            log("Using " + what + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " was cancelled");
            return;
        }
        InteractionResult result = item
                ? held.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit))
                : player.level().getBlockState(pos).useWithoutItem(player.level(), player, hit);
        log("Used " + what + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": " + result);
    }

    /** As the client's movement packets: between server ticks the player steps a walk's pace toward X Y Z, its old position kept. */
    private static void walk(ServerPlayer player, String[] words) {
        Vec3 target = new Vec3(Double.parseDouble(arg(words, 1)), Double.parseDouble(arg(words, 2)), Double.parseDouble(arg(words, 3)));
        double pace = 0.2158D;
        // A straight line, height included, set with setPos at 0.2158 a tick (about 4.3 blocks a
        // second); one block takes five ticks, four of 0.2158 and one of 0.1368, and a death ends
        // the walk because the old player object stays dead.
        for (int steps = (int) Math.ceil(player.position().distanceTo(target) / pace); steps > 0 && player.isAlive(); steps--) {
            Vec3 way = target.subtract(player.position());
            player.setPos(player.position().add(way.length() > pace ? way.normalize().scale(pace) : way));
            server.tickServer();
            respawnIfDead();
        }
        log(current + (player.position().distanceTo(target) < 1.0E-6D ? " walked to " : " stopped at ")
                + String.format("%.1f %.1f %.1f", player.getX(), player.getY(), player.getZ()));
    }

    /** A payload from the player's client: its codec reads each field from the next word, as the client's screen wrote it. */
    private static void send(ServerPlayer player, String[] words) {
        if (!NetworkManager.receiveFromClient(player, id(words), new TypedWords(java.util.Arrays.copyOfRange(words, 2, words.length)))) {
            log("No receiver for " + id(words));
        }
    }

    /** The words typed for a payload: each read takes the next word as the type that the codec reads there. */
    private static final class TypedWords extends net.minecraft.network.RegistryFriendlyByteBuf {
        private final String[] words;
        private int next;

        TypedWords(String[] words) {
            this.words = words;
        }

        private <T> T next(String type, java.util.function.Function<String, T> parse) {
            if (this.next >= this.words.length) throw new IllegalArgumentException("the payload reads more values than were given");
            String word = this.words[this.next++];
            try {
                return parse.apply(word);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("'" + word + "' is not " + type);
            }
        }

        @Override
        public boolean readBoolean() {
            return next("true or false", word -> switch (word) {
                case "true" -> true;
                case "false" -> false;
                default -> throw new IllegalArgumentException();
            });
        }

        @Override
        public int readInt() {
            // FriendlyByteBuf's readVarInt and readUtf() call readInt and readUtf(int), so those
            // fields take a word here too.
            return next("a whole number", Integer::parseInt);
        }

        @Override
        public long readLong() {
            return next("a whole number", Long::parseLong);
        }

        @Override
        public double readDouble() {
            return next("a number", Double::parseDouble);
        }

        @Override
        public String readUtf(int maxLength) {
            String text = next("text", word -> word);
            if (text.length() > maxLength) throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
            return text;
        }

        /** A UUID, or the name of an online player for that player's UUID (as a screen's player list holds it). */
        @Override
        public java.util.UUID readUUID() {
            return next("a UUID or an online player's name", word -> {
                ServerPlayer named = server.getPlayerList().getPlayerByName(word);
                return named != null ? named.getUUID() : java.util.UUID.fromString(word);
            });
        }
    }

    /** Every block within the radius may be destroyed; the Detonate event's listeners may spare some. */
    private static void explode(ServerPlayer player, String[] words) {
        BlockPos center = new BlockPos(Integer.parseInt(arg(words, 1)), Integer.parseInt(arg(words, 2)), Integer.parseInt(arg(words, 3)));
        int radius = words.length > 4 ? Integer.parseInt(words[4]) : 3;
        List<BlockPos> affected = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius))) {
            // A sphere: a block counts when its squared distance is at most radius squared, e.g.
            // with radius 3 an offset of 2,2,1 (9) counts but 2,2,2 (12) does not; real explosions
            // cast rays weakened by blast resistance instead.
            if (pos.distSqr(center) <= radius * radius && !player.level().getBlockState(pos).isAir()
                    && player.level().getBlockState(pos).getDestroySpeed(player.level(), pos) >= 0.0F) affected.add(pos.immutable());
        }
        // Only Detonate is posted, and its listeners spare blocks by removing them from this list;
        // the game first posts a cancellable ExplosionEvent.Start, and damages entities too.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Detonate(player.level(), affected));
        affected.forEach(pos -> player.level().destroyBlock(pos, false));
        log("The explosion destroyed " + affected.size() + " blocks");
    }

    /** The mob nearest the block breaks it, as a Wither or a Ravager does: LivingDestroyBlockEvent's listeners may refuse it. */
    private static void grief(ServerPlayer player, String[] words) {
        BlockPos pos = new BlockPos(Integer.parseInt(arg(words, 1)), Integer.parseInt(arg(words, 2)), Integer.parseInt(arg(words, 3)));
        net.minecraft.world.level.block.state.BlockState state = player.level().getBlockState(pos);
        String what = state.getBlock().getName().getString() + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
        net.minecraft.world.entity.Mob mob = player.level().getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                new net.minecraft.world.phys.AABB(pos).inflate(16.0D), Entity::isAlive).stream()
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(Vec3.atCenterOf(pos)))).orElse(null);
        if (mob == null) {
            log("No mob within 16 blocks of " + what);
        } else if (state.isAir() || state.getDestroySpeed(player.level(), pos) < 0.0F) {
            log(what + " can't be broken");
        } else if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent(mob, pos, state)).isCanceled()) {
            log(mob.getName().getString() + " was stopped from breaking " + what);
        } else {
            // No mobGriefing rule or EntityMobGriefingEvent is checked on the way here, though a
            // real Wither or Ravager checks both.
            player.level().destroyBlock(pos, true, mob);
            log(mob.getName().getString() + " broke " + what);
        }
    }

    private static void drop(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            log("Nothing in the main hand");
            return;
        }
        net.minecraft.world.entity.item.ItemEntity entity = new net.minecraft.world.entity.item.ItemEntity(player.level(), player.getX(), player.getEyeY(), player.getZ(), held);
        // Cancelling leaves the stack in hand here; in the game the stack has already left the
        // inventory by then and is lost.
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.item.ItemTossEvent(entity, player)).isCanceled()) {
            log("Dropping " + held.getHoverName().getString() + " was cancelled");
            return;
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.level().addFreshEntity(entity);
        log("Dropped " + held.getCount() + " " + held.getHoverName().getString());
    }

    private static void items(ServerPlayer player) {
        List<net.minecraft.world.entity.item.ItemEntity> items = player.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, player.getBoundingBox().inflate(32.0D), Entity::isAlive);
        List<net.minecraft.world.entity.ExperienceOrb> orbs = player.level().getEntitiesOfClass(net.minecraft.world.entity.ExperienceOrb.class, player.getBoundingBox().inflate(32.0D), Entity::isAlive);
        if (items.isEmpty() && orbs.isEmpty()) log("No dropped items nearby");
        items.forEach(item -> log("Dropped item: " + item.getItem().getCount() + " " + item.getItem().getHoverName().getString()
                + String.format(" at %.1f %.1f %.1f", item.getX(), item.getY(), item.getZ())));
        orbs.forEach(orb -> log("Experience orb: " + orb.getValue() + String.format(" at %.1f %.1f %.1f", orb.getX(), orb.getY(), orb.getZ())));
    }

    private static void click(ServerPlayer player, int index) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu == player.inventoryMenu) {
            log("No menu is open");
        } else if (!menu.clickMenuButton(player, index)) {
            log("Entry " + index + " did nothing");
        }
    }

    private static void spawn(ServerPlayer player, ResourceLocation id) {
        Optional<EntityType<?>> type = EntityType.byString(id.toString());
        if (type.isEmpty()) {
            log("Unknown entity type " + id);
            return;
        }
        Entity entity = type.get().create(player.level());
        if (entity == null) {
            log("Cannot spawn " + id);
            return;
        }
        Vec3 front = player.position().add(player.getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize().scale(2.0D));
        entity.setPos(front.x, player.getY(), front.z);
        if (player.level().addFreshEntity(entity)) log("Spawned " + entity.getName().getString() + " (id " + entity.getId() + ")");
        else log("The level refused " + id);
    }

    private static void attack(ServerPlayer player, boolean kill, Entity named) {
        Entity target = named;
        for (Entity entity : player.level().getAllEntities()) {
            if (named != null || entity instanceof ServerPlayer || entity instanceof net.minecraft.world.entity.item.ItemEntity
                    || entity instanceof net.minecraft.world.entity.ExperienceOrb || !entity.isAlive()) continue;
            if (target == null || entity.distanceToSqr(player) < target.distanceToSqr(player)) target = entity;
        }
        if (target == null) {
            log("No entity to " + (kill ? "kill" : "attack"));
            return;
        }
        if (kill) target.kill();
        else player.attack(target);
        String state = target instanceof LivingEntity living && living.isAlive()
                ? " (health " + living.getHealth() + "/" + living.getMaxHealth() + ")" : " (dead)";
        log((kill ? "Killed " : "Attacked ") + target.getName().getString() + state);
    }

    private static void interact(ServerPlayer player) {
        Entity target = null;
        for (Entity entity : player.level().getAllEntities()) {
            if (!(entity instanceof ServerPlayer) && !(entity instanceof net.minecraft.world.entity.item.ItemEntity)
                    && !(entity instanceof net.minecraft.world.entity.ExperienceOrb) && entity.isAlive()
                    && (target == null || entity.distanceToSqr(player) < target.distanceToSqr(player))) target = entity;
        }
        if (target == null) {
            log("No entity to interact with");
        } else if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(player, target)).isCanceled()) {
            log("Interacting with " + target.getName().getString() + " was cancelled");
        } else {
            log("Interacted with " + target.getName().getString() + ": " + target.interact(player, InteractionHand.MAIN_HAND));
        }
    }

    /** The nearest living creature strikes the player (the stand-in's mobs have no AI of their own). */
    private static void hurt(ServerPlayer player, String[] words) {
        LivingEntity attacker = null;
        for (Entity entity : player.level().getAllEntities()) {
            if (entity instanceof LivingEntity living && !(entity instanceof ServerPlayer) && living.isAlive()
                    && (attacker == null || entity.distanceToSqr(player) < attacker.distanceToSqr(player))) attacker = living;
        }
        if (attacker == null) {
            log("No creature to hit " + current);
            return;
        }
        net.minecraft.world.entity.ai.attributes.AttributeInstance damage = attacker.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        float amount = words.length > 1 ? Float.parseFloat(words[1]) : damage == null ? 1.0F : (float) damage.getValue();
        boolean hit = player.hurt(attacker.damageSources().mobAttack(attacker), amount);
        log(attacker.getName().getString() + (hit ? " hit " : " could not hurt ") + current + " (health "
                + Math.round(player.getHealth() * 10) / 10.0 + "/" + Math.round(player.getMaxHealth() * 10) / 10.0 + ")");
    }

    /**
     * Dead players come back at once; a real player stays dead until the client asks to respawn.
     * Player, once respawned, is handed to NetworkManager again.
     */
    private static void respawnIfDead() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isAlive()) continue;
            ServerPlayer respawned = server.getPlayerList().respawn(player, false);
            if (player.getGameProfile().getName().equals(PLAYER_NAME)) NetworkManager.setLocalPlayer(respawned);
            log(player.getGameProfile().getName() + " respawned");
        }
    }

    private static void chat(ServerPlayer player, String text) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, Component.literal(text)));
        if (!event.isCanceled()) {
            // Broadcast as a system message '<name> text', where the game sends player chat
            // through its chat types.
            server.getPlayerList().broadcastSystemMessage(Component.literal("<" + player.getGameProfile().getName() + "> ").append(event.getMessage()), false);
        }
    }

    private static void gameRule(String[] words) {
        GameRules.Key<?> key = null;
        for (GameRules.Key<?> candidate : GameRules.types().keySet()) {
            if (words.length > 1 && candidate.getId().equalsIgnoreCase(words[1])) key = candidate;
        }
        if (key == null) {
            log("Game rules: " + new TreeSet<>(GameRules.types().keySet().stream().map(GameRules.Key::getId).toList()));
            return;
        }
        GameRules.Value<?> value = rule(key);
        if (words.length > 2 && !value.setFromString(words[2])) log("Bad value " + words[2]);
        log("Game rule " + key.getId() + " is " + value.serialize());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static GameRules.Value<?> rule(GameRules.Key<?> key) {
        return server.getGameRules().getRule((GameRules.Key) key);
    }

    /** Prints an opened menu: its title, then the entries of a menu that lists them (a public entries() of records with label()). */
    private static void printMenu(ServerPlayer player, Component title) {
        AbstractContainerMenu menu = player.containerMenu;
        String prefix = player.outputPrefix();
        System.out.println(prefix + "[Menu] " + title.getString());
        try {
            Object subtitle = menu.getClass().getMethod("subtitleText").invoke(menu);
            if (subtitle != null && !subtitle.toString().isBlank()) System.out.println(prefix + "  " + subtitle);
        } catch (NoSuchMethodException ignored) {
            // a menu without a subtitle
        } catch (ReflectiveOperationException e) {
            warn("Cannot read the menu's subtitle: " + e);
        }
        try {
            Method entries = menu.getClass().getMethod("entries");
            if (!(entries.invoke(menu) instanceof List<?> list)) return;
            for (int i = 0; i < list.size(); i++) {
                Object entry = list.get(i);
                String label = String.valueOf(entry.getClass().getMethod("label").invoke(entry));
                String detail = "";
                try {
                    Object value = entry.getClass().getMethod("detail").invoke(entry);
                    if (value != null && !value.toString().isBlank()) detail = " - " + value;
                } catch (NoSuchMethodException ignored) {
                    // entries without a detail
                }
                System.out.println(prefix + "  " + i + ". " + label + detail);
            }
        } catch (NoSuchMethodException e) {
            System.out.println(prefix + "  (" + menu.slots.size() + " slots)");
        } catch (ReflectiveOperationException e) {
            warn("Cannot list the menu: " + e);
        }
    }

    private static void log(String message) {
        System.out.println("[Host] " + message);
    }

    private static void warn(String message) {
        System.err.println("[Host] " + message);
    }

    /** The files under data/ in the classpath's folders and jars, as a ResourceManager. */
    private static final class ClasspathData implements ResourceManager {
        private final Map<String, Resource> files = new LinkedHashMap<>();

        ClasspathData() throws IOException {
            for (String entry : classpathEntries()) {
                Path path = Paths.get(entry);
                String pack = path.getFileName() == null ? entry : path.getFileName().toString();
                if (Files.isDirectory(path.resolve("data"))) {
                    try (Stream<Path> walk = Files.walk(path.resolve("data"))) {
                        // The first classpath entry with a file keeps it; in the game's resource
                        // manager a later pack overrides an earlier one.
                        walk.filter(Files::isRegularFile).forEach(file -> files.putIfAbsent(
                                path.relativize(file).toString().replace(File.separatorChar, '/'),
                                new Resource(pack, () -> Files.newInputStream(file))));
                    }
                } else if (Files.isRegularFile(path) && entry.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(path.toFile())) {
                        jar.stream().filter(e -> !e.isDirectory() && e.getName().startsWith("data/")).forEach(e -> files.putIfAbsent(e.getName(),
                                new Resource(pack, () -> {
                                    JarFile open = new JarFile(path.toFile());
                                    return new java.io.FilterInputStream(open.getInputStream(open.getEntry(e.getName()))) {
                                        @Override
                                        public void close() throws IOException {
                                            super.close();
                                            open.close();
                                        }
                                    };
                                })));
                    }
                }
            }
        }

        @Override
        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
            files.forEach((name, resource) -> {
                String[] parts = name.split("/", 3);
                if (parts.length < 3 || !parts[2].startsWith(path + "/")) return;
                ResourceLocation location = ResourceLocation.tryParse(parts[1] + ":" + parts[2]);
                if (location != null && filter.test(location)) found.put(location, resource);
            });
            return found;
        }

        @Override
        public Optional<Resource> getResource(ResourceLocation location) {
            return Optional.ofNullable(files.get("data/" + location.getNamespace() + "/" + location.getPath()));
        }

        @Override
        public Set<String> getNamespaces() {
            Set<String> namespaces = new TreeSet<>();
            files.keySet().forEach(name -> namespaces.add(name.split("/")[1]));
            return namespaces;
        }

        /** Registers the enchantments that data packs declare (data/<namespace>/enchantment/<name>.json). */
        void enchantments() {
            // Only description and max_level are read; the game's enchantment JSON carries more,
            // such as supported items, weight and costs, through its codec. A file without them is
            // logged and skipped.
            Registry<net.minecraft.world.item.enchantment.Enchantment> registry = server.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
            listResources("enchantment", location -> location.getPath().endsWith(".json")).forEach((location, resource) -> {
                try (BufferedReader reader = resource.openAsReader()) {
                    com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                    com.google.gson.JsonElement text = json.get("description");
                    Component description = text.isJsonObject() ? Component.translatable(text.getAsJsonObject().get("translate").getAsString())
                            : Component.literal(text.getAsString());
                    String path = location.getPath();
                    registry.register(ResourceLocation.fromNamespaceAndPath(location.getNamespace(), path.substring("enchantment/".length(),
                            path.length() - ".json".length())), new net.minecraft.world.item.enchantment.Enchantment(description, json.get("max_level").getAsInt()));
                } catch (IOException | RuntimeException e) {
                    warn("Enchantment " + location + " failed to load: " + e);
                }
            });
        }

        /** The dimensions that data packs declare (data/<namespace>/dimension/<name>.json). */
        List<ResourceKey<net.minecraft.world.level.Level>> dimensions() {
            List<ResourceKey<net.minecraft.world.level.Level>> keys = new ArrayList<>();
            // Each file gives only a name, e.g. data/x/dimension/sky.json becomes x:sky; the game
            // also reads the dimension type and generator from it.
            listResources("dimension", location -> location.getPath().endsWith(".json")).keySet().forEach(location -> keys.add(
                    ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(location.getNamespace(),
                            location.getPath().substring("dimension/".length(), location.getPath().length() - ".json".length())))));
            return keys;
        }
    }
}
