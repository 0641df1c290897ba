/*
 * Keeps a sponsor's saved quest-builder drafts as a list of compound tags under one key of the
 * sponsor's ConstellationData, each holding an Id UUID, a display Name and a Draft tag. Every
 * operation reads the whole list through all, changes it in memory, and rewrites it through write,
 * which replaces the key and saves the data. find matches templates by a lowercase UUID prefix,
 * delete builds on find, and remember appends a new entry and trims the log to LIMIT.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.constellation.ConstellationData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/** The sponsor's Quest Log: saved quest builder drafts, kept in the sponsor's persisted data. */
public final class ScenarioTemplateManager {
    private static final String KEY = "JeremisScenarioTemplates";
    /**
     * This is the maximum number of stored drafts; once remember goes past it, the oldest entries
     * are dropped first.
     */
    private static final int LIMIT = 45;

    public record Template(UUID id, String name, CompoundTag draft) {
    }

    private ScenarioTemplateManager() {
    }

    public static List<Template> all(ServerPlayer sponsor) {
        List<Template> result = new ArrayList<>();
        ListTag list = ConstellationData.data(sponsor).getList(KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            // Entries without an Id are skipped, so they disappear on the next write. The draft is
            // copied, so editing a returned record does not change the stored tag.
            if (tag.hasUUID("Id")) result.add(new Template(tag.getUUID("Id"), tag.getString("Name"), tag.getCompound("Draft").copy()));
        }
        return result;
    }

    public static Template find(ServerPlayer sponsor, String shortIdPrefix) {
        if (shortIdPrefix == null || shortIdPrefix.isBlank()) return null;
        String prefix = shortIdPrefix.toLowerCase(Locale.ROOT);
        for (Template template : all(sponsor)) {
            // The first template in list order whose UUID string starts with the prefix wins, so a
            // prefix shared by two ids picks the earlier one.
            if (template.id().toString().startsWith(prefix)) return template;
        }
        return null;
    }

    public static void delete(ServerPlayer sponsor, String shortIdPrefix) {
        Template found = find(sponsor, shortIdPrefix);
        if (found == null) return;
        List<Template> templates = all(sponsor);
        // Removal compares the full id, so only the template that find matched is removed from the
        // freshly read list.
        templates.removeIf(template -> template.id().equals(found.id()));
        write(sponsor, templates);
    }

    public static void remember(ServerPlayer sponsor, ScenarioDrafts.Draft draft) {
        if (sponsor == null || draft == null) return;
        List<Template> templates = all(sponsor);
        // The display name is the prettified type, a colon and the prettified objective, followed
        // by a bullet and the target only when the target is not blank.
        String target = draft.target == null || draft.target.isBlank() ? "" : " • " + draft.target;
        templates.add(new Template(UUID.randomUUID(), ScenarioManager.pretty(draft.type.name()) + ": " + ScenarioManager.pretty(draft.objective()) + target,
                draft.saveTemplate().copy()));
        while (templates.size() > LIMIT) templates.removeFirst();
        write(sponsor, templates);
    }

    private static void write(ServerPlayer sponsor, List<Template> templates) {
        ListTag list = new ListTag();
        for (Template template : templates) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", template.id());
            tag.putString("Name", template.name());
            tag.put("Draft", template.draft().copy());
            list.add(tag);
        }
        CompoundTag data = ConstellationData.data(sponsor);
        // The whole list replaces the key, and save persists the changed data tag.
        data.put(KEY, list);
        ConstellationData.save(sponsor, data);
    }
}
