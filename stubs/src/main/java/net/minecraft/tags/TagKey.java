// Stand-in for Minecraft's TagKey, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A named set of registry ids. Its members are read on first use from every data/&lt;ns&gt;/tags/&lt;registry&gt;/&lt;path&gt;.json
 * on the class path ("values": ids or "#other:tag"), plus any the host adds with {@link #add}.
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public boolean contains(ResourceLocation id) {
        return values().contains(id);
    }

    public Set<ResourceLocation> values() {
        Set<ResourceLocation> found = MEMBERS.get(this);
        if (found == null) {
            found = ConcurrentHashMap.newKeySet();
            found.addAll(load(new HashSet<>()));
            Set<ResourceLocation> raced = MEMBERS.putIfAbsent(this, found);
            if (raced != null) found = raced;
        }
        return found;
    }

    private Set<ResourceLocation> load(Set<ResourceLocation> visiting) {
        Set<ResourceLocation> out = new HashSet<>();
        if (!visiting.add(location)) return out;
        String file = "data/" + location.getNamespace() + "/tags/" + registry.location().getPath() + "/" + location.getPath() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader()
                : TagKey.class.getClassLoader();
        try {
            Enumeration<URL> urls = loader.getResources(file);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // Every matching file on the class path is merged, and a "replace" field is
                    // never read, unlike Minecraft, where a tag file with replace set to true
                    // drops the entries loaded before it.
                    if (!json.has("values")) continue;
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        // An object entry's "required" flag is ignored, so its id is always added,
                        // unlike Minecraft, which drops an optional entry whose id does not exist.
                        String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        if (id.startsWith("#")) {
                            TagKey<T> other = new TagKey<>(registry, ResourceLocation.parse(id.substring(1)));
                            Set<ResourceLocation> known = MEMBERS.get(other);
                            out.addAll(known != null ? known : other.load(visiting));
                        } else {
                            out.add(ResourceLocation.parse(id));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not read tag " + file + ": " + e);
        }
        return out;
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.location() + " / " + location + "]";
    }
}
