package com.jz.jeremistensura.returner;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.ScenarioManager;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public final class ReturnerManager {
    public static final ResourceKey<Level> RETURNER_WORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "returner_world"));

    private static void enforceTeleportRestriction(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        long now = player.level().getGameTime();
        boolean chains = root.getLong("JeremisReturnerChainedUntil") > now;
        boolean decree = root.getLong("JeremisReturnerDecreeUntil") > now && root.getInt("JeremisReturnerDecree") == 1;
        if (!chains && !decree) { root.remove("JeremisReturnerRestrictionPosition"); return; }
        CompoundTag saved = root.getCompound("JeremisReturnerRestrictionPosition");
        if (!saved.isEmpty()) {
            double dx = player.getX()-saved.getDouble("X"), dy=player.getY()-saved.getDouble("Y"), dz=player.getZ()-saved.getDouble("Z");
            if (dx*dx+dy*dy+dz*dz>144){ player.teleportTo(saved.getDouble("X"),saved.getDouble("Y"),saved.getDouble("Z")); player.displayClientMessage(Component.literal("Spatial movement is sealed by "+(decree?"the Demon King's Decree.":"the General of Chains.")).withStyle(ChatFormatting.DARK_RED), true); return; }
        }
        CompoundTag position = new CompoundTag(); position.putDouble("X",player.getX()); position.putDouble("Y",player.getY()); position.putDouble("Z",player.getZ()); root.put("JeremisReturnerRestrictionPosition",position);
    }

    private static void tickReturned(ServerPlayer player, ReturnerData data) {
        removeBlessingModifiers(player);
        if (data.brokenSeals() >= 20) {
            boolean wasDisasterOfQuestions = data.phase() == ReturnerData.Phase.DISASTER_OF_QUESTIONS;
            data.phase(ReturnerData.Phase.DISASTER_OF_QUESTIONS);
            data.tag().putString("DisplayedReturnerTitle","Disaster of Questions");
            if (!data.tag().getBoolean("DisasterQuestionsInitialGrant0814")) { ensureDisasterOfQuestionsLearned(player,10); data.tag().putBoolean("DisasterQuestionsInitialGrant0814",true); }
            if (!wasDisasterOfQuestions) {
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 45, 1, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 45, 1, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 45, 1, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 45, 1, false, false));
            }
            data.save();
        }
    }

    public static void onLoginOrRespawn(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        ensureRuntimeServer(player.getServer());
        ReturnerData data = ReturnerData.get(player);
        if (data.tag().getBoolean("ReturnInProgress")) {
            finishReturnTransaction(player, data);
            player.sendSystemMessage(Component.literal("An interrupted Return transaction was completed safely.").withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        if (data.phase()!=ReturnerData.Phase.NONE && getReturner(player).isEmpty()) {
            abandonReturner(player,data,false,"Returner state was cleared because the Skill is no longer owned."); return;
        }
        if (data.activeCampaign()) {
            ensureCampaignHolyWeapon(player,data);
            ServerLevel world = player.getServer().getLevel(RETURNER_WORLD);
            if (world == null) return;
            prepareCell(world,player,data,false);
            int campX = data.tag().contains("CampX") ? data.tag().getInt("CampX") : data.cellX() + 850;
            int campY = data.tag().contains("CampY") ? data.tag().getInt("CampY") : 65;
            int campZ = data.tag().contains("CampZ") ? data.tag().getInt("CampZ") : data.cellZ();
            if (!data.tag().contains("CampX")) {
                prepareCamp(world,player.getUUID(),campX,campZ); data.tag().putInt("CampX",campX); data.tag().putInt("CampY",campY); data.tag().putInt("CampZ",campZ); data.save();
            }
            ReturnerWorldData.get(player.getServer()).setCamp(player.getUUID(),campX,campZ);
            final int teleportX = campX, teleportY = campY, teleportZ = campZ;
            player.getServer().execute(() -> player.teleportTo(world, teleportX + 0.5, teleportY, teleportZ + 0.5, Set.of(), player.getYRot(), 0.0F));
        }
    }

    public static void onCharacterReset(ServerPlayer player) {
        if (player==null || player.level().isClientSide()) return;
        long now=player.level().getGameTime();
        ReturnerData data=ReturnerData.get(player);
        if (data.tag().getBoolean("ReturnInProgress") || player.getPersistentData().getLong("JeremisReturnerInternalReturnGuardUntil")>=now || player.getPersistentData().getLong("JeremisReturnerResetReleaseGuardUntil")>=now) return;
        boolean owned=getReturner(player).isPresent();
        if (data.phase()==ReturnerData.Phase.NONE && !owned) { onQualifyingReincarnation(player); ScenarioManager.resetRuntimeTracking(player); return; }
        abandonReturner(player,data,owned,"Character reset released Returner. You will no longer be forced into the Otherworld.");
        ScenarioManager.resetRuntimeTracking(player);
    }

    public static void onQualifyingReincarnation(ServerPlayer player) {
        if ((!FeatureConfig.returnerEnabled() || !ReturnerConfig.enabled()) || !ReturnerConfig.hiddenScenarioEnabled()) return;
        ReturnerData data=ReturnerData.get(player);
        if (data.phase()!=ReturnerData.Phase.NONE || getReturner(player).isPresent()) return;
        long cycle=data.tag().getLong("HiddenOfferCycle")+1L; data.tag().putLong("HiddenOfferCycle",cycle);
        boolean selected=player.getRandom().nextDouble()<Math.max(0.0,Math.min(1.0,ReturnerConfig.hiddenOfferChance()));
        data.tag().putBoolean("HiddenOfferCycle_"+cycle,selected); data.save();
        if (!selected) return;
        data.tag().putBoolean("HiddenOffer",true); data.save();
        player.sendSystemMessage(Component.literal("Hidden Scenario discovered: A world without a Savior is calling your name.").withStyle(ChatFormatting.DARK_PURPLE));
        SkillStorage storage=SkillAPI.getSkillsFrom(player); learnSkillFree(player,storage,ModSkills.RETURNER.get(),Component.literal("Hidden Returner offer")); storage.markDirty();
    }

    public static void onActualDeath(ServerPlayer player) {
        ReturnerData data=ReturnerData.get(player); if (!data.returned() || !ReturnerConfig.resetSealsOnDeath()) return;
        if (data.phase()==ReturnerData.Phase.DISASTER_OF_QUESTIONS) {
            // Disaster of Questions death is a soft reset only: keep every seal, Answer and vault ability.
            data.brokenSeals(Math.max(20,data.brokenSeals()));
            data.tag().remove("SummonedWeaponUntil");
            data.save();
            getReturner(player).ifPresent(skill -> skill.setCoolDown(30, 3));
            clampEpToDemonLordDefeat(player, data);
            return;
        }
        removeVaultAbilities(player,data); data.brokenSeals(0); data.phase(ReturnerData.Phase.SEALED_RETURNER); if (ReturnerConfig.clearAnsweredTargetsOnDeath()) data.answeredEntities(new ListTag()); data.tag().remove("SummonedWeaponUntil"); data.save();
        getReturner(player).ifPresent(skill->skill.setCoolDown(30,3)); resetExistence(player,ReturnerConfig.returnResetEp());
        player.sendSystemMessage(Component.literal("Death restored all twenty seals. The Demon Lord's shadow closes over your recovered power.").withStyle(ChatFormatting.DARK_PURPLE));
    }

    public static void onEntityDeath(LivingEntity victim, Entity source) {
        ServerPlayer killer=source instanceof ServerPlayer player ? player : victim.getKillCredit() instanceof ServerPlayer killerPlayer ? killerPlayer : null;
        if (victim instanceof DemonLordEntity boss) { if (killer!=null && boss.ownedBy(killer)) completeBoss(killer,boss); return; }
        CompoundTag victimData=victim.getPersistentData();
        if (!victimData.getBoolean("JeremisReturnerLegitimate") || !victimData.hasUUID("JeremisReturnerOwner")) return;
        if (killer==null || !killer.getUUID().equals(victimData.getUUID("JeremisReturnerOwner"))) return;
        ReturnerData data=ReturnerData.get(killer); if (!data.activeCampaign()) return;
        String tier=victimData.getString("JeremisReturnerTier").toUpperCase(Locale.ROOT); if(!tier.isBlank()) data.addKill(tier);
        String general=victimData.getString("JeremisReturnerGeneral");
        if (!general.isBlank() && !data.generalDefeated(general)) { data.generalDefeated(general,true); killer.sendSystemMessage(Component.literal("Citadel Seal claimed from the General of "+general+" ("+data.generalsDefeated()+"/3).").withStyle(ChatFormatting.GOLD)); getReturner(killer).ifPresent(skill->skill.addMasteryPoint(killer,50D)); if(data.generalsDefeated()>=3) tryOpenCitadel(killer,data); }
        double enemyEp=safeEp(victim); double current=TensuraStorages.getExistenceFrom(killer).getEP();
        if(!data.bossDefeated() && current<ReturnerConfig.epSoftCap() && enemyEp>0D){ double bonus=Math.max(1.0,ReturnerConfig.ordinaryEpMultiplier())-1.0; bonus=Math.min(ReturnerConfig.epSoftCap()-current,enemyEp*bonus); if(bonus>0D){ IExistence existence=TensuraStorages.getExistenceFrom(killer); existence.setEP(existence.getEP()+bonus); existence.markDirty(); } }
        getReturner(killer).ifPresent(skill->skill.addMasteryPoint(killer,tier.equals("ARCH")?10D:tier.equals("GREATER")?4D:1D)); data.save();
    }

    private static void completeBoss(ServerPlayer player, DemonLordEntity boss) {
        ReturnerData data=ReturnerData.get(player); if(!data.activeCampaign() || data.bossDefeated()) return; data.bossDefeated(true); data.tag().putBoolean("MainScenarioComplete",true); data.tag().remove("JeremisReturnerDemonLordUUID"); data.tag().putBoolean("JeremisReturnerDemonLordSpawned",false); data.tag().remove("JeremisReturnerDemonLordPendingUntil"); data.tag().remove("JeremisReturnerDemonLordNextReconcile"); data.tag().putString("VaultTitle","Savior of the Otherworld");
        double defeatEp=Math.max(EnergyHelper.getMaxEP(player),TensuraStorages.getExistenceFrom(player).getEP());
        data.tag().putDouble("DemonLordDefeatEP",Math.max(0D,defeatEp)); data.recordPeak(defeatEp);
        data.save();
        getReturner(player).ifPresent(skill->skill.addMasteryPoint(player,200D));
        ServerLevel level=(ServerLevel)boss.level(); level.setBlock(BlockPos.containing(boss.position()).below(),Blocks.BEACON.defaultBlockState(),2);
        AABB cleanup=boss.getBoundingBox().inflate(100D); for(Mob mob:level.getEntitiesOfClass(Mob.class,cleanup,e->owns(e,player.getUUID()))){mob.setTarget(null);mob.setNoAi(true);mob.getPersistentData().putLong("JeremisReturnerPassiveUntil",level.getGameTime()+600L);} player.getServer().getPlayerList().broadcastSystemMessage(Component.literal(player.getGameProfile().getName()+" defeated the Demon Lord of the Ashen World and completed Savior of the Otherworld!").withStyle(ChatFormatting.DARK_PURPLE),false); player.sendSystemMessage(Component.literal("Return is now available. Hold the Return mode for five seconds when ready.").withStyle(ChatFormatting.GOLD));
    }

    private static void openDashboard(ServerPlayer player) {
        ReturnerData data=ReturnerData.get(player); List<TensuraListMenu.Entry> entries=new ArrayList<>();
        entries.add(info("Phase",pretty(data.phase().name()))); entries.add(info("Peak EP",format(data.peakEp())));
        if(data.activeCampaign()) {
            entries.add(info("Cell",data.cellX()+", "+data.cellZ()+" • radius "+ReturnerConfig.cellRadius()));entries.add(info("Establish in Otherworld",check(data.tag().getBoolean("Established"))));entries.add(info("Reach 100,000 EP",check(data.peakEp()>=100000D)));entries.add(info("Defeat a Greater Demon",check(data.killed("GREATER")>0)));entries.add(info("Discover a Magic Library",check(data.tag().getBoolean("LibraryDiscovered"))));entries.add(info("Arch Demon Generals",data.generalsDefeated()+"/3"));
            for(String general:List.of("Ash","Silence","Chains")) if(!data.generalDefeated(general)){BlockPos point=generalPoint(data,general);int distance=(int)Math.round(Math.sqrt(player.distanceToSqr(point.getX()+0.5,player.getY(),point.getZ()+0.5)));entries.add(new TensuraListMenu.Entry("Track General of "+general,point.getX()+", "+point.getZ()+" • about "+distance+" blocks away","returner|track|"+general,"minecraft:recovery_compass"));}
            entries.add(info("Citadel Barrier",check(data.tag().getBoolean("CitadelOpen"))));entries.add(info("Demon Lord",check(data.bossDefeated())));
            if(returnUnlocked(data)) entries.add(new TensuraListMenu.Entry("Return to the Original World","Open the final confirmation without using the five-second Skill channel.","returner|return_confirm","minecraft:recovery_compass"));
            entries.add(new TensuraListMenu.Entry("Subspace","Open persistent campaign storage.","returner|subspace|open","minecraft:ender_chest"));
        } else if(data.returned()) {
            entries.add(info("Broken Seals",data.brokenSeals()+"/"+ReturnerConfig.startingSeals()));
            entries.add(new TensuraListMenu.Entry("Returner Vault","Inspect recorded peak, abilities and Holy Weapon.","returner|vault","minecraft:ender_eye"));
            entries.add(new TensuraListMenu.Entry("Subspace","Open persistent campaign storage.","returner|subspace|open","minecraft:ender_chest"));
        }
        TensuraListMenu.open(player,TensuraListMenu.Kind.RETURNER,"Returner Status",data.activeCampaign()?"Savior of the Otherworld":"The sealed vault remembers every answer.","status",entries);
    }

    public static void commandStatus(ServerPlayer player){openDashboard(player);} public static void commandVault(ServerPlayer player){openVault(player);} public static void commandCell(ServerPlayer player){ReturnerData data=ReturnerData.get(player);if(data.phase()==ReturnerData.Phase.NONE){fail(player,"No Returner cell has been allocated.");return;} player.sendSystemMessage(Component.literal("Returner cell #"+data.cellIndex()+": center "+data.cellX()+", "+data.cellZ()+"; bounds ±"+ReturnerConfig.cellRadius()+".").withStyle(ChatFormatting.LIGHT_PURPLE));}
    public static boolean adminEnter(ServerPlayer administrator, ServerPlayer owner){ReturnerData data=ReturnerData.get(owner);if(data.phase()==ReturnerData.Phase.NONE||data.phase()==ReturnerData.Phase.OFFERED)return fail(administrator,"That player has no allocated Returner cell.");ServerLevel world=administrator.getServer().getLevel(RETURNER_WORLD);if(world==null)return fail(administrator,"The Returner dimension is unavailable.");CompoundTag root=administrator.getPersistentData();root.putUUID("JeremisReturnerAdminCellOwner",owner.getUUID());root.putInt("JeremisReturnerAdminCellX",data.cellX());root.putInt("JeremisReturnerAdminCellZ",data.cellZ());administrator.teleportTo(world,data.cellX()+0.5,72,data.cellZ()+30.5,Set.of(),administrator.getYRot(),administrator.getXRot());return true;}
    public static boolean adminLeave(ServerPlayer administrator){administrator.getPersistentData().remove("JeremisReturnerAdminCellOwner");administrator.getPersistentData().remove("JeremisReturnerAdminCellX");administrator.getPersistentData().remove("JeremisReturnerAdminCellZ");ServerLevel level=administrator.getServer().overworld();BlockPos spawn=level.getSharedSpawnPos();administrator.teleportTo(level,spawn.getX()+0.5,spawn.getY()+1,spawn.getZ()+0.5,Set.of(),administrator.getYRot(),administrator.getXRot());return true;}
    public static boolean adminRegenerateCell(ServerPlayer target){ReturnerData data=ReturnerData.get(target);if(data.phase()==ReturnerData.Phase.NONE||data.phase()==ReturnerData.Phase.OFFERED)return false;ServerLevel level=target.getServer().getLevel(RETURNER_WORLD);if(level==null)return false;int radius=ReturnerConfig.cellRadius();AABB cleanup=new AABB(data.cellX()-radius,level.getMinBuildHeight(),data.cellZ()-radius,data.cellX()+radius,level.getMaxBuildHeight(),data.cellZ()+radius);for(Entity entity:level.getEntitiesOfClass(Entity.class,cleanup,e->e!=target&&owns(e,target.getUUID())))entity.discard();data.tag().remove("JeremisReturnerDemonLordUUID");data.tag().putBoolean("JeremisReturnerDemonLordSpawned",false);data.tag().remove("JeremisReturnerDemonLordPendingUntil");data.tag().remove("JeremisReturnerDemonLordNextReconcile");data.generated(false);data.save();prepareCell(level,target,data,true);if(data.tag().getBoolean("CitadelOpen")&&!data.bossDefeated())spawnDemonLord(level,target,data);return true;}
    public static boolean adminSetPhase(ServerPlayer target,String raw){try{ReturnerData data=ReturnerData.get(target);data.phase(ReturnerData.Phase.valueOf(raw.toUpperCase(Locale.ROOT)));data.save();ensureReturnerLearned(target);return true;}catch(IllegalArgumentException ignored){return false;}}
    public static boolean adminResetSeals(ServerPlayer target){ReturnerData data=ReturnerData.get(target);if(!data.returned())return false;removeVaultAbilities(target,data);data.brokenSeals(0);data.phase(ReturnerData.Phase.SEALED_RETURNER);data.answeredEntities(new ListTag());data.save();resetExistence(target,ReturnerConfig.returnResetEp());return true;}
}
