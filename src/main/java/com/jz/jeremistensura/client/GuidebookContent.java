/*
 * Holds the guidebook's entire text as one fixed, ordered list of pages, built once when the class
 * is first initialised. Each page carries an outline code, a title and a body string; the code
 * strings ("I", "I.1", "I.1.1a", "I.3.DS", "IV.1") form a dotted hierarchy, but nothing here
 * parses or checks them. Order in the list is exactly the order of the page(...) calls, so a new
 * page belongs at the point where it should appear. Every entry goes through the private page
 * factory into the Page record. No other state exists.
 */
package com.jz.jeremistensura.client;

import java.util.List;

/**
 * Final with only static members: callers read PAGES directly and never create or extend this
 * class.
 */
public final class GuidebookContent {
    /**
     * Private and empty so no instance can be made; the class only serves the static list and
     * factory.
     */
    private GuidebookContent() {}

    /**
     * Value record for one guidebook entry: code is the outline label, title the heading, body the
     * full prose. The components are stored as given, so no trimming, null checks or uniqueness
     * checks happen here. Accessors are code(), title() and body(), and two pages with equal
     * strings compare equal.
     */
    public record Page(String code, String title, String body) {}

    /**
     * Immutable list from List.of: add, remove or set throws UnsupportedOperationException, and a
     * null element would throw NullPointerException during class initialisation. Each body is a
     * text block. Common indentation is stripped, and a trailing backslash joins a line to the
     * next without a newline. A space before the backslash therefore becomes the gap between
     * words, and "jeremis_tensura:\" followed by "returner_camp" becomes
     * "jeremis_tensura:returner_camp". Blank lines stay as paragraph breaks. Lines with no
     * backslash, such as the I.4.2 stat rows, keep their newlines. Putting the closing quotes on
     * the last line leaves no trailing newline, and \" inside a block yields a plain quote.
     */
    public static final List<Page> PAGES = List.of(

            page("I", "Unique Mechanics",
                    """
                    Jeremi's Tensura adds ORV-style scenarios, Sponsors, Stories, \
                    custom skills, races and progression to Tensura: Reincarnated. \
                    The main systems are Scenarios, Sponsor contracts, \
                    Constellations, Probability, Character Comprehension, \
                    Regression, manifestations and custom skill evolutions.

                    Use the contents on the left to jump between pages."""),

            page("I.1", "RNG Scenarios",
                    """
                    ORV systems start disabled. By default, \
                    /gamerule autoPaidService true advances a ten-minute world \
                    countdown. When it finishes, every online player is warned \
                    that the Paid Service is beginning and ORV systems awaken. \
                    Set autoPaidService to false to pause automatic activation; \
                    an administrator can begin it from the normally unbound \
                    Admin Console or with the legacy command. Until then, \
                    Scenarios, Stories, Sponsors, Constellations, Dokkaebi \
                    authorities, Regressor/Return by Death authorities and \
                    Reader/The Oldest Dream remain dormant.

                    /gamerule scenariosEnabled false is the master emergency \
                    switch for all addon Scenario families. It rejects new \
                    personal, World, Regional, Green Zone, Proof of Value, \
                    Theatre, Kyrgios training, Nebula, channel and bounty starts. \
                    Existing runs are cancelled without rewards or failure \
                    punishments, and natural or altar-based NPC Dokkaebi \
                    spawning stops. Set it back to true to permit new runs; \
                    cancelled scenarios do not resume.

                    Starting Paid Service starts Main Scenario #1 — Prove Your \
                    Value for every online player and for players who join \
                    later. The F-grade scenario lasts one minute, requires at \
                    least one valid living-entity kill and causes death on \
                    failure. The first neutral/aggressive kill awards 100 \
                    Coins and later kills award 50; players and Incarnations \
                    award 300 then 150; passive targets award 50 then 25. \
                    Earned Coins are banked and paid when the timer ends successfully.

                    NPC-sponsored players receive a personal scenario every ten \
                    minutes of server play time. Sleeping doesn't skip this \
                    timer. You won't get another NPC Sponsor scenario while one \
                    is already offered or active. After a Character Reset \
                    Scroll, the previous incarnation's offered/active Sponsor \
                    scenario is abandoned. Automatic Sponsor scenarios resume \
                    as soon as the reincarnated player recovers at least 100,000 \
                    EP; this safety gate doesn't restart the world's ten-minute \
                    Paid Service countdown. Manual Historical, Narrative or \
                    Mythical requests recharge after three real minutes or when \
                    the next Minecraft day begins.

                    Clearing a scenario restores HP, current MP and Aura. \
                    MP rewards permanently increase maximum MP instead of \
                    dumping unsafe Magicules into the current pool."""),

            page("I.1.1", "Scenario Types",
                    """
                    Personal scenarios are issued directly to one Incarnation \
                    by their Sponsor and can't be joined by other players or \
                    NPC Incarnations.

                    Global scenarios are World Scenarios. Automatic World Scenario \
                    offers are scheduled 25 minutes after the previous one ends \
                    and require only one accepting player. Players may accept \
                    them and high-grade raids teleport accepted players to the \
                    arena, then return survivors to their previous location. \
                    Participants can see the timer and progress. Leaving the \
                    scenario dimension or teleporting outside its allowed \
                    arena fails and punishes only that participant; qualified \
                    players who remain may continue and still receive their \
                    shares. Overworld Global raids spawn 4-7 NPC Incarnations \
                    as competing participants, while Overworld Regional \
                    scenarios may receive an additional party. NPC \
                    Incarnations are never naturally spawned outside the \
                    Overworld.

                    Regional scenarios are bound to a temporary 50-block \
                    area. Players and NPC Incarnations who enter the radius \
                    may join until the scenario is discarded. The area stays \
                    loaded while the scenario exists."""),

            page("I.1.1a", "NPC Incarnations",
                    """
                    NPC Incarnations are custom humanoid mobs, not FakePlayers. \
                    Every generated Incarnation has at least 1,000,000 EP, \
                    500 HP and 2,500 SHP, then rolls a random name, race, \
                    class, stronger personal stats, skin-owner name and Sponsor. \
                    Their class receives real compatible Tensura abilities and \
                    a functional class fallback, so every visible cast produces \
                    damage, healing, control, support or a summon. World-writing \
                    barriers, Domains, prisons, seals and inert magic-circle \
                    abilities are excluded from autonomous casting, while \
                    functional magic circles and class actions have multi-second \
                    cooldowns instead of being spammed.

                    Natural wandering Incarnations spawn only in the Overworld. \
                    Natural spawns are uncommon: at most one nearby and eight \
                    globally. Wandering NPCs despawn after being inactive for a \
                    while. They immediately retaliate when attacked. Aggressive \
                    personalities retain their attacker until that attacker dies; \
                    other personalities remember hostile players for a \
                    personality-specific period. Scenario-bound Incarnations \
                    persist only for their scenario and are cleaned up with it.

                    Personality changes how they fight. Loyal Defenders protect \
                    players, Boss Hunters focus the objective, Cowards avoid \
                    dying, Last-Hit Thieves save burst for low-health bosses, \
                    Betrayers permanently turn on a player once that player \
                    falls to 35% HP, and Sponsor Fanatics prioritize their \
                    Sponsor's interests. Strong high-grade Incarnations are \
                    marked Divine and learn/toggle Tensura's Divine Ki Release \
                    when possible.

                    The renderer disables unsupported opaque overlay cubes, \
                    preventing the black jacket/sleeve/hat lines that previously \
                    appeared around Incarnation and Constellation skins. Named \
                    Incarnations include HollowLantern, V3SP3R9, Kyrgios \
                    Rodgraim and the Master of the Theatre. Analytical Appraisal \
                    displays their assigned race."""),

            page("I.1.1b", "Scenario Terminal and Catalog",
                    """
                    Press J and open Scenarios. From there you can manage \
                    Sponsor, World, Regional and Green Zone scenarios. Kyrgios \
                    Energy Training is admin-only and can be started from the \
                    Admin Console or its command. Select an offered or active \
                    personal scenario to inspect its category, difficulty, \
                    clear conditions, time limit, reward, failure result and \
                    current progress; offered scenarios provide Accept and \
                    Decline buttons in place. The cyan Paid Service-style scenario card \
                    is also used for major scenario announcements.

                    Main Scenario #3 — Green Zone is admin-started and creates \
                    a sealed arena around the administrator. Every player already \
                    inside the barrier footprint when it begins becomes a \
                    participant. Green Zones search the highest exposed surface \
                    at each X/Z and reject water, trees, giant mushrooms, \
                    obstructed terrain and registered structures before spawning. \
                    Every platform receives a random capacity from one to four \
                    non-hostile entities; hostile mobs never consume capacity. Empty \
                    and valid-capacity zones remain green, prevent scenario \
                    monsters from attacking occupants and repel them from the \
                    platform. Overcrowded zones turn red, and humanoid NPCs or \
                    Incarnations already inside target the newest entrant to restore \
                    safety. Incarnations and other human-like NPCs actively seek \
                    available zones. Only Phantaspores, Beast Gnomes, Evil \
                    Centipedes, Tempest Serpents and rare War Gnomes appear in \
                    its waves. Destroying every zone reveals Emergency Defense, \
                    a B- hidden scenario with a staged massive twenty-minute \
                    horde, death on failure and 2,000 Coins on success. Green Zone \
                    itself rewards 1,000 Coins."""),

            page("I.1.1c", "Unified J Terminal",
                    """
                    J opens the main player menu. It contains real subsystem \
                    interfaces for Scenarios, Stories, the Shop, NPC Sponsors, player Constellations, \
                    Nebulas and Domains. Regressor, Returner, Divine Blessing, \
                    Dokkaebi and Dawn of Creation sections appear only when the \
                    player owns or qualifies for them. All Player Controls \
                    mirrors the /jeremistensura commands you can actually use, \
                    with buttons and autocomplete. Root and Player Race pages use \
                    the full available panel instead of unnecessary scrolling, \
                    navigation buttons stay at the bottom, and replacing one menu \
                    with another preserves the cursor position. The Story \
                    Archive includes a bottom Back button to the Player GUI.

                    The Admin Console requires permission level 2. In addition \
                    to its dedicated player/scenario/spawn controls, All Server \
                    Controls exposes every admin/debug branch the administrator \
                    can actually use and Jeremi Gamerules exposes every gamerule \
                    registered by this addon. The GUI uses your normal command \
                    permissions. Opening it never gives extra permissions. The \
                    server rejects admin GUI actions from non-admins."""),

            page("I.1.1d", "Player-Constellation Quest Builder",
                    """
                    The quest builder has fields for objective amount, time, \
                    rewards, penalties and lives. A real one-slot reward \
                    container records the exact item stack and its data, then \
                    returns the physical stack to the Sponsor before the scenario is issued. \
                    Saved quests are templates. Clone one to edit it or delete it.

                    Protection quests can guard a selected block, spawned \
                    entity or online player for a duration. Assassination \
                    quests target a player or entity. Duel quests are mirrored \
                    to both players, begin only after both accept and grant \
                    the configured reward to both participants when it ends. A \
                    survival-after-death option consumes configured lives before \
                    failing. Exact abilities or entire categories can be \
                    locked. Two captured corners define a hard boundary that \
                    rejects escape or a soft boundary that pauses progress and \
                    applies debuffs; optional scenario-bound mobs spawn inside \
                    and target participants. Beneficial reward effects and \
                    harmful penalty effects are selected explicitly."""),

            page("I.1.1e", "Theatre Dungeon",
                    """
                    The Admin Console and /jeremistensura admin scenario theatre \
                    [players] can begin Hidden Scenario — Theatre Dungeon. It \
                    has A- difficulty, no time limit or failure penalty, and \
                    awards 4,000 Coins to every active participant after the \
                    Master is defeated.

                    The isolated jeremis_tensura:subtheatredungeon dimension \
                    is empty except for a fixed, rotation-zero theatre occupying \
                    the uploaded 110x56x61 structure template at rotation zero. A \
                    complete vanilla-barrier shell encloses it one block \
                    outside the template. Players arrive at 3,3,30; approaching \
                    within five blocks of 70,25,30 summons the encounter at that \
                    exact boss point. The supplied 64x64 Master skin is used by \
                    an early A-grade mind/spiritual boss whose attacks inflict darkness, weakness, confusion, \
                    blindness, displacement and spiritual damage. On clear, every participant is \
                    returned to their saved origin."""),

            page("I.1.1f", "Main Scenario #4 — Subway",
                    """
                    Subway entrances can appear on the highest solid ground in jungle and desert \
                    biomes. Their indestructible gray portal blocks enter the \
                    authored subway in the World Scenario dimension. The large \
                    572x71x841 subway is generated exactly once, when the first player \
                    enters—not during server startup—and every visit chooses one of six \
                    station arrivals. In multiplayer the system gathers participants \
                    for five minutes; integrated singleplayer starts immediately. A \
                    channel Dokkaebi follows its Incarnation, while a player without one \
                    receives an NPC Dokkaebi channel for the run.

                    Each station spawns five NPC Incarnations around its emerald flagpole. \
                    Elect a Representative is a C-grade Sub Scenario: hold the white \
                    flag uninterrupted for thirty seconds. Stations resolve independently; \
                    the first completed station immediately enters Struggle for the Flag \
                    while unfinished stations continue their own representative selections. \
                    A player drops the flag after accumulating more than 10% maximum-health \
                    damage; an NPC drops it after any damage. The winner receives 10,000 Coins \
                    and command authority. Representatives sneak-right-click their station NPCs \
                    to cycle Stay, Defend and Attack.

                    Struggle for the Flag lasts two hours. Each station receives a randomized \
                    enemy station and only its representative can place the home flag on that \
                    station's emerald block. Capturing it kills the defeated station group, \
                    awards 100,000 Coins and begins King's Road. King's Road requires three \
                    captures and twenty-five subway defeats, with at least one capture per \
                    thirty minutes. Its five globally unique King attributes are first-come, \
                    first-served. King of No Killing begins with 100 Karma, gains Karma for \
                    saving passive entities, loses it for killing passive entities, and at 100 \
                    Karma resurrects at full health with a permanent 5% maximum-Magicule increase. \
                    Killing one's own species or falling below zero Karma removes the title.

                    Authored encounter markers respawn four minutes after their group is \
                    defeated and only activate when a participant approaches. Gold summons a \
                    Historical Constellation; redstone summons five strong neutral Incarnations; \
                    waxed copper summons two Army Wasps, one Armoursaurus and three Tempest Serpents; \
                    coal summons five Direwolves. Every member of these marker groups spawns \
                    exactly two blocks above its marker. Their allied pack members cannot damage \
                    one another. Natural mobs are rejected everywhere in the World Scenario \
                    dimension; only explicitly tagged, active scenario actors may spawn there.

                    When one singleplayer King owns all six stations, or at least two \
                    multiplayer Kings complete King's Road and choose titles, The King's \
                    Qualifications moves them to the arena for a twenty-minute A-grade final. \
                    Singleplayer fights a Narrative Constellation. Bringing an opponent to \
                    5% health wins, pays 100,000 Coins and returns the winner with obedient \
                    station Incarnations. Flight, race flight, block editing, explosion griefing \
                    and Ultimate Skills are disabled during Main Scenario #4. /gamerule scenariosEnabled \
                    false prevents entry and safely ends an active run."""),

            page("I.1.2", "Scenario Safety and Rewards",
                    """
                    Completion always heals the player to maximum HP, fills \
                    current MP to maximum MP and fills Aura to maximum Aura. \
                    Magicule Poison is removed after completion.

                    An EP reward increases EP. An MP reward increases maximum \
                    MP. Item and ability rewards deliver the listed item or \
                    ability. The displayed description and delivered reward use \
                    the same stored reward type.

                    Failure may cause Weakness, EP loss, MP loss or ability \
                    cooldowns, but NPC Sponsor scenarios don't permanently \
                    erase skills."""),

            page("I.1.3", "Global Challenge Grades",
                    """
                    F: defeat 50 entities, survive fifteen minutes with all \
                    abilities sealed, or defeat one player.

                    D: survive fifteen minutes at 10% health without healing \
                    while Resistances and Nullifications are sealed; defeat an Orc \
                    Lord, 100 entities or an Elemental Colossus; or defeat two players.

                    C: defeat an Orc Lord, two random Otherworlders other than \
                    Hinata, or a player with at least 500,000 EP.

                    B: defeat Rimuru, two Orc Disasters, or a player with at \
                    least 1,000,000 EP.

                    A: defeat Carrion, Hinata, five Rimuru challengers, or \
                    three players with at least 1,000,000 EP.

                    S: defeat Luminous, one Historical-grade Constellation, \
                    three Hinata challengers, or five players with at least \
                    1,000,000 EP."""),

            page("I.1.4", "Constellation Raids",
                    """
                    Historical: defeat two Historical-grade Constellations with \
                    every Ultimate sealed and no healing, or defeat Luminous \
                    while Ultimates, Resistances and Nullifications are sealed.

                    Narrative: defeat all six Historical-grade Constellations \
                    at once, or defeat one hostile Narrative-grade Constellation.

                    Mythical: defeat one Myth-grade Constellation, or defeat two \
                    Narrative-grade Constellations while one random Ultimate is \
                    sealed, current MP is capped at half and all damage remains \
                    unhealable until the raid ends.

                    Mythical raids are global cataclysms: the World forces \
                    night and storms, calls lightning around survival players, \
                    inflicts Darkness and Weakness, and periodically strikes \
                    every survival player with Wither and percentage-based \
                    damage. World Scenario enemies give no loot or experience \
                    and can't be stolen, copied or taken over.

                    The displayed World Scenario EP and Probability form one fixed \
                    reward pool. On completion, that pool is divided evenly \
                    among accepted participants who survived without dying. \
                    Fallen participants receive no share, but surviving \
                    participants may continue unless the entire party is wiped."""),

            page("I.2", "Sponsors",
                    """
                    Sponsors are story entities or players who form permanent \
                    contracts with Incarnations. Sponsor power is divided into \
                    Historical-grade, Narrative-grade and Mythical-grade. \
                    Higher grades unlock stronger bestowals, interventions, \
                    manifestations and scenario authority.

                    A contract is a major progression choice. Read the offer \
                    carefully before accepting."""),

            page("I.2.1", "NPC Sponsors",
                    """
                    NPC Sponsors are hidden story patrons selected through weighted \
                    offer hands. The first hand appears at 100,000 EP, later hands at \
                    200,000 and 400,000 EP if every offer is declined. Large EP jumps \
                    from naming or endowment can't skip or block later hands; \
                    already-passed thresholds are processed immediately after the \
                    previous hand is declined.

                    Hand size depends on how quickly the required EP is earned. \
                    Earning the threshold within 15 active minutes gives five offers, \
                    within 30 gives four, within 60 gives three and later gives two. \
                    Severance replacement hands use the same timing rules after \
                    their immediate three-offer hand.

                    Chat only announces that a new Sponsor hand appeared; identities, \
                    details, Accept and Decline controls live exclusively in \
                    Sponsors & Constellations. Satella's special Return by Death offer, \
                    The Oldest Dream's Regressor offer and player-Constellation contracts appear in \
                    that same menu. Offers are unique inside one hand, but an offer from \
                    an earlier hand may appear again in a later hand.

                    Accepting grants a permanent Sponsor, an initial ability, \
                    Favor progression, scenarios, Stigmas, reactions and eventual \
                    manifestation access. A gift request costs 250 Favor. Its \
                    default pool is 40% random Low Magisteel gear, 30% random \
                    High Magisteel gear, 20% random Mithril gear and 10% random \
                    Orichalcum gear.

                    Every Sponsor-bestowed ability, including Stigmas, is granted directly \
                    with its exact namespace and no EP or Magicule acquisition cost."""),

            page("I.2.2", "Becoming a Sponsor",
                    """
                    Player sponsorship authority now comes from an explicit \
                    cosmic awakening, like True Demon Lord or True Hero awakening. \
                    A Constellation requires ten completed Stories, ten consumed \
                    foreign Story Fragments, and either one Mythical Story or \
                    five Legendary Stories. A Demon King requires all Story \
                    conditions, 7,500,000 EP, twenty-five consumed foreign \
                    fragments, and five uninterrupted kills of entities worth at \
                    least 5,000,000 EP. Dying before awakening resets only that \
                    five-kill streak. Dokkaebis and 7th-stage Transcendents may not \
                    take either awakening.

                    Open J, then Cosmic Awakening to inspect progress and awaken. \
                    Historical grade begins immediately; Narrative requires \
                    50,000,000 EP and Mythical requires 125,000,000 EP. The Star \
                    Stream assigns a modifier during awakening. A custom Player \
                    or Stage 1-6 Transcendent immediately changes into the \
                    matching cosmic race when awakening succeeds."""),

            page("I.2.3", "Sponsor Features",
                    """
                    Player Sponsors can form permanent contracts, bestow eligible \
                    abilities they own, create custom scenarios, observe \
                    Incarnations, intervene, use Sponsor shops and storage, choose \
                    a favored Incarnation and project a temporary vessel beside an \
                    Incarnation. A player Constellation may end one of their \
                    contracts with /jeremistensura incarnation <player> contract \
                    end. Ending a contract removes that player from the Sponsor's \
                    Incarnation roster, clears Chosen status when applicable and \
                    revokes every ability recorded as bestowed through the contract. \
                    Stigmas can't be player-bestowed; they remain exclusive to the \
                    matching NPC Constellation and Favor progression.

                    Historical projections use 20% of the Sponsor's stats and \
                    can't use Ultimates. Narrative projections use 40% and one \
                    random owned Ultimate. Mythical projections use 75% and all \
                    owned Ultimates.

                    NPC Sponsor Favor unlocks later rewards, intervention requests, \
                    Intrinsic Stigmas and manifestation access. Manual Sponsor \
                    scenario rewards support typed exact requests: use item:<namespace:id> \
                    for an item or skill:<namespace:id> for a registered Skill. \
                    Autocomplete reads the live item and Skill registries, \
                    including other installed mods. Unique and Ultimate Skill \
                    requests are hidden and rejected by default."""),

            page("I.2.4", "Manifestations",
                    """
                    Historical manifestations require 300 Favor, 10,000 \
                    Probability and five completed Sponsor scenarios. Narrative \
                    manifestations require 600 Favor, 50,000 Probability, ten \
                    scenarios and one Narrative scenario. Mythical \
                    manifestations require 1,000 Favor, 250,000 Probability, \
                    twenty scenarios, one Mythical scenario and 10,000,000 EP.

                    Manifestations can't be stolen, copied, exchanged or taken \
                    over. They use ordinary navigation only and never teleport \
                    to their Incarnation, across dimensions or during combat. \
                    Restored manifestation values are 2,000 HP and 5,000 SHP \
                    for Historical, 4,000 HP and 7,500 SHP for Narrative, and \
                    10,000 HP and 15,000 SHP for Mythical. Secretive Plotter \
                    uses 50,000 HP and 75,000 SHP. Narrative and Mythical attacks \
                    bypass Resistances; a target with any Nullification still \
                    receives 50% damage. External Constellation boss bars and \
                    music sessions are released immediately when their entity dies, including a defeated \
                    Secretive Plotter."""),

            page("I.2.5", "Ending Sponsor Contracts",
                    """
                    The Sponsor Severance Seal lets a player end either an NPC \
                    Sponsor bond or a permanent contract with a player Constellation \
                    without operator commands. Against a player Constellation, it \
                    removes the player from the Sponsor's Incarnation roster, \
                    clears Chosen status when applicable and revokes every ability \
                    recorded as bestowed through that contract; unrelated NPC offer \
                    history is left unchanged.

                    Against an NPC Sponsor, the Seal removes the Sponsor's granted \
                    abilities and Stigmas, clears previous offer-hand history and \
                    instantly draws a fresh hand of three Constellations. If that \
                    hand is declined, the second replacement hand requires another \
                    100,000 EP gained after severance; the final hand requires \
                    another 200,000 EP after the second threshold. Those later \
                    replacement hands again scale with earning speed: five offers \
                    within 15 active minutes, four within 30, three within 60 and \
                    two afterward.

                    The Seal consumes 5% of the user's current EP and is consumed \
                    on use. Current Magicules are set to zero before and after \
                    sponsored abilities are removed, so stat recalculation can't \
                    refill the dangerous current pool. Magicule Poisoning and \
                    Insanity are cleared, and Magicule Regeneration 255 is applied \
                    for one second. Craft it with a Book in the center, an Eye of \
                    Ender above, a Diamond below, Gold Ingots on both sides and \
                    Amethyst Shards in all four corners. It is shown in the recipe \
                    browser and Tools & Utilities creative tab."""),

            page("I.2.6", "Hosting Configuration",
                    """
                    Server owners and singleplayer hosts can edit config/jeremis_tensura-hosting.toml \
                    to change Sponsor gift weights, personal scenario cooldowns and \
                    objectives, objective targets, time limits, reward chances, \
                    reward amounts, Favor gains and failure losses. World Scenario EP \
                    reward pools are independently configurable in \
                    config/jeremis_tensura/world_scenario_rewards.toml.

                    Custom scenarios may be written directly into the file or \
                    created in-game with /jeremistensura admin scenario custom \
                    <grade> \"<internal name>\" \"<display title>\" <type> \
                    <type variables> <minutes> <reward Favor> \
                    \"<reward command>\" ... <failure Favor> \
                    \"<failure command>\" .... The command saves or replaces \
                    the matching [custom.<name>] section automatically.

                    Admins can immediately start random scenarios, built-in \
                    scenario types, exact World Scenario challenge IDs or saved \
                    internal names for a player/selector. Global custom starts \
                    create one synchronized offer-free instance for every \
                    eligible online player. Use /jeremistensura admin scenario \
                    custom list to view saved names and /jeremistensura admin \
                    config reload after manual edits.

                    config/constellation_item_whitelist.toml controls which \
                    items may be sent, listed, used as player-Constellation \
                    scenario rewards, or explicitly requested as NPC Sponsor \
                    item rewards. It defaults to allow_all=true, so every \
                    installed mod's items are requestable until the server \
                    restricts it. /gamerule sponsorItemRequests controls \
                    whether exact item requests are available at all and \
                    defaults to true. /gamerule sponsorUniqueSkillRequests and /gamerule \
                    sponsorUltimateSkillRequests independently control those \
                    two Skill grades and both default to false. Reload config \
                    changes with /jeremistensura admin config reload. \
                    config/jeremis_tensura-shop-items.toml separately controls \
                    the Dokkaebi Bag: unknown mod namespaces are hidden by \
                    default, exact items can be allowed, and technical/creative \
                    items remain blocked unless the host edits the rules. Exact \
                    Coin prices remain configurable in \
                    config/jeremis_tensura-shop-prices.toml."""),

            page("I.3", "Custom Skills",
                    """
                    The following entries explain each major custom skill line. \
                    The first page of a line describes acquisition and its core \
                    principle. The next page describes the evolution, its \
                    principle and its unlock conditions.

                    The entry-level custom Unique Skills included in Tensura's starter Unique \
                    Skill pool are False Mirage, Collector, Equivalent Exchange, Adaptor, Reader, Returner, \
                    The World, Heavenly Acceleration, Divine Blessing, Restless Gambler, Evil Kitchen, \
                    Rulebook, Judgement, Deadly Sentencing and Avatar. Their evolved Unique, \
                    Ultimate, God-class, Regressor and Stigma forms remain progression-restricted. \
                    Commands intended for testing are permission-restricted."""),

            page("I.3.DS", "Deadly Sentencing",
                    """
                    Deadly Sentencing is the Unique Skill jeremis_tensura:deadly_sentencing. \
                    It is in the starter Unique Skill pool and has 1,000 mastery. It is \
                    not a toggle: cycle between Summon Gavel and Deadly Sentencing, then \
                    activate the selected mode. Summon Gavel costs 5,000 MP and has a \
                    one-second cooldown. Its owner-bound Gavel cannot be dropped; right-clicking \
                    changes it into the Long Gavel. An active Death Penalty forces the \
                    manifestation into the Executioner's Sword.

                    Deadly Sentencing targets a defendant within 24 blocks, costs 100,000 \
                    MP and has a 120-second full cooldown. It places the supplied 50x25x50 \
                    courtroom at rotation zero around the cast point, seats the caster and \
                    defendant at their authored positions, and restores the overwritten \
                    world plus every captured participant's pre-domain position when it ends. \
                    The rigid court hears exactly three charges and cannot be adjourned. \
                    Judgeman selects only crimes the target actually committed; if there \
                    are no valid recorded or current crimes, the Domain collapses immediately. \
                    Court blocks cannot be broken, placed, used or destroyed by \
                    explosions; violence, Skills, magic, flight, teleportation and outside \
                    interference are prohibited. Choice screens remain button-only overlays, \
                    but their buttons now show the complete charge, evidence, question \
                    and meaning of every choice.

                    Each charge is worth 0-2 Sentence Points. The defending side chooses \
                    Confess, Silence or Deny while the caster predicts that hidden plea. \
                    The charge cannot advance until the caster and every available defending \
                    player have submitted their choices; NPC choices are random. A correct \
                    prediction is worth 1P. After both choices are revealed, the court \
                    waits three seconds before opening a plea-dependent three-answer \
                    evidence screen. That screen visibly includes the private evidence, \
                    the full question, and three distinct answers: Proves the Case, \
                    Inconclusive and Does Not Prove the Case. Correctly classifying the evidence \
                    is worth another 1P. Every three-charge trial contains one direct, one \
                    inconclusive and one non-proving evidence record in a shuffled order, so \
                    evidence is never always conclusive. The court waits another three seconds \
                    before opening the next charge. Closing a choice screen does not default \
                    or advance it; the unanswered screen is offered again. If \
                    Expected Silence meets Confess, the binding admission awards no prediction \
                    point and forbids Retrial.

                    When at least two living entities besides the caster are trapped, \
                    every non-caster player votes and every NPC votes randomly; plurality \
                    wins and tied leaders are selected randomly. Sentence Points advance the supplied \
                    court through stages 1-3, capped at the last structure. A fresh \
                    00 court is used for Retrial. The original verdict is removed, then \
                    the fresh Retrial score is doubled exactly with no cap, allowing \
                    Deadly Sentencing to reach 12P. Punishments: 1P confiscates \
                    Skills for 10s; 2P confiscates for 20s; 3P gives a 30s five-hit \
                    Death Sentence; 4P gives a 45s five-hit Death Sentence; 5P combines \
                    20s confiscation with a 30s five-hit Death Sentence; 6P combines \
                    30s confiscation with a 45s five-hit Death Sentence; 8P keeps that \
                    confiscation and duration but requires three hits; 10P combines \
                    30s confiscation with a 60s three-hit Death Sentence; and 12P \
                    combines 45s confiscation with a 60s three-hit Death Sentence. \
                    The final required Executioner's Sword strike invokes Certain Death."""),

            page("I.3.DL", "Judgement, Lord of Divine Law",
                    """
                    Judgement, Lord of Divine Law is the Ultimate Skill \
                    jeremis_tensura:judgement_lord_of_divine_law and the evolution of \
                    Deadly Sentencing. It is not the separate Judgement/Last Judgement line. \
                    Evolve by mastering Deadly Sentencing, reaching 2,500,000 EP, returning \
                    25 Guilty verdicts, issuing Death Penalty in five trials, fulfilling \
                    three Executioner's Sword sentences, winning three Domain Clashes with \
                    Deadly Sentencing and paying 2,000,000 current MP. \
                    `/jeremistensura obtain judgement_lord_of_divine_law` reports every \
                    condition.

                    Cycle among Summon Gavel, Supreme Deadly Sentencing and Judgement. \
                    Judgement costs 20,000 MP and targets a player or NPC within 24 blocks. \
                    It reports only the number of that target's currently tracked crimes and \
                    never reveals their names or evidence. Supreme Deadly Sentencing costs \
                    150,000 MP and hears five charges. It uses exactly the same simultaneous \
                    hidden-prediction and plea-dependent evidence minigame, with no extra hints or \
                    favorable rules. Both sides must finish their choices before a charge can continue, \
                    and the same three-second reading pauses separate the choice screens and charges. \
                    Five charges at 0-2P each produce the full 0-10P range naturally. \
                    Every trial contains direct, inconclusive and non-proving evidence, and the \
                    three classifications are always shown as distinct options. The supplied \
                    Divine Law court advances through structures 1-5 as points are \
                    earned, capped at stage 5. Participant voting, NPC ballots, random tie \
                    resolution, binding Confession, explanatory button-only choices, block \
                    protection and pre-domain return rules are unchanged. The caster may \
                    adjourn at any point before the verdict by pressing the Adjourn Divine Law \
                    button or by closing the screen and reactivating Divine Law's Domain mode; \
                    the collected P immediately becomes the verdict. One, two, three or four \
                    completed charges produce a 20, 30, 40 or 50-second cooldown. \
                    Retrials always hear five charges in a fresh 00 court, replace the original \
                    verdict and double the fresh score exactly with no cap, allowing 20P.

                    Ultimate Sentence Points: 1/2/3P confiscates Skills for 15/30/60s. 4/5/6P \
                    gives a five-hit Death Sentence for 30/60/90s. 7P combines 45s confiscation \
                    with a 60s five-hit sentence; 8P combines 60s confiscation with a 90s \
                    five-hit sentence; 9P combines 60s confiscation with a 60s four-hit \
                    sentence; and 10P combines 60s confiscation with a 90s four-hit \
                    sentence. At 12P, the 10P punishment also regenerates the caster for \
                    2.5% maximum HP each second for 10s; 14P extends regeneration to 15s; \
                    16P also lowers the requirement to three hits; 18P makes that three-hit \
                    Death Sentence unlimited; and 20P makes the unlimited Death Sentence require one hit. \
                    Infinite Imprisonment is no longer part of this table."""),

            page("I.3.J", "Judgement",
                    """
                    Judgement is a starter-pool Unique built around fragile survival, predictive dodging \
                    and delayed KARMA. Maximum HP is reduced by 80% and SHP by 50%; in exchange, \
                    ordinary attacks may be dodged, and direct hostile hits have a 33% chance to open \
                    the same server-authoritative W/A/S/D Dodge QTE used by Last Judgement. Each \
                    successful dodge grants 0.35 seconds of invulnerability, Speed II and 2% maximum \
                    MP unless Certain Outcome just activated. KARMA lasts ten seconds, refreshes on \
                    direct hits and detonates every two seconds for 0.5% maximum HP and SHP per \
                    level, up to five levels. Environmental, reflected and repeated damage-over-time \
                    hits don't freely stack it.

                    Bone Spear uses real Minecraft bone-item constructs: use creates a ten-block line, \
                    shift-use a damaging wall, and shift-hold releases tracking rain. Blue Soul \
                    punishes jumping, walking and sprinting while rewarding stillness. Gaster Blaster \
                    creates target-centered blue skull cannons derived from Solar Beam's silhouette; \
                    they track through a one-second charge, and each beam can add only one initial and \
                    one sustained KARMA. Dodge teleports eight blocks, stores two charges when \
                    mastered and schedules a restored charge five seconds after a perfect dodge. \
                    Gravity Flip launches and slams. Final Corridor locks both fighters into a \
                    cinematic face shot, rear shot and three-second omnidirectional bone attack; \
                    execution requires five KARMA, below-half HP or SHP and prior Blue Soul, otherwise \
                    it applies Overloaded KARMA."""),

            page("I.3.Ja", "Last Judgement",
                    """
                    Judgement evolves into Last Judgement, Lord of Consequence after \
                    full mastery, 3,000,000 EP, ten lethal attacks survived through \
                    perfect Dodge QTEs and payment of 2,500,000 current MP. \
                    `/jeremistensura obtain judgement` displays every requirement as \
                    complete or incomplete; the same command now reports every addon \
                    evolution path and marks each condition green or red.

                    The Ultimate raises normal KARMA to ten levels and adds Consequence for \
                    hostile actions. Dodge Master places a random W/A/S/D inside an OSU-style \
                    target circle while an approach circle closes during the server-authoritative \
                    response window; the correct key creates a perfect dodge, time-slow presentation, \
                    bone counterattack and MP restoration, while a miss restores the exact stored \
                    incoming hit. Bone Dominion uses release timing for line/rain/cage and creates \
                    its projectile-blocking semicircular wall only while held. Blue Judgement \
                    supports its one-time shift-use gravity redirection; Gaster Array, the \
                    tap/hold/sneak Dodge shortcuts, movement-selected Gravity Sentence and No Mercy \
                    follow the documented costs and limits.

                    The Final Corridor requires Really Bad Time level five, five KARMA and ten \
                    Consequence. It constructs the sealed 5x5 interior for thirty seconds, sends the \
                    exact dialogue in chat, cuts to the holder's face and target's back, fills the \
                    floor, walls and ceiling with real bone-item visuals, closes bone walls and \
                    forms Gaster Blasters during the three-second gravity/KARMA detonation assault, \
                    blacks out, flashes the final beam and then obeys the execution gamerule. Last \
                    Breath may preserve the holder at one HP once per fifteen minutes for a final \
                    fifteen-second attempt, with the Consequence override limited to its first ten \
                    seconds."""),

            page("I.3.K", "Avatar",
                    """
                    Avatar is a starter-pool Unique inspired by Han Sooyoung. Create Avatar forms \
                    a completely stationary body with no consciousness, exactly ten percent of the \
                    user's current EP, copied equipment and copies of every learned Resistance. The \
                    equipment is internal copy state: it can't be removed, looted or duplicated and \
                    disappears with the body. A real death of the main body invalidates \
                    every normal, rogue and Harem Avatar, including bodies in unloaded chunks.

                    Look at an unconscious body and use Designate Consciousness. Its two-step \
                    interface first selects the appearance of any online player, including yourself, \
                    then selects one owned non-temporary, non-world-bound Skill to seal. Avatar itself \
                    and protected authorities such as Return by Death, Returner, Regressor, The \
                    Oldest Dream, Dawn of Creation and Stigmas can't be sealed because invoking their \
                    permanent removal hooks would corrupt ownership or progression. The exact eligible \
                    Skill instance, mastery, cooldowns and custom data are stored outside the entity \
                    and return when that Avatar dies or is dismissed, even if its owner was offline. \
                    Its chosen name is also used for the fake vanilla death message. The configurable \
                    sentience chance defaults to 0.1%; a sentient Avatar breaks ownership and \
                    immediately flees to begin its own story.

                    Order sends every nearby conscious, loyal Avatar after the looked-at mob. \
                    Shift-use while looking at one loyal Avatar dismisses it. Loyal Avatars follow \
                    their owner through dimensions. At mastery, Harem surrounds the looked-at enemy \
                    with temporary bodies using the supplied fixed skin. They can't deal damage or \
                    use Skills, but their physical bodies crowd the enemy's view and intercept \
                    attacks. features.toml controls sentience chance, persistent-body \
                    cap, Harem count, duration and cooldown."""),

            page("I.3.0", "Return by Death",
                    """
                    Return by Death is a world-exclusive Unique Skill: only one UUID may legitimately \
                    own it in a world. Removing the Skill by Character Reset Scroll, administrator action \
                    or any legitimate Skill-loss mechanic immediately releases the world owner so \
                    another player may obtain it. A duplicate starter roll is revoked and replaced with \
                    another random ordinary Unique Skill. It can't be copied, stolen, exchanged, contracted, bookmarked or restored through Regression. \
                    Administrators may release ownership with /jeremistensura admin returnbydeath release.

                    The skill records a personal history without rewinding inventory, blocks, entities, \
                    EP, Probability, scenarios or unrelated cooldowns. Fatal damage returns the owner to a \
                    safe position from about twenty seconds earlier, fully restores HP, SHP, MP and Aura, \
                    removes negative effects, grants three seconds of protection and stuns nearby hostiles. \
                    The persistent cooldown is 200 seconds. Witch's Scent draws hostile monsters toward \
                    the owner, while Unspeakable Secret censors attempts to reveal the authority and \
                    blocks appraisal."""),

            page("I.3.0a", "Invisible Providence",
                    """
                    Return by Death requires 100 mastery points. Mastery is earned through \
                    successful returns, Forced Return, scenario returns, fighting enemies marked \
                    by Witch's Scent and defeating a previously recorded killer. Mastery unlocks \
                    Invisible Providence rather than evolving the skill.

                    Invisible Grasp restrains a target, Invisible Punch deals percentage-based \
                    spiritual damage, and Heart Stopper drains 5,000 Aura each second while \
                    demanding twenty uninterrupted seconds of line of sight within twelve blocks. \
                    Their Magicule costs use Tensura's normal skill-cost handling rather than \
                    exposing a custom exact-cost failure message. A completed Heart Stopper \
                    uses the supplied heart-breaking sound for the user and target. Instant-death-resistant targets \
                    instead lose all current SHP, take 35% maximum-HP damage, are silenced \
                    and receive Weakness III."""),

            page("I.3.1", "False Mirage — Acquisition",
                    """
                    False Mirage is a Unique Skill centered on deception, stubborn survival \
                    and probability. Its active modes include barriers, doubles, false \
                    death and a d20-based Stubbornness effect.

                    It is directly included in Tensura's starter Unique Skill pool. \
                    Repeated use raises mastery. Once False Mirage is mastered, it \
                    automatically evolves into Prideful Mirrage. Natural d20 results \
                    are recorded for the later Sovereign evolution."""),

            page("I.3.1a", "Prideful Mirrage and Sovereign",
                    """
                    Mastered False Mirage automatically develops into Prideful \
                    Mirrage. Prideful Mirrage then evolves into Sovereign of the \
                    False Crown after it is mastered, the user becomes a True Hero or \
                    True Demon Lord and Stubborn Pride has recorded three natural 20 rolls.

                    The line turns uncertain tricks into increasingly authoritative \
                    falsehoods, strengthening clones, survival, deception and \
                    control over what opponents perceive as real."""),

            page("I.3.2", "Evil Kitchen — Acquisition",
                    """
                    Evil Kitchen is a Unique Skill built around invisible slashes, \
                    Cleave, Dismantle, Dice and Furnace. It rewards aggressive close \
                    and mid-range combat.

                    Obtain Evil Kitchen through its intended Unique Skill acquisition \
                    route. Master it by actively using its modes and complete its \
                    humanoid-kill progression."""),

            page("I.3.2a", "Shrine of the Fallen",
                    """
                    Evil Kitchen evolves into Shrine of the Fallen after mastery, \
                    1,500,000 EP, True Demon Lord awakening and 1,000 humanoid kills.

                    The evolution adds a destructive domain, World Cutting Slash and \
                    Divine Furnace. Furnace uses capped explosions, capped \
                    block destruction and reduced particles to avoid server or \
                    client crashes."""),

            page("I.3.3", "Collector — Acquisition",
                    """
                    Collector is a Unique Skill that acquires compatible abilities from \
                    combat encounters. Its passive acquisition chance improves with \
                    mastery, while its active collection mode provides a deliberate attempt.

                    The skill is obtained through its intended Unique pool. Build \
                    progression by successfully collecting many distinct abilities \
                    rather than repeatedly farming one target."""),

            page("I.3.3a", "Collector Progression",
                    """
                    Collector's major progression requires full mastery, \
                    1,500,000 EP and 25 abilities obtained through Collector. \
                    Mastery improves collection reliability and the duration \
                    of Order 6.

                    Protected, God-class, Stigma and truly unique abilities \
                    remain excluded even after progression."""),

            page("I.3.4", "Adaptation — Acquisition",
                    """
                    Adaptation begins as a survival-derived Unique Skill. Damage that \
                    would normally create a resistance is converted into a temporary \
                    adaptation, with a limited archive of active types.

                    Master Survivor to awaken the adaptation line. The user can't simply \
                    stack ordinary Resistances or Nullifications while this system is \
                    controlling defensive growth."""),

            page("I.3.4a", "Sword Divergent Sila Divine General of Adaption",
                    """
                    The adaptation line evolves after mastery, 2,000,000 EP and Demon Lord \
                    status. Its Ultimate form manages up to seven stored adaptations, Defense \
                    Mode and a temporary Archive loadout.

                    Adaptation Management lets the user inspect or delete stored defenses, \
                    while the wheel presentation communicates adaptation progress."""),

            page("I.3.5", "Equivalent Exchange — Acquisition",
                    """
                    Equivalent Exchange swaps the complete compatible ability sets of two \
                    entities. It isn't a copy: both sides lose what they had and receive \
                    the other side's set.

                    Obtain it through its intended Unique Skill route and perform exchanges \
                    with distinct entities to progress. Manifestations and protected powers \
                    can't be exchanged."""),

            page("I.3.5a", "Janus, Lord of Exchange",
                    """
                    Equivalent Exchange evolves into Janus after mastery, 1,500,000 EP, \
                    twenty exchanges with different entities and True Hero or True Demon \
                    Lord status.

                    Janus expands exchange authority while preserving restrictions around \
                    truly unique, God-class, Sponsor and manifestation abilities."""),

            page("I.3.6", "Divine Blessing — Acquisition",
                    """
                    Divine Blessing grants situational protections and records \
                    miraculous survival. It grows through surviving fatal \
                    attacks and defeating Demon Lord Seeds. Blessing Management can disable or permanently remove stored Blessings, freeing their slots immediately.

                    Obtain it through its intended Unique Skill pool. Its progression \
                    rewards a defensive playstyle that survives threats \
                    rather than avoiding all danger."""),

            page("I.3.6a", "Od Laguna",
                    """
                    Divine Blessing evolves into Od Laguna after mastery, \
                    2,000,000 EP, twenty Demon Lord Seed kills and fifty \
                    fatal survivals.

                    Od Laguna manages a broad archive of blessings and may \
                    grant eligible Unique Skills. Stored Blessings can be disabled or permanently removed from the same Blessing Management menu. Progression-only, \
                    evolution-only, contract-restricted and truly unique skills are \
                    excluded from its random pool."""),

            page("I.3.6b", "Restless Gambler",
                    """
                    Restless Gambler is a Unique Skill based on reckless combat, Fever and Jackpot gambling. Melee exchanges, damage taken, near-death survival and kills while injured build Fever up to 100. Fever is spent on Fever Roll, Shutter Guard, Private Train Preview and Idle Death Gamble.

                    Idle Death Gamble rolls for Jackpot inside a temporary domain. Jackpot triggers Unkillable Fever and, if the HakariSong gamerule is enabled, plays the Hakari music. If secretHakari is enabled, the secret track plays instead."""),

            page("I.3.6c", "Jackpot Fever",
                    """
                    Restless Gambler evolves into Jackpot Fever, Lord of Fortune after mastery, 1,500,000 EP, True Hero or True Demon Lord status, 10 Jackpots, fatal survival inside Idle Death Gamble and a boss defeat during Unkillable Fever.

                    Jackpot Fever upgrades the skill into EX modes, including Idle Death Gamble EX, Fever Roll EX, Pure Private Love Train and Last-Second Binding Vow."""),

            page("I.3.7", "Reader — Acquisition",
                    """
                    Reader is available in the starter Unique Skill pool and may also develop from mastered \
                    Observer. It builds Character Comprehension by staying near living targets, exchanging \
                    attacks with them and defeating them. Ordinary kills grant 25 CC and named kills grant \
                    40 CC. Higher CC supports appraisal and Bookmark copying.

                    The Character Wiki is never displayed automatically. Shift-use Bookmark while looking \
                    directly at a living target to inspect it; this inspection has its own five-second \
                    cooldown and doesn't trigger Bookmark's normal copy cooldown.

                    Operator syntax: /jeremistensura reader cc <player> add <entity-selector> <amount>. The \
                    target must be an actual loaded entity, for example \
                    @e[type=minecraft:villager,limit=1,sort=nearest]; arbitrary text can't create fake CC entries."""),

            page("I.3.7a", "The Oldest Dream",
                    """
                    Reader evolves into the God-class The Oldest Dream through its \
                    extreme story requirements. Accumulated Character Comprehension \
                    carries into the evolution.

                    The Oldest Dream adds Story Archive, Beyond Observation, Narrator \
                    immunity, Stop Reading and a Creator-menu Bookmark. Its Creator Bookmark \
                    doesn't require CC, while inherited Reader appraisal still uses it. Dream \
                    Rewrite opens a 60-second window in which one eligible Skill may be \
                    temporarily written into the user. The selected Skill can be \
                    replaced during that minute, drains Probability each \
                    second and disappears when the Rewrite ends."""),

            page("I.3.8", "Regressor — Acquisition",
                    """
                    Regressor is a permanent worldline skill bestowed through its special contract route. \
                    All player contracts require exact namespaced command IDs, such as tensura:pride or \
                    jeremistensura:reader. A sponsorless holder of The Oldest Dream can sponsor themselves \
                    with /jeremistensura contract self jeremistensura:regressor at 20,000,000 EP, or bestow \
                    Regressor on another player with /jeremistensura contract <player> jeremistensura:regressor \
                    at 20,000,000 EP. The contract immediately sacrifices exactly half of the Sponsor's current EP. \
                    A self-contract also permanently relinquishes The Oldest Dream.

                    A single-player sponsorless route can only appear in true single player after its \
                    separate EP progression threshold. The initial worldline race selector now redraws \
                    immediately whenever Race is cycled."""),

            page("I.3.8a", "Regression and Transmission",
                    """
                    Fatal damage pauses death and displays clickable REGRESS and REFUSE choices. Refuse permits the \
                    death to happen normally.

                    Regression records the old worldline, clears ordinary progression, applies the selected \
                    base race through /tensura edit race, respawns on solid Overworld ground, sets current \
                    MP and Aura to zero and grants level-255 Worldline Recovery for one second.

                    Each new life immediately receives one random ordinary Unique Skill. The Regression \
                    Archive is controlled by config/jeremistensura/regressor.toml. Servers may set \
                    independent selection limits for Resistance, Intrinsic, Common, Extra, Battlewill, \
                    Magic, Unique and Ultimate abilities; setting a category to zero removes it from the \
                    menu and prevents it from transmitting. The first archived Unique returns at 50,000 maximum MP and the remaining configured Uniques return at \
                    500,000 maximum MP. Configured Ultimates begin returning at 1,500,000 EP and all \
                    selected Ultimates are eligible at 2,500,000 EP. A random Unique can't consume a duplicate archived slot."""),

            page("I.3.9", "The World — Acquisition",
                    """
                    The World is a temporal Unique Skill built around stopping time. Every Time Stop now \
                    covers a moving 100-block radius around its user. Living entities are locked directly \
                    without Infinite Imprisonment, projectiles are suspended, damage is stored until time \
                    resumes, and players see the world through a muted grey stopped-time filter. Anyone \
                    entering the radius is stopped immediately.

                    Temporal authorities compare evolution level, active state and EP when opposing one another."""),

            page("I.3.9a", "Chronos and Over Heaven",
                    """
                    The World develops into Chronos, Lord of Stopped Time and later The World Over Heaven, King \
                    of Temporal Dominion. Chronos cancels active Heavenly Acceleration, while The World Over Heaven \
                    cancels Heavenly Acceleration and Made in Heaven. Higher acceleration authorities can break \
                    weaker stopped time for themselves, but any stored damage is released when they escape.

                    Frozen Moment imprisons one target for 15 seconds. Return to the Moment restores Chronos \
                    to its latest stored position, HP, Magicules and Aura snapshot. Time Beyond Time attempts to break the \
                    user out of stopped time and grants Speed II plus Resistance II. Temporal Overwrite deals 10% \
                    maximum-health damage and drains 15% of the target's maximum Magicules."""),

            page("I.3.10", "Heavenly Acceleration",
                    """
                    Heavenly Acceleration is the starting acceleration skill. While toggled it permanently \
                    refreshes Speed II and Haste II and makes Minecraft day time move at 4x speed. Momentum can \
                    raise the personal movement bonuses further. Heaven's Motion fixes Momentum at 20/20 for \
                    30 seconds, adds Resistance I and raises world time to 6x speed.

                    Its acceleration ends when manually toggled off or forcibly disabled by a stronger Time Stop."""),

            page("I.3.10a", "Made in Heaven and New Heaven",
                    """
                    Made in Heaven, Lord of Acceleration develops continuous stages while toggled and moves world \
                    time from 5x to 7x speed. It can resist The World and includes Infinite Velocity, Accelerated Fate and \
                    Time Must Flow.

                    New Heaven raises Universal Acceleration from 6x to 8x. At stage 20, New Universe begins a \
                    30-second final acceleration at 10x speed, then loops affected entities back to their stored \
                    positions and announces completion. New Heaven also retains a king-grade Time Must Flow escape \
                    and a 150-block King's Velocity dash."""),

            page("I.3.11", "Rulebook — Acquisition",
                    """
                    Rulebook creates explicit conditions and punishments. Rules can restrict \
                    movement, attacks, healing and other behavior. Breaking the written \
                    condition triggers the selected consequence.

                    The healing rule Mend Your Wounds requires a damaged target to heal \
                    within ten seconds."""),

            page("I.3.11a", "The Law, Lord of Commandments",
                    """
                    Rulebook evolves into The Law, Lord of Commandments through mastery \
                    and its progression requirements. The evolution increases the \
                    number, range and authority of active commandments.

                    Mend Your Wounds remains available both as a custom condition \
                    and as a Simple Commandment preset."""),

            page("I.3.12", "Electrification — Acquisition",
                    """
                    Electrification is an Extra Skill with 1,000 maximum mastery. It circulates \
                    lightning through the body to increase movement, reactions and physical power, \
                    but an unsuitable body is damaged by the current. It may be granted through normal \
                    ability commands, earned from Kyrgios Rodgraim's Energy Training, copied with \
                    Reader/Bookmark or collected by Collector when the user's body is already \
                    Compatible. It doesn't evolve.

                    Compatibility considers EP, maximum HP, maximum SHP, Aura capacity, physical \
                    and lightning defenses, transformations and body size. Below 250,000 EP is \
                    Incompatible, 250,000-1,000,000 is Unstable, 1,000,000-2,500,000 is Compatible, \
                    and a mastered user above 2,500,000 EP is a Perfect Conductor. Small races and \
                    miniaturized bodies receive their special conduction bonus. Incompatible bodies \
                    take severe feedback; Unstable bodies build Strain quickly.

                    Conductive Body is passive: ordinary lightning damage and paralysis duration are \
                    reduced by 25%, natural lightning can't ignite the owner, and electrical damage restores a \
                    small amount of Aura. At mastery, paralysis duration is halved, natural lightning \
                    deals no damage, Lightning Resistance is maintained and hostile electrical damage \
                    restores 2% as Aura. This is resistance, not Nullification."""),

            page("I.3.12a", "Electrification — Current and Strain",
                    """
                    Toggling Electrification costs 25,000 MP and 5,000 Aura, then drains \
                    2,500 MP and 500 Aura each second. Turning it off starts a ten-second \
                    restart delay. The base current grants +40% movement, +30% sprinting, \
                    +25% attack speed, +30% melee power, +25% jumping and faster reactions; \
                    it halves fall damage, resists cobweb and item-use slowing, and adds \
                    lightning damage to melee attacks. The added hit is 10 plus 5% of \
                    current Aura, capped at 250, and adds 5 Strain. Metal armor on the \
                    target increases lightning damage by 20%; wearing metal without \
                    Lightning Resistance increases drain and Strain by 10%.

                    Electrical Strain ranges from 0 to 100 and falls while the Skill is off. \
                    At 50-74 the display flickers and MP drain rises. At 75-89 the user takes \
                    periodic feedback and receives 25% less healing. At 90-99 paralysis and \
                    SHP damage may occur. Reaching 100 forces shutdown, deals 15% maximum SHP, \
                    applies Paralysis II for three seconds and disables the Skill for twenty seconds. \
                    A Perfect Conductor can't accidentally overload."""),

            page("I.3.12b", "Electrification — Techniques",
                    """
                    Electrical Dodge can be enabled or disabled as a mode. It automatically \
                    avoids eligible targeted attacks with a 15% base chance, 20% at mastery and \
                    35% during Maximum Electrification, shifting up to three blocks sideways for \
                    5,000 MP and 5 Strain. Area attacks, Domains, guaranteed/admin damage, soul \
                    damage, restraints and vastly stronger opponents can't be dodged.

                    Lightning Step costs 10,000 MP and 2,500 Aura, moves up to eight blocks \
                    without passing walls, damages crossed targets, paralyzes them, cancels \
                    falling and adds 10 Strain. Its cooldown is four seconds, two at mastery \
                    and zero during Maximum. Sneaking stops before the first crossed target; \
                    moving backward retreats. Electrified Strike is a six-second sneak-target \
                    melee technique costing 15,000 MP and 5,000 Aura; it adds physical, lightning, \
                    weapon and capped current-SHP damage, disrupts defenses, paralyzes and \
                    is doubled against metal or mechanical targets.

                    Lightning Discharge requires a one-second hold, costs 30,000 MP and \
                    10,000 Aura, and has a fifteen-second cooldown. It damages and knocks \
                    back entities in eight blocks, deals SHP damage, interrupts attacks, \
                    destroys weak projectiles, temporarily powers redstone and vents 20 Strain \
                    after the discharge. Its damage rises by 1% per existing Strain."""),

            page("I.3.12c", "Electrification — Mastery and Maximum",
                    """
                    Mastery changes the current to white-blue lightning, raises movement to \
                    +60%, attack speed to +40% and melee power to +50%, removes fall damage, \
                    allows movement across water, reduces drain by 30% and Strain gain by 40%, \
                    and unlocks Lightning Spear. The Spear costs 40,000 MP and 15,000 Aura, \
                    has a twelve-second cooldown and pierces up to five targets across thirty \
                    blocks; each later target loses 10% power, wet targets take double damage, \
                    and the attack deals 250 lightning plus 500 SHP damage. Thunderclap is the \
                    maximum-mastery sneak-hold technique: after two seconds it costs 100,000 \
                    MP and 40,000 Aura, dashes up to twenty-five blocks, ruptures barriers, \
                    paralyzes, scorches the path and has a sixty-second cooldown.

                    Maximum Electrification requires mastery and a sneak-toggle while the \
                    base current is active. It costs 250,000 MP and 100,000 Aura, drains \
                    40,000 MP and 5,000 Aura per second, lasts at most thirty seconds and \
                    has a 300-second cooldown. It grants +150% movement, +200% melee, +75% \
                    attack speed, flight-like control, 35% Dodge, no Step cooldown, armor \
                    penetration, an electrical aura and four-target chain lightning; its \
                    techniques deal 50% more damage. It adds 5 Strain per second. Ending it \
                    forces the base Skill off, sets Strain to at least 75, deals 20% maximum \
                    SHP, applies Weakness III for twenty seconds and Slowness II for ten seconds, \
                    and disables ordinary Electrification for thirty seconds."""),

            page("I.3.12d", "Kyrgios Energy Training",
                    """
                    An administrator starts this trial from Admin Console → Scenario Control / \
                    Player Administration, or with /jeremistensura admin scenario training \
                    electrification start [player]. Kyrgios Rodgraim appears as a half-block-tall Tiny \
                    Human with the supplied skin, 2,000 HP, 10,000 SHP, every available \
                    Resistance, unmastered Electrification and Tensura's Moonlight sword. He \
                    targets only the student and outside attackers can't interfere. The trial \
                    succeeds when Kyrgios reaches 1,000 HP or 5,000 SHP, then he despawns and \
                    grants permanent Electrification.

                    Kyrgios never kills the student. A would-be fatal blow is stopped at one HP, \
                    Kyrgios despawns and the Historical Story Beaten by a dwarf is completed. This \
                    Story is permanently active without using a Story slot: every creature shorter \
                    than one block deals 50% more damage to its owner. Reader bypasses Character \
                    Comprehension when Bookmarking Electrification directly from Kyrgios, but the \
                    copied Skill still uses normal compatibility and Strain. Twenty-five successful \
                    Kyrgios copies make Electrification permanent and fully mastered."""),

            page("I.3.12e", "Electrification — Defense and Copies",
                    """
                    Basic electrified attacks remain subject to armor and Lightning Resistance, \
                    are stopped by Lightning Nullification and may deal partial SHP damage. \
                    Electrified Strike ignores part of armor while Resistance and Nullification remain \
                    effective. Thunderclap ignores armor and heavily damages barriers; Maximum \
                    output ignores ordinary armor and Lightning Resistance, but treats Lightning \
                    Nullification as Resistance rather than absolute immunity. Absolute and God-class \
                    defenses remain authoritative.

                    A clone that legitimately inherits Electrification uses its own statistics and \
                    carries its own Strain. Summoned clones don't generate mastery, so clone use \
                    can't replace the owner's progression. Their damage naturally scales to the \
                    clone's body, and ordinary anti-farm rules continue to govern kills. \
                    Electrification has no automatic Ultimate evolution: mastery changes it into \
                    white-lightning operation and unlocks Maximum Electrification while the registry \
                    Skill remains the same Extra Skill."""),

            page("I.3.13", "Sword Repetition",
                    """
                    Sword Repetition is an Extra Skill obtained automatically after 1,000 \
                    server-observed sword swings against entities or blocks. It has no purchase \
                    cost. Vanilla swords, correctly tagged swords and modded SwordItem weapons all \
                    count; gavels and scythes do not. Character Reset clears unfinished swing \
                    progress. Its maximum mastery is 500, and each enemy directly slain with a \
                    sword grants one mastery point. Mastering it immediately evolves the Skill into \
                    Sword Perfection. Use /jeremistensura obtain sword_repetition to view both acquisition \
                    and evolution progress.

                    Sword Enhancement is a toggle passive. While enabled and holding a sword, it \
                    multiplies sword damage by 1.5 and doubles the user's final attack speed. \
                    Switching away from a sword, toggling the Skill off or losing the Skill \
                    immediately removes the speed modifier."""),

            page("I.3.13a", "Sword Perfection and Ocean Scythe",
                    """
                    Sword Perfection is the Extra Skill evolution of mastered Sword Repetition. It retains \
                    doubled sword attack speed. Aura Sword is its toggle passive: while enabled, a sword strike deals \
                    three times its resolved damage and adds magic damage equal to 1.5 times the held sword attack value. \
                    The coating uses resistance-bypass level 1, so Resistances are ignored while Nullifications remain \
                    as the target's effective resistance.

                    Spirit Sword is an Active — Press technique. With a sword in the main hand, it projects a visible \
                    slash up to 32 blocks and deals spiritual damage equal to twice the held sword attack value. Spirit Sword \
                    uses the same Resistance-bypass and Nullification-downgrade rule. No MP cost was specified for this \
                    technique, so it has no resource cost.

                    The Ocean Grim Reaper Scythe is a separate oversized Netherite-tier weapon. Direct scythe strikes \
                    bypass Resistances while treating Nullifications as Resistances. Its tooltip states only this defense \
                    interaction."""),

            page("I.4", "Dokkaebi Race Line",
                    """
                    Dokkaebi Egg is selectable during Tensura race selection and \
                    reincarnation. The line is Dokkaebi Egg -> Low-grade Dokkaebi \
                    -> Intermediate-grade Dokkaebi -> Semi-Advanced-grade \
                    Dokkaebi -> Advanced-grade Dokkaebi -> Great Dokkaebi -> \
                    Dokkaebi King.

                    Each stage has its own HP, SHP, scale, Magicule range, Aura \
                    range, attack damage, attack speed, movement and knockback \
                    resistance. Higher stages keep the benefits and intrinsic \
                    skills from earlier stages instead of replacing them. The \
                    Dokkaebi King is intentionally normal player height, but \
                    has King-tier authority."""),

            page("I.4.1", "Dokkaebi Evolution",
                    """
                    Egg -> Low-grade: reach 1,000 EP.
                    Low -> Intermediate: reach 25,000 EP.
                    Intermediate -> Semi-Advanced: reach 150,000 EP and host \
                    20 successful Sponsor scenarios.
                    Semi-Advanced -> Advanced: reach 500,000 EP, host 30 \
                    scenarios and complete 5 Incarnation scenarios.
                    Advanced -> Great: reach 1,000,000 EP, host 50 scenarios and \
                    receive Bureau promotion. Once qualified, promotion has a \
                    10% chance each minute and is guaranteed after 60 \
                    unsuccessful minutes.
                    Great -> King: reach 10,000,000 EP, host 75 scenarios and \
                    find the world throne unclaimed. The throne is stored \
                    persistently, so only one Dokkaebi King may exist in the \
                    entire world even while its owner is offline. Duplicate \
                    Kings are demoted to Great Dokkaebi.

                    The exactly-32-raw-chicken side evolution remains playable, \
                    but Chicken does not count as a completed race for \
                    Character Reset rebirth credit. Character Reset also clears \
                    hosted/failed Dokkaebi scenario counters and raw-chicken \
                    progress so a new character cannot reuse the previous \
                    character's ladder progress."""),

            page("I.4.2", "Dokkaebi Base Stats",
                    """
                    Dokkaebi Egg: 10 HP, 30 SHP, 0.35 scale, 100-150 MP, 500-750 Aura.
                    Low-grade: 20 HP, 80 SHP, 0.5 scale, 700-950 MP, 1,200-1,800 Aura.
                    Intermediate-grade: 35 HP, 150 SHP, 0.7 scale, 2,500-4,000 MP, 4,000-6,000 Aura.
                    Semi-Advanced: 60 HP, 300 SHP, 1.0 scale, 10,000-16,000 MP, 15,000-24,000 Aura.
                    Advanced: 200 HP, 800 SHP, 1.2 scale, 80,000-200,000 MP and Aura.
                    Great: 500 HP, 2,000 SHP, 2.0 scale, 500,000-1,000,000 MP, 400,000-850,000 Aura.
                    King: 1,000 HP, 10,000 SHP, normal player scale, 4,500,000-5,500,000 MP, 2,500,000-4,000,000 Aura."""),

            page("I.4.3", "Dokkaebi Passives",
                    """
                    Dokkaebi Egg is fragile and receives 20% more physical damage. \
                    Low and Intermediate gain 10% more positive Probability. \
                    Semi-Advanced gains 45% more positive Probability, Advanced \
                    gains 60%, Great gains 75% and King gains 90%.

                    Intermediate-grade and above are tagged for creative flight. \
                    Great Dokkaebi and Dokkaebi King are Divine, reduce incoming \
                    damage and have stronger channel authority. Dokkaebi King \
                    receives 10,000,000,000 Probability once on reaching the throne \
                    and cleanses ordinary control effects while active."""),

            page("I.4.4", "Dokkaebi Intrinsic Controls",
                    """
                    Normal racial ability use activates Star Stream Sense. It \
                    highlights nearby living entities and reports ordinary \
                    beings, sponsored Incarnations and Constellation manifestations.

                    Sneak-use with no target activates Dokkaebi Cap from \
                    Low-grade onward. Sneak-use while looking at a target \
                    changes by stage: Semi-Advanced uses Probability \
                    Enforcement, Advanced uses Enforcer's Punishment, Great \
                    uses Probability Judgment, and King uses Royal Enforcement.

                    At Great or King, sprinting while sneak-using on a target \
                    changes the action into Bureau Detention or Executive Bureau Detention."""),

            page("I.4.5", "Dokkaebi Intrinsics I",
                    """
                    Star Stream Sense belongs to every Dokkaebi stage and is the \
                    basic channel detection power. Dokkaebi Cap opens or \
                    dismisses a small barrier room around the user and has a \
                    60-second cooldown.

                    Probability Enforcement suppresses a target with Slowness, \
                    Mining Fatigue, Weakness and damage. It has a 120-second \
                    cooldown. Enforcer's Punishment deals stronger spiritual-style \
                    punishment damage and Weakness to a violator-like target."""),

            page("I.4.6", "Dokkaebi Intrinsics II",
                    """
                    Probability Judgment spends part of the user's Probability \
                    to add scaling punishment damage and debuffs. Bureau \
                    Detention surrounds the target in a temporary Bureau cell, \
                    heavily restricts movement and weakens the target for \
                    30 seconds.

                    Royal Enforcement marks a target as a Star Stream violator \
                    for 60 seconds with Glowing, Weakness and Slowness. Executive \
                    Bureau Detention is the King-grade detention ability, \
                    creating a larger barrier cell and stronger 60-second restraint."""),

            page("I.4.7", "Dokkaebi Scenario Authority",
                    """
                    Dokkaebi stages also limit scenario authority. Egg can't \
                    host. Low can host up to D-grade. Intermediate can host up \
                    to C-grade and take part in two active scenarios. \
                    Semi-Advanced can host up to B-grade and take part in three \
                    active scenarios. Advanced can host up to A-grade. Great \
                    can host Narrative-grade authority. Dokkaebi King can host \
                    Mythical-grade authority.

                    Use /jeremistensura dokkaebi scenario start <grade> \
                    [selection] to start your own hosted scenario. Use \
                    /jeremistensura dokkaebi scenario invite <players> <grade> \
                    [selection] to offer a Dokkaebi-hosted scenario to other \
                    players. Use /jeremistensura dokkaebi hosted to view \
                    successful/failed hosted scenario counts and next \
                    evolution progress. Custom saved presets are blocked for \
                    Dokkaebis unless /gamerule dokkaebiUseCustom true. \
                    Dokkaebis can't save custom presets through Dokkaebi \
                    commands; use the admin or player-Sponsor config commands \
                    instead."""),

            page("I.4.7a", "Dokkaebi Star Streams",
                    """
                    From Low-grade onward, a Dokkaebi can open J > Dokkaebi \
                    Star Stream and explicitly start or stop a live channel. \
                    The live-viewer cap is 5 at Low-grade, 10 at Intermediate, \
                    15 at Semi-Advanced, 20 at Advanced, 25 at Great and \
                    unlimited at King. Descended viewers still occupy a viewer \
                    slot. Ending a broadcast safely returns every viewer.

                    Streaming Leaderboard ranks live channels by subscribers \
                    and then active watchers. Channel Management shows live \
                    status, the current viewer cap, active watchers, \
                    subscribers, sponsored Coin revenue and affiliated \
                    Incarnations. These records survive ordinary relogs; a \
                    stale viewing session is safely restored or cleared when a \
                    viewer reconnects."""),

            page("I.4.7b", "Streamer Contracts",
                    """
                    Incarnation Management lists nearby non-Dokkaebi players and \
                    NPC Incarnations within the configured invitation radius, \
                    which defaults to 30 blocks. A simple invitation requires \
                    player acceptance, splits sponsored Coins 60% to the \
                    Dokkaebi and 40% to the Incarnation, and grants no \
                    Dokkaebi Bag access. NPCs accept a simple invitation \
                    immediately.

                    A Behind-the-Scenes Contract can instead set the exact \
                    Dokkaebi/Incarnation Coin split, permission to receive a \
                    Sponsor, permission to kill players and Dokkaebi Bag access. \
                    Players see every term and may Accept or Decline; an \
                    existing channel member may also propose terms to the \
                    channel owner. Breaking a Sponsor or PvP restriction \
                    performs the action, then removes that Incarnation from \
                    both contract and channel without banning re-entry. A \
                    Dokkaebi can force-remove online or offline players and \
                    loaded or unloaded NPC members.

                    A contracted non-cosmic Incarnation with Bag permission \
                    pays three times the normal price. Cosmic awakening \
                    restores normal prices. Donations follow the active \
                    membership terms."""),

            page("I.4.7b.1", "Channel Scenarios",
                    """
                    Channel Management lets a streaming Dokkaebi choose an \
                    exact permitted grade and objective, including entity, \
                    monster, player or boss elimination, travel, survival, \
                    EP growth, Soul collection and Magic-only combat. \
                    Every online player Incarnation and loaded NPC \
                    Incarnation in that channel is enrolled automatically. \
                    Player scenario windows open automatically and require \
                    no separate acceptance.

                    Every player finisher receives the full calculated \
                    Coin reward. When multiple Incarnations participate, \
                    the first finisher receives another 5%. Grade and \
                    objective determine the value; a Mythical boss \
                    scenario awards 1,000,000 Coins. World Scenarios \
                    separately open their full detail window for every \
                    eligible player as soon as the offer begins, with \
                    immediate Accept and Decline controls."""),

            page("I.4.7b.2", "Dokkaebi Bag and Mystery Boxes",
                    """
                    The Dokkaebi Bag is available to Dokkaebis, awakened \
                    Constellations and Demon Kings, and Incarnations whose \
                    Behind-the-Scenes Contract explicitly permits it. \
                    Contracted non-cosmic Incarnations pay three times the \
                    displayed base price. Ordinary building blocks begin at \
                    10 Coins and valuable materials follow their server-owned \
                    price table. Character, Skill and Race Reset Scrolls cost \
                    500,000, 400,000 and 300,000 Coins.

                    Sword, Axe, Pickaxe, Shovel, Hoe and Scythe Mystery \
                    Boxes each cost 5,000 Coins. Hold use to play the \
                    opening sequence. Each contains one registered tool of \
                    its category, weighted from common Wood and Stone \
                    through Gold, Iron, Diamond, Netherite, Magisteel, \
                    Mithril, Orichalcum, Pure Magisteel, Adamantite and the \
                    rarest Hihiirokane result."""),

            page("I.4.7c", "Watching and Interventions",
                    """
                    Awakened Constellations and Demon Kings can open J > Star Streams, \
                    select a live Dokkaebi and observe beside that streamer. Observation is \
                    spectator-like, limits spectator targets to players and NPC Incarnations \
                    inside that channel, disables teleport commands and tethers the viewer \
                    within 30 blocks. Press J while watching to reopen the Stream menu; Leave \
                    Stream returns the viewer to the exact saved dimension, position and game mode.

                    The viewer GUI supports subscriptions, named or anonymous paid messages, \
                    target donations, random/preset/specific 100-second Skill cooldowns, a copied \
                    Skill loan for 90 seconds, one-fatal-hit protection, full MP or HP/SHP \
                    restoration, healing restriction, quartering current MP, scenario difficulty \
                    changes, permanent or two-minute item transfers, and battlefield descent. \
                    Costs are server-authoritative Coins, Probability or EP. Descent gives every \
                    Skill a 20-minute cooldown and ends with the scenario. All balance values live \
                    in config/jeremistensura/star_stream.toml."""),

            page("I.4.7d", "NPC Constellation Viewers",
                    """
                    ORV Constellations may autonomously occupy one live channel at a time. \
                    Active scenario hosting raises a channel's activity and attracts viewers; \
                    inactivity causes the audience and donation rate to fade. A Constellation \
                    strongly prefers the channel containing its sponsored Incarnation, sends up \
                    to 50,000 Coins per donation and prefers donating to that Incarnation.

                    Channel activity records autonomous messages, scenarios and donations. \
                    Streamed choices can raise or lower an Incarnation's Sponsor Favor when \
                    their Sponsor is watching. Frequent Constellations are shown before a \
                    player accepts a channel invitation, and familiarity with that channel \
                    gives those Constellations a modestly higher chance of appearing in the \
                    player's future Sponsor hands."""),

            page("I.4.7e", "NPC Dokkaebi Summoning Altar",
                    """
                    An NPC Dokkaebi can be called with a Herobrine-style altar. Build a solid \
                    3x3 floor of Gold Blocks. Place one Tensura High Magisteel Block above the \
                    exact center, put a Torch or Wall Torch against each of its four cardinal \
                    sides, then place ordinary Fire directly on top. A successful ritual summons \
                    exactly one available named NPC Dokkaebi with three to five NPC Incarnations. \
                    It atomically consumes the center and fire, converts all nine Gold Blocks to \
                    Redstone Blocks, and converts the four torches to Redstone Torches, so the \
                    ritual cannot be duplicated by breaking or recovering its center mid-cast.

                    The cooldown belongs to the whole server: after a successful call, no altar \
                    can answer for 15 minutes of Overworld game time. It is saved across restarts, \
                    also postpones a coincident natural spawn, and failed structures or an exhausted \
                    name pool do not consume it. /gamerule scenariosEnabled false prevents the \
                    ritual and all natural NPC Dokkaebi spawning.

                    NPC Dokkaebis have 10,000,000 EP, 20,000 HP and 100,000 SHP. Damage, hostile \
                    effects and execute attacks from ordinary entities are ignored. Only a \
                    Mythical-grade Demon King or current Seventh-stage Transcendent can damage one. \
                    The first authorized attack starts a five-minute Bounty Scenario and makes the \
                    Dokkaebi retaliate with Sword Divergent Sila, Shrine of the Fallen and Merciless. \
                    Killing one releases its unique name for a future spawn and completes the secret \
                    Mythical Story One Who Silenced a Dokkaebi."""),

            page("I.4.8", "Ocean Spirit Evolution",
                    """
                    Lesser Ocean Spirit -> Medium Ocean Spirit requires 150,000 EP, 3 consumed Elemental Essence, and praying for and obtaining at least a Medium Water Spirit.

                    Medium Ocean Spirit -> Greater Ocean Spirit requires 500,000 EP, mastered Water Manipulation, 10 more consumed Elemental Essence for 13 total, and at least a Greater Water Spirit.

                    Greater Ocean Spirit -> God of the Sea, Hadal requires 2,500,000 EP, mastered Water Domination, 20 more consumed Elemental Essence for 33 total, 10 consumed Dragon Essence, and a Lord Water Spirit. Once the player is the Hadal race, mastered Ocean Memory evolves into Hadal, Lord of the Abyss at 5,000,000 EP.

                    Water Spirit rank carries forward. A Lord Water Spirit obtained as a Lesser Ocean Spirit satisfies the Medium, Greater and Hadal prayer gates; a Greater Water Spirit obtained early satisfies the Medium and Greater gates. Use each essence as an item; simply carrying it does not count. The evolution screen reads Tensura's consumed-item statistic."""),

            page("I.4.9", "Learnable Domains",
                    """
                    Domains are now a separate progression system rather than ordinary Unique or Ultimate Skills. Every reincarnated player receives a persistent Cursed Energy Type. Neutral users may only learn Empty Domain, while other types unlock one advanced Domain after Empty Domain mastery. Learning any Domain requires EP, Domain Training, high SHP and surviving inside another Domain at least once."""),

            page("I.4.10", "Empty Domain",
                    """
                    Empty Domain is the universal first Domain. It unlocks for every Cursed Energy Type after reaching 250,000 EP and successfully completing five S-grade-or-higher scenarios. No Domain Training, maximum-MP, maximum-SHP or another-Domain survival requirement is used for learning it. Neutral Cursed Energy still masters Empty Domain faster. While active, the caster restores HP and SHP over time, ignores Resistances, downgrades Nullifications into Resistances and gains knockback resistance. On mastery it lasts longer, regenerates more and costs less MP."""),

            page("I.4.11", "Advanced Domains",
                    """
                    Advanced Domains are tied to Cursed Energy Type: Blazing gains Cinder Cathedral, Umbral gains Court of Endless Shadows, Storm gains Throne of the Tempest, Crimson gains Blood Moon Crucible, Reflective gains Palace of Broken Mirrors, Gravitational gains Grave of Falling Stars and Spiritual gains Mausoleum of Silent Souls. Each Domain uses its own barrier and interior style, and each has mastery bonuses."""),

            page("I.4.12", "Domain Clash",
                    """
                    If two players begin opening Domains within three seconds and forty-eight blocks of one another, a Domain Clash begins. Both Domains are suspended, both players are restored to their clash-start HP and SHP, and all Skills are disabled. After a three-second lock, the casters fight a five-second physical contest where only valid melee hits count. The player with the most hits wins and opens their Domain immediately.

                    Mariana Descent is the exception: it opens immediately instead of channeling and never starts a clash merely by overlapping another barrier. A challenger must invoke their Domain while already inside Mariana. While Mariana is active, only its caster may damage occupants; occupants cannot send or receive chat, and spatial movement such as Gate is blocked. Counter-Domain activation remains available so a trapped caster can deliberately challenge it."""),

            page("I.4.13", "Refinement and Burnout",
                    """
                    Every Domain gains refinement through use: Incomplete, Stable, Refined and Perfect. Refinement improves radius, duration, effect strength and MP efficiency, but it doesn't decide clashes automatically. After any Domain ends, the caster suffers Domain Burnout, reducing MP regeneration and temporarily disabling advanced Domain effects and reactivation."""),

            page("I.5", "Returner — Irreversible Journey",
                    """
                    Returner is a Unique Skill with a private progression campaign. Receiving it before the \
                    Paid Service begins leaves it dormant; its choice opens only when the Paid Service \
                    actually starts. Both accepting and declining grant one \
                    random unevolved starter-pool Unique Skill that the player \
                    doesn't already own.

                    Accepting preserves the player's current race and EP on \
                    entry. It still erases carried inventory, armor, ordinary \
                    Skills, Magic, Battlewill, Resistances and Nullifications, \
                    suspends NPC and player-Sponsor benefits and abandons active \
                    scenarios. Ender-chest contents aren't touched, and every Skill \
                    listed for the Otherworld campaign is learned without its normal \
                    acquisition cost. Returner can't evolve, be copied, stolen, \
                    predated, collected, bookmarked, exchanged, sponsored, \
                    contracted or transferred through Regression. Removing \
                    Returner or performing a full character reset now abandons \
                    the Returner state, clears forced teleportation and releases \
                    the player from the Otherworld."""),

            page("I.5.1", "Private Otherworld Cells",
                    """
                    Every accepted Returner receives a permanent cell in jeremis_tensura:returner_world. \
                    A cell is 2,000 by 2,000 blocks with a 1,000-block radius, unique saved generation seed \
                    and owner UUID; centers are separated by 10,000 blocks and saved globally so two players \
                    never receive the same allocation. World generation uses Nether noise with the fixed Soul \
                    Sand Valley biome, a bedrock floor and an enforced full-height bedrock boundary. Custom \
                    Demon Stone and Charred Soul Rock appear only in runtime campaign sites, with a camp \
                    800-900 blocks from the central citadel.

                    Only the owner may play inside a cell. Unauthorized players are returned automatically. \
                    Foreign mobs are cancelled before they can spawn rather than being periodically despawned; \
                    only owner-tagged Returner demons and its Demon Lord are accepted. Operators may inspect \
                    a cell with /jeremistensura admin returner enter <player> and leave with the matching \
                    leave command. Water evaporates. Beds neither explode nor set spawn. A Returner who dies \
                    during the campaign respawns at the owner's camp, while subspace contents remain safe."""),

            page("I.5.2", "Otherworld Blessing and Gift",
                    """
                    Inside the owner's cell, the campaign continually reapplies particle-free Resistance III \
                    and Regeneration I. Legitimate cell demons provide triple EP until the 5,000,000-EP soft \
                    cap, double Skill mastery, 2.5x mastery after Returner itself is mastered, double \
                    resistance-learning progress and 1.5x MP/Aura regeneration. Mobs brought in from \
                    elsewhere don't receive the campaign multiplier. Reward overflow is clamped inside the \
                    Otherworld, and Magicule Poisoning and Insanity are cleared before either can kill the \
                    Returner after a mob kill.

                    On first entry, personal time is locked until one eligible Unique Skill is chosen from \
                    the configurable Divine Gift pool. God, administrator, Sponsor-exclusive, \
                    world-exclusive and other protected abilities are filtered out. The choice is permanent \
                    for that journey."""),

            page("I.5.3", "Native Demon Population",
                    """
                    The Otherworld reuses Tensura: Reincarnated's existing Lesser Daemon, Greater Daemon and \
                    Arch Daemon entities; it doesn't register duplicate lower-tier demon mobs. Lower Demons \
                    occupy the outer regions at 15,000-40,000 EP. Greater Demons defend ruins and fortresses \
                    at 150,000-350,000 EP. Arch Demons appear as rare inner-region threats and structure \
                    bosses at 750,000-1,500,000 EP. New arrivals also find three deliberately weak Direwolves \
                    and three weak Hell Moths around the camp so the opening area isn't empty.

                    Population maintenance is dimension-owned and throttled to 100 ticks or longer. It adds at \
                    most one missing entity per pass, chooses candidates near players, inspects only \
                    already-loaded chunks, never changes terrain for ambient spawning and simply waits after \
                    a failed candidate. Foreign mobs are rejected at spawn time rather than despawned later. \
                    Only owner-tagged campaign spawns count toward objectives, mastery or bonus EP."""),

            page("I.5.4", "Structures, Books and Loot",
                    """
                    Each cell contains a camp, Magic Library, Battlewill Hall, Demon Fortress, three Arch \
                    Demon Keeps and the central citadel. Every site is exposed directly through Minecraft's \
                    normal /locate structure command while inside the Returner world: jeremis_tensura:\
                    returner_camp, returner_citadel, magic_library, battlewill_hall, demon_fortress, ash_keep, \
                    silence_keep, chains_keep and demon_lord_spawn. The J-terminal Returner dashboard \
                    additionally lists the three living generals with exact coordinates and distance; selecting \
                    one enables a live direction tracker.

                    More owner-bound chests now appear at the camp, halls, fortress, keeps and citadel. \
                    Common containers favor recovery supplies and low-Magisteel equipment. Extremely rare \
                    equipment rolls can produce Dead End Rainbow or Moonlight. Magic Instruction Books, \
                    Battlewill Manuals and Otherworld Knowledge Fragments retain their validated \
                    teach/mastery/reroll behavior, so a missing addon ability can't corrupt a chest or vault."""),

            page("I.5.5", "Citadel Seals and Main Scenario",
                    """
                    The three required Arch Demon generals are the General of Ash, General of Silence and \
                    General of Chains. Ash creates black-flame area pressure, Silence continually suppresses \
                    Skills nearby, and Chains restrains movement and mining. Each occupies a different keep \
                    and yields one owner-bound Citadel Seal. Defeating all three permanently opens the \
                    physical central barrier and calls the Demon Lord.

                    Savior of the Otherworld tracks eight goals: establish a camp, reach 100,000 EP, defeat a \
                    Greater Demon, discover a Magic Library, defeat all three generals, break the citadel \
                    barrier, defeat the Demon Lord and return to the original world. Open the context-sensitive \
                    Returner section from J to view this live checklist, the vault, seals, subspace and general \
                    navigation without remembering a command."""),

            page("I.5.6", "Demon Lord of the Ashen World",
                    """
                    The supplied Demon Lord skin is rendered on a custom, four-block-tall owner-bound entity. \
                    Its EP equals the Returner's recorded peak multiplied by 1.25, clamped between \
                    3,000,000 and 7,500,000 EP. At a 5,000,000 peak, the intended baseline is 6,250,000 EP, \
                    30,000 HP, 60,000 SHP, 8,000,000 MP, 4,000,000 Aura, 45 armor and 300 attack damage.

                    Tyrant of the Ashen World empowers native demons, suppresses the Hero's Resistance to \
                    Resistance I, calls six Lower and two Greater Demons, burns HP and SHP, uses a 20%-HP Sever \
                    with spiritual damage and healing reduction, issues rotating decrees, and rebuilds a 25%-SHP \
                    barrier while unable to attack. At 65% it restores spirit, calls an Arch shade and suppresses \
                    MP regeneration; at 30% it destroys normal demons, disables natural regeneration and \
                    accelerates; at 10% it charges Final Calamity for fifteen seconds. Dealing 10% maximum boss \
                    HP interrupts the charge. Otherwise it removes 90% HP and SHP and empties MP/Aura without \
                    directly killing the owner. Fight state survives restarts, and non-owners can't damage or claim the boss."""),

            page("I.5.7", "Subspace and Holy Weapon",
                    """
                    Subspace Inventory costs 5,000 MP and has a two-second cooldown. It stores 27 stacks, \
                    expanding to 54 when Returner is mastered. It persists through death, the final Return \
                    and seal resets. Nested shulker storage, temporary scenario objects and summoned copies \
                    are rejected to prevent duplication.

                    Sneak-activate Holy Weapon once during the campaign while holding a damageable weapon. \
                    Designation costs 250,000 MP, records a unique persistent weapon UUID and stores an exact \
                    soulbound vault copy. It can't be used by another player, dropped, damaged or left in an \
                    ordinary container; death returns the real campaign weapon. The configurable damage \
                    multiplier defaults to 2x. After five seals, Summon Holy Weapon creates a temporary copy \
                    for 150,000 MP; full unsealing improves duration and cooldown and restores 10% maximum Aura."""),

            page("I.5.8", "Return and the Vault",
                    """
                    Defeating the Demon Lord makes nearby owner-bound demons passive for thirty seconds, \
                    creates a return altar, awards Savior of the Otherworld and unlocks Return. Hold Return \
                    for five seconds, then confirm, or use `/jeremistensura returner return` to open the \
                    same final confirmation manually. Returning costs 100,000 MP. Closing or declining the \
                    confirmation no longer leaves the Return channel stuck, and the command repairs older \
                    completed missions whose durable completion flag survived without the boss flag.

                    The vault records peak EP, eligible abilities and mastery, the Divine Gift, Holy \
                    Weapon, boss completion, title and campaign knowledge. Outside inventory is destroyed \
                    according to the server setting, but race, EP and Sponsor are preserved. Vault \
                    abilities are sealed and the player is teleported to the saved original location. \
                    Returner remains in the Sealed Returner phase beneath twenty seals. Return never \
                    invokes Tensura's Character Reset."""),

            page("I.5.9", "Ask Question and Broken Seals",
                    """
                    Ask Question targets an eligible tagged intelligent existence within eight blocks, \
                    costs 25,000 MP and has a 180-second cooldown, reduced to 150 seconds at mastery. \
                    The System selects a question and generates an attributed answer automatically; a \
                    targeted player is notified but doesn't type or lose control. Owned entities and \
                    summons never count. One entity may answer only once in the current life cycle. \
                    Silence blocks the answer, as does holding both Abnormal Condition Nullification \
                    and Spiritual Attack Nullification.

                    Every valid answer breaks one seal, restores five percent of recorded peak EP and \
                    returns up to three random eligible vaulted abilities with their saved mastery. \
                    Exact sealed names remain hidden until Returner mastery. At five broken seals, \
                    Holy Weapon summoning becomes available; every fifth seal also grants a mastered \
                    Returner ten seconds of Regeneration II. At twenty, the player becomes the Disaster \
                    of Questions with full peak EP and temporary Strength II, Speed II, Resistance II \
                    and Regeneration II."""),

            page("I.5.10", "Death, Safeguards and Recovery",
                    """
                    An actual post-return death restores all twenty seals, removes the EP and abilities \
                    reclaimed from them, clears the answered-entity set, ends any summoned Holy Weapon \
                    and applies a 30-second Question cooldown. The permanent vault, subspace and \
                    designated weapon aren't deleted. Fatal-damage protections that prevent death don't \
                    trigger this reset.

                    Cell allocations, owner-bound chests, boss ownership, structure state, unique Holy \
                    Weapon IDs, vault IDs and subspace stacks are server-authoritative and persistent. \
                    Invalid or duplicate vault entries are skipped. Operator recovery tools include \
                    regeneratecell, setphase, breakseal, resetseals, spawndemonlord, completeobjective \
                    and repairvault under /jeremistensura admin returner. Regeneratecell requires the \
                    identical destructive command twice within thirty seconds; breakseal defaults to one \
                    when amount is omitted, and completeobjective without a named objective completes all \
                    prerequisites and opens the citadel."""),

            page("I.5.11", "Returner Configuration",
                    """
                    The master switch systems.returner_content in features.toml disables the complete \
                    Returner package while leaving registries and saved data present for world safety. \
                    skills.returner can also block only the Skill.

                    returner.toml configures hidden offer chance, cell size and spacing, structure and \
                    physical-boundary generation, native demon spawning and weights, blessing \
                    multipliers, Divine Gift IDs, instruction-book pools, subspace capacity and cost, \
                    Holy Weapon timing, Return cost, seal restoration, question range/cooldowns, Demon \
                    Lord scaling and boss abilities. Restart after structural or registry-facing changes; \
                    ordinary balance values reload with server resources."""),

            page("I.6", "Nebulas — Player Organizations",
                    """
                    Nebulas are persistent, UUID-backed player organizations with one membership per player. \
                    They combine recruitment, custom roles, a shared treasury, headquarters, cooperative Stories, \
                    tasks, scenarios, diplomacy, collective Authorities, scheduled wars and rankings. Open the \
                    full no-slot interface with /jeremistensura nebula or /nebula.

                    Names, tags, membership, roles, bases, treasury contents, diplomatic relations, tasks, \
                    Stories, wars and activity logs survive restarts. Character resets and Regression preserve \
                    membership and historical contribution while clearing transient combat and objective state."""),

            page("I.6.1", "Founding and Recruitment",
                    """
                    The default founder requirements are thirty completed scenarios, one completed Mythical \
                    Story, no existing Nebula membership, 50,000 Probability and one complete set of twenty-five \
                    matching Legendary Story Fragments. There is no EP, Magicule or Aura threshold. The \
                    interactive creation form sets name, 2-8 character tag, description, emblem item, primary \
                    and secondary colors, recruitment mode, alignment and first headquarters dimension. Both \
                    colors have editable hex fields and a clickable spectrum; selecting a color immediately \
                    updates the code in that color. Costs are consumed only after all checks pass.

                    Recruitment may be Closed, Application, Open or Hidden. Authorized roles can invite, accept, \
                    reject, archive or remove members. Leaving during war applies a deserter restriction; a \
                    Leader must transfer leadership first. Nebulas begin with Founder, Leader, Executive, \
                    Member and Recruit roles, and authorized players may create additional roles and edit \
                    individual permissions, including chat moderation and Portal purchasing. Private-chat logging is configurable; authorized officers may \
                    mute or unmute lower-ranked members."""),

            page("I.6.2", "Levels, Prestige and Benefits",
                    """
                    Nebulas have five launch levels. Level 1 supports five members, a 50-block headquarters \
                    radius, private chat and treasury. Level 2 supports seven members, a 100-block radius, \
                    recruitment tools and a 5% member EP bonus. Level 3 supports ten members, Nebula Scenarios \
                    and consent-based Assemble with a one-hour default cooldown. Level 4 supports fifteen members, \
                    wars, a 200-block radius, one permanent shared Extra Skill chosen once for all current members, \
                    and a second base in another Nebula dimension. Level 5 supports twenty-five members, a \
                    300-block radius, endgame progression and player-position cosmetic particles using the \
                    Nebula colors.

                    Prestige comes from valid scenarios, tasks, Stories, boss kills, donations, objectives and \
                    wars. Configurable daily and weekly caps, anti-farm checks and diminishing repeated-kill \
                    rewards prevent easy repetition from replacing meaningful group play."""),

            page("I.6.3", "Headquarters and Dimensions",
                    """
                    Three organization dimensions exist: Nebula-Earth, Nebula-Nether and Nebula-End. Entering with \
                    home saves the exact prior location. Use `/nebula exit` or the permanent center block above \
                    the HQ beacon to return there. Every headquarters reserves a closed 300-block field while \
                    its unlocked building radius grows through 50, 100, 200 and 300 blocks. Neighboring \
                    headquarters are separated by a complete neutral gap. Full-height translucent physical walls \
                    are generated in bounded segments as players approach and are backed by the existing virtual \
                    movement/Skill-teleport check. The nearby wall opens only for an authorized participant in an \
                    active war, then rebuilds after the war. Block changes, direct Skill destruction, container \
                    interaction, explosions and hostile spawns are protected; guest access and relocation are \
                    permission controlled.

                    High-ranking roles with BUY_PORTALS may purchase two permanently linked Nebula Portal \
                    blocks from the Headquarters page. One endpoint must be placed inside the owning headquarters \
                    and the other in a non-Nebula dimension. Use either endpoint to cross between them, or sneak-use \
                    one as an authorized officer to recover the pair. Nebula-End uses normal End noise and \
                    visuals with no flat bedrock floor, ceiling or bedrock seal. Around each headquarters, End-stone \
                    territory is lazily expanded into an approximately 720-block-wide island while the 1,200-block \
                    plot spacing leaves a large void gap between neighboring territories. No world-generated \
                    structures spawn in any Nebula dimension."""),

            page("I.6.4", "Coins and the Treasury",
                    """
                    Every completed personal, Sponsor or World Scenario grants Coins to the player's \
                    persistent wallet. The ordinary item shop and Resistance-training shop spend Coins \
                    instead of MP or EP; Probability remains the currency for Star Stream services. Players may check a balance, \
                    pay another online player, deposit Coins into a Nebula and configure automatic scenario or \
                    weekly contributions.

                    A Nebula treasury can hold Coins, EP, MP, Probability, Story Authority, exact serialized \
                    item stacks and owner-aware Story Fragments. Authorized withdrawals restore Coins, EP, \
                    MP, Probability, items or fragments safely. Founders may protect a Coin reserve and lock \
                    item categories; daily limits and war-preparation restrictions prevent treasury abuse. \
                    Every transaction is recorded."""),

            page("I.6.5", "Tasks and Nebula Scenarios",
                    """
                    Launch includes exactly fifteen daily and ten weekly cooperative tasks. They track scenarios, \
                    valid kills, bosses, Stories, damage, healing, prevention, objectives, revives, Coin and \
                    item donations, fragments, member logins, headquarters time, travel, Authorities and war \
                    points. The task screen shows each real objective description beside its period, live \
                    progress and reward. Completed tasks award Prestige, treasury Coins and Story Authority.

                    Eight Nebula Scenario types are available: Defense, Conquest, Escort, Survival, Hunt, \
                    Story, Rivalry and Internal Trial. Difficulties are Historical, Legendary, Quasi-Mythical \
                    and Mythical. Reward modes include Equal, Contribution, Leader Selected, Treasury First \
                    and Personal Plus Nebula. Hosts may select Cooperative, Balanced Squads or Free For All \
                    team structure while recruiting; friendly-team damage never earns scenario contribution. \
                    The menu exposes configuration, reward mode, teams, participants with contribution scores \
                    and recent history. Contribution scoring includes damage, healing, prevention, objectives, \
                    revives, buffs, control, structure defense, survival and kills so support builds receive a fair share."""),

            page("I.6.6", "Nebula Stories and Authorities",
                    """
                    Twelve collective launch Stories unlock from founding, members, scenarios, player Stories, \
                    bosses, donations, headquarters upgrades, Prestige, rivalries, war victories, survived \
                    defeats and reaching Level 5. Authorized members can equip up to three unlocked Nebula \
                    Story passives. Effects include EP, Coin, damage, defense and Prestige bonuses; \
                    progress and contributors are persistent.

                    Collective Authorities are Assemble, Shared Resolve, Emergency Treasury, Story Resonance, \
                    Call and Last Stand. Assemble sends a timed consent request instead of forcibly teleporting \
                    members. Authorities consume configured resources, share cooldowns and can't stack through allied Nebulas."""),

            page("I.6.7", "Diplomacy and Nebula Wars",
                    """
                    Diplomacy supports pending alliance proposals, accepted alliances, rivalries, neutrality, \
                    war preparation, active war and recovery. Relations are symmetric and logged. Private \
                    Nebula, Alliance and Officer chat channels are available alongside announcements. Members \
                    may hide their tag; when visible, it appears with their name, in chat and above them \
                    without replacing a scoreboard team owned by another mod.

                    Wars are scheduled, objective-based battles with preparation time, shared lives, \
                    contribution scoring, re-entry handling and no offline grief or permanent destruction. \
                    During preparation the attacker may propose a Coin surrender payment and the defender \
                    must explicitly accept the exact terms. Personal inventory, experience and carried Story \
                    Fragments are protected from war-death drops. Objectives include control points, \
                    commanders, Story beacons, temporary structures, escort cores, headquarters entrances \
                    and a war construct. Temporary objective blocks only use empty space and are removed \
                    afterward. Allies must explicitly opt in and own a base in the scheduled dimension. A \
                    hard rule applies throughout declaration, preparation and battle: both principal Nebulas \
                    must possess a base in the same Nebula dimension, and losing either required base cancels \
                    the war safely."""),

            page("I.6.8", "Nebula Commands and Recovery",
                    """
                    Use /jeremistensura nebula menu for the interface. Important player branches include \
                    create, info, list, rankings, invite, apply, accept, reject, leave, kick, transfer, \
                    role, contribute, withdraw, scenario, diplomacy, war, authority, assemble accept, story \
                    equip, sharedskill, home, exit, portal buy, headquarters, chat, alliancechat, tag, announce, \
                    settings and coins pay.

                    Administrators use /jeremistensura admin nebula for create, delete, rename, addmember, \
                    removemember, setleader, Prestige add/set, level set, treasury add, war start/stop, \
                    relocate, repair, configuration reload and Coin add/remove/set. Safety snapshots are \
                    written before destructive or migration-sensitive operations. nebulas.toml controls \
                    creation, member limits, headquarters, portal price, wars, progression, economy, Authorities and communication. \
                    systems.nebulas and scenario_types.nebula in features.toml disable the package without \
                    deleting registries or saved data."""),

            page("II", "Resources and Progression",
                    """
                    EP is your overall existence strength. It is used for evolutions, Constellation grades \
                    and comparisons. Max MP is your Magicule capacity. Current MP is what you can spend right now. \
                    Aura fuels Battlewill and spiritual techniques. SHP is spiritual health. Probability pays \
                    for reality-changing Sponsor and Reader authorities. Coins are scenario-earned \
                    trade currency used for ordinary shop items, Resistance training, player payments and Nebula treasuries.

                    Scenario MP rewards increase maximum MP, then scenario completion safely fills the \
                    current pool. Coin Resistance Training writes exactly +50 mastery per full purchase. \
                    The persistent Player Shop lets a seller escrow the exact held stack and price it in \
                    Coins, EP or an exact item ID. Buyers confirm before payment; item-price payments must \
                    first be placed in the buyer's Shop Deposit. Purchased goods and every seller proceed \
                    are delivered to deposits for manual withdrawal, including while the seller is offline. \
                    Requested item prices display the item's icon rather than raw ID."""),

            page("II.1", "Mastery and Evolution",
                    """
                    Using a skill grants mastery points. Mastery may improve chances, reduce cooldowns, \
                    strengthen effects and enable evolution. Evolution normally requires mastery plus EP, \
                    awakenings, kills, survivals, collected abilities, exchanges or other story conditions.

                    Use the matching /jeremistensura status or progress command when one is available."""),

            page("II.1a", "One for All and Player Race",
                    """
                    One for All activates from any ability slot. The oneForAllCopyLimit gamerule controls \
                    how many independent active lineages the world permits, while \
                    config/jeremistensura/one_for_all.toml blacklists Skills from contribution and \
                    clean-founder bonus selection. The first holder of every separately created clean lineage \
                    receives one permanent bonus Unique Skill. Passing the torch never grants that bonus again: \
                    the recipient keeps their original Unique, gains One for All and awakens the stored lineage \
                    Skills under the existing EP progression. A Character Reset erases that character's OFA \
                    affiliation and contributions, making the new character eligible to receive OFA again. \
                    Rejected OFA rolls award at most one replacement Unique per character. Operators can use \
                    /jeremistensura admin oneforall reset_status <player> to perform the same ownership/contribution cleanup or reset_legacy <player> to clear only the lineage currently held by that player.

                    The normal Player race earns one Level for every 12,500 EP and may earn at most 250 total \
                    Levels. Tensura's B-menu evolution screen previews 1st-stage Transcendent, Constellation \
                    and Demon King even before their conditions are complete. A successful cosmic awakening \
                    immediately changes Player into the matching Constellation or Demon King race. That evolved \
                    lineage retains all Levels and earns one additional Level per 50,000 EP beyond 5,000,000, \
                    with no total-Level ceiling; each individual stat keeps its existing spend cap. Player Race \
                    upgrades grant +25 maximum HP for up to 200 levels, +150 maximum SHP per level, +0.5 Attack \
                    Damage and +0.1 Attack Speed for up to 100 levels, and up to 50 Knockback Resistance \
                    levels. Level 50 cancels knockback completely. Each alignment change costs 10 Levels. Spiritual \
                    and Divine each cost 50 Levels to unlock once and may then be switched off or back on \
                    without another charge. Transcendents retain their inherited statistics but cannot reopen \
                    or spend through the Player Race Character menu."""),

            page("II.1b", "Cosmic Awakening Rewards",
                    """
                    Constellation and Demon King are explicit awakenings, not automatic EP titles. Both use \
                    the cosmicAwakeningEpMultiplier gamerule for total kill-EP gain; its default is 4 and a \
                    server owner may lower it to 3 or 2. They evolve every owned Resistance into its matching \
                    Nullification where Tensura exposes that evolution, and apply special race awakenings \
                    such as Human to Human Saint, Vampire to Vampire Lord and Lizardman to True Dragonewt. \
                    A custom Player or Stage 1-6 Transcendent immediately becomes the matching cosmic Player \
                    race when awakening succeeds.

                    Constellation, Demon King, True Hero and True Demon Lord awakenings are mutually exclusive. \
                    Choosing one permanently gives up the other three paths. /gamerule awakeningsEnabled false \
                    blocks all four, including the matching force-awakening commands. Operators use \
                    /tensura edit forceevo <player> constellation or /tensura edit forceevo <player> demonKing. \
                    Cosmic requirement progress is editable below /tensura edit awakening <player> constellation \
                    or demonKing, using the same set/add style as Tensura's native awakening controls.

                    Both cosmic sides retain player-Sponsor and Star Stream viewer features. Grade is \
                    Historical on awakening, Narrative at 50,000,000 EP and Mythical at 125,000,000 EP. Their \
                    grade-colored name in Tensura's B screen is light blue, dark blue and majestic orange for \
                    Constellations; Demon Kings use very light red, dark red and black."""),

            page("II.1c", "Cosmic Auras",
                    """
                    Each awakening grants its matching hold-active Aura. It costs 100 MP per second, covers a \
                    20-block radius and grants 5% movement speed, or 10% when mastered. Constellation Aura \
                    applies five Fear levels per qualifying 15% EP gap to targets below 60% of the EP used for \
                    calculation. Demon King Aura normally affects targets below 75%, applying four Fear and \
                    one Insanity level per qualifying 15% gap; the threshold changes to 60% for a lower cosmic \
                    grade and 55% against a stronger-ranked Demon King. Fear is capped at level 20; level \
                    10+ uses Tensura Fear's armor-ignoring damage tick every two seconds.

                    Mastery enables the Demon Lord Haki-style scroll wheel while the Aura is selected: 0.1%, \
                    1%, 5%, 10%, then ten-point steps through 100% of EP. Current output remains visible above \
                    the hotbar in the color of the user's present cosmic grade. Against mobs, a mastered active \
                    Aura bypasses Resistances and treats Nullifications as Resistances. At a 90% or greater \
                    EP advantage it fully bypasses Nullifications but halves the resulting attack damage, \
                    including spiritual-health damage. The visible Haki field and particles recolor with side and grade."""),

            page("II.1d", "Sides, Modifiers and Demon Kings",
                    """
                    A newly awakened Demon King joins the bottom of the persistent world ladder. Killing a \
                    higher-ranked Demon King takes that position and shifts the defeated ruler down one place. \
                    Ladder ranks are separate from Historical, Narrative and Mythical grade.

                    A Constellation falls into Demon King alignment when evil completed Stories outnumber good \
                    completed Stories, or by eating a Fruit of Good and Evil. A Demon King returns to Constellation \
                    alignment by eating the same fruit. Heaven's Scribe drops the half-rotten, half-angelic \
                    fruit. Every side change generates a new Star Stream modifier and immediately rewrites a \
                    cosmic Player-race character into the matching branch without losing stored Levels or \
                    Transcendence authority. Apart from side changes, only one modifier reroll is available \
                    at Mythical grade."""),

            page("II.1e", "Seven Stages of Transcendence",
                    """
                    The Player race can evolve into a 1st-stage Transcendent at 2,000,000 EP after mastering \
                    25 permanent Skills, investing 100 combined Player Levels into HP and SHP, and remaining \
                    unawakened. The destination and all four conditions remain visible in Tensura's B menu \
                    while locked. Stage 2 requires 3,000,000 EP and Stage 3 requires 10,000,000 EP. \
                    Transcendence is first learned at Stage 3, so its mastery gates begin with Stage 4: master \
                    its 250-point cycle and reach 20,000,000 EP for Stage 4, 60,000,000 for Stage 5, \
                    100,000,000 for Stage 6, and 200,000,000 for Stage 7. Mastery resets to zero on every \
                    advance from Stage 3 onward.

                    A current Transcendent advances exactly one stage the first time that character becomes named. \
                    Newly awakening as a True Hero advances one stage, and newly awakening as a True Demon Lord \
                    advances one stage. Naming and the two native awakenings are distinct milestones, so each can \
                    advance once if legitimately reached; none can advance beyond Stage 7. Constellation and \
                    Demon King awakenings never grant this shortcut. The naming claim and all Transcendence data \
                    reset with a Character Reset Scroll.

                    Base HP/SHP by stage are 2,000/4,000; 5,000/6,000; 6,000/8,000; 7,500/10,000; 10,000/12,000; \
                    12,000/15,000; and 15,000/20,000. Base MP/Aura are 1M, 1.5M, 5M, 10M, 30M, 50M and 100M. Every stage is Divine, remains two metres tall, \
                    and receives Divine Ki Release. Stages 1-6 may awaken as a Constellation or Demon King; that \
                    immediately changes the race and permanently freezes further Transcendence. Stage 7 cannot \
                    choose either cosmic branch and unlocks Breaking the Sky Swordsmanship at -1000 mastery. \
                    Transcendents keep inherited Player stats but lose access to the Player Race Character menu.

                    Transcendence authority is level 1 at Stage 3, level 2 at Stage 5 and level 3 at Stage 7. \
                    The level is stored outside the race and survives a cosmic race change, but a Character Reset \
                    Scroll erases it. It grants +10 ability learning speed, 50% more damage against cosmic \
                    beings, grade-scaled cosmic-aura standing, 10%/25%/50% resistance to hostile Story damage \
                    bonuses, and at levels 2/3 makes your own Story effects 25%/50% stronger. Toggle it to strengthen \
                    mastered Skills, Magics and Battlewills by \
                    25%/50%/100% and add a separate 5%/10%/20% spiritual strike calculated from pre-bonus \
                    damage. Level 2 also makes attacks bypass Resistances, treat Nullifications as \
                    Resistances and damage Spiritual Lifeforms.

                    Switch between the two Skill modes normally. Hold Transcendent Aura for an exact pure-white \
                    Demon Lord Haki field that is 20% stronger against Constellations, applies six Fear levels \
                    per qualifying 15% EP gap (capped at level 20), and grants one mastery per second for 100 \
                    MP per second. Level 10+ Fear uses Tensura's armor-ignoring two-second damage tick. Once \
                    the Skill is mastered, scroll with this \
                    mode selected to use 0.1%, 1%, 5%, 10%, then ten-point steps through 100% of EP; the \
                    selected output is shown above the hotbar. Press Transcend to toggle the once-per-day \
                    transformation: double maximum MP and Aura, gain 50/100/200 Armor, Strength 10/20/50 and \
                    +0.15 Speed for at most 1/2.5/5 minutes. When it ends, Paralysis II, Fragility II and \
                    Weakness II last 10 minutes/5 minutes/30 seconds."""),

            page("II.2", "Probability and CC",
                    """
                    Probability is spent by manifestations, interventions, Recall and \
                    reality-altering powers. Character Comprehension belongs to \
                    Reader and The Oldest Dream and is tracked per target.

                    CC is gained passively near observed entities, from combat \
                    contact and from kills. Staying within eight blocks grants 1 CC \
                    every ten seconds. Attacking or being attacked grants 2 CC with a \
                    short per-target limit. Killing an entity grants 25 CC, or 40 \
                    CC if the entity is named. Scenario boss kills also grant CC.

                    Operator paths are /jeremistensura reader cc <player> <get|set|add> \
                    <entity-selector> [amount] and the equivalent \
                    /jeremistensura oldest cc branch. CC targets must resolve to real loaded living entities."""),

            page("II.3", "Stories and the Archive",
                    """
                    Stories track things you have done. They aren't Skills. They can't be copied, stolen, \
                    exchanged, selected through reincarnation or removed by ordinary Skill resets. Completing \
                    your first Story grants Story Collection. Use that ability, the configurable J key or /jeremistensura story to open the no-slot Story Archive.

                    The authored catalog contains exactly 200 ordinary Stories, and every entry has an \
                    equipped benefit. Its escalating families cover HP, SHP, MP and Aura recovery; maximum \
                    resources; Skill, Magic and Battlewill damage; learning and mastery gain; cooldown \
                    recovery; scenario offense and defense; boss offense and defense; execution thresholds; \
                    resource restoration after kills; lifesteal; ally protection; Domain combat; rewards; \
                    crafting; exploration; awakening and command. Historical Stories are useful early \
                    advantages, while Quasi-Mythical and Mythical effects are deliberately strong enough to \
                    swing a boss fight or Scenario when their conditions are met. Scenario effects recognize \
                    personal, World, Regional, Green Zone, Nebula, Bounty, Proof of Value and Theatre Dungeon \
                    participation. Aggregate caps still prevent unintended infinite stacking.

                    EP gain Stories remain the hardest economic line. Their Story-only bonus has an absolute \
                    +50% ceiling, or 1.5x total EP gain, even when Transcendence strengthens Story effects. \
                    The Mythical capstone, The World Could Not Measure Me, requires 500,000,000 EP, \
                    250,000,000 earned EP, 25 mastered Skills, 50 unique boss defeats, 25 completed Mythical \
                    scenarios and a True Hero or True Demon Lord awakening.

                    Nemesis Stories are generated separately and do not count toward the 200. Every valid \
                    anti-farm kill advances both the exact entity type and, when present, its exact Tensura \
                    race. At 1,000 kills the Historical Story grants +10% damage while equipped; at 2,500 its \
                    Narrative form grants +25%; at 10,000 its Mythical form makes any otherwise valid hit \
                    instantly lethal. One Entity Nemesis and one Race Nemesis can be equipped independently, \
                    so matching bonuses multiply. NPC Dokkaebis remain exempt from this instant-kill power.

                    The Archive contains Overview, Historical, Legendary, Quasi-Mythical, Mythical, Nemesis, \
                    Giant, Fragments, Titles and Conflicts pages, plus search and \
                    category/completion filters. Hidden Stories reveal their identity after valid progress; \
                    secret Stories appear only when their narrative is close to forming."""),

            page("II.4", "Fragments and Equipment",
                    """
                    Incarnations and Constellation manifestations may leave a mineable Story \
                    Fragment block. Mining it yields a fragment item whose tooltip records its Story, \
                    grade, categories and original owner. Consume it to store its power. More fragments \
                    strengthen the borrowed Story; losing the final fragment removes its active benefit. An \
                    original owner who defeats a holder recovers one stolen fragment before claiming another.

                    Equip up to four Historical, Legendary or Quasi-Mythical Stories, two Mythical Stories, \
                    one Giant Story and one title. Completing twenty ordinary Stories adds a minor slot; \
                    awakening five Giant Stories adds a major slot. Changes take three safe seconds, slow \
                    movement, cancel on damage and can't begin in combat, scenarios, Domains, detention, \
                    frozen time or regression."""),

            page("II.5", "Giant Stories and Conflicts",
                    """
                    Twenty-five Giant Stories form from related completed Stories, category history, special \
                    requirements and contributions from multiple people. The expanded authorities cover \
                    scenario conquest and survival, boss hunting, execution, resource cycles, fortress \
                    defense, perfect combat tempo, Domains, Star Stream favor, creation, exploration and \
                    evolution. Their higher Authority levels combine several endgame effects and are \
                    designed to define a build and decide close high-grade fights rather than act as \
                    cosmetic collectibles.

                    Availability doesn't awaken one automatically: select Awaken in the Archive, supply the \
                    required category fragments and complete the ten-second formation. Feed matching \
                    Historical, Legendary, Quasi-Mythical and Mythical fragments to raise Authority.

                    Opposed equipped Giant Stories can begin a scored Story Conflict after both players \
                    exchange attacks and remain within 32 blocks for ten seconds. The fight stays in the \
                    existing world. Thematic actions earn score; death, escape, inactivity, a scenario, \
                    logout or the five-minute limit ends it. Rewards and repeat-opponent cooldowns are \
                    server-authoritative."""),

            page("III", "Menus and Legacy Commands",
                    """
                    Press J for the primary player interface. The root menu is context-sensitive and \
                    exposes real screens for Scenario management, the Story Archive, Shop, NPC Sponsors, player \
                    Constellations, Nebulas, Domains and every owned special progression package. The \
                    bare /jeremistensura command opens the same terminal for accessibility. Existing \
                    subcommands remain available for server consoles, command blocks, automation and players \
                    who prefer text input; the GUI never runs those strings behind the scenes.

                    Player-Constellation Sponsors can open an Incarnation from the J terminal, create \
                    quests, set Chosen status, project, manifest, observe and open a confirmation before \
                    ending the contract. An Incarnation instead ends the bond by using a Sponsor Severance Seal. \
                    Scenario pages similarly expose personal offers, World accept/decline, Regional status, \
                    Kyrgios training and the catalog.

                    Story administration has one canonical command per action rather than aliases that duplicate \
                    the same mutation: /jeremistensura admin story complete <player> <story>, story reset \
                    <player> <story> and story resetall <player>."""),

            page("III.1", "Administrator Tools",
                    """
                    The Admin Console has a separate Controls entry that is unbound by default and is \
                    rejected unless the server confirms permission level 2. Its real GUI provides \
                    online-player targeting, Global scenario grades, Kyrgios training, Theatre Dungeon starts, \
                    custom Incarnation presets, Paid Service activation and merged configuration reloads. Reading \
                    another player's Favor is operator-only. Probability get/set/add now lives under \
                    /jeremistensura admin probability, and operators can give Coins with /jeremistensura admin \
                    coins give <player> <amount>.

                    The Theatre Dungeon can also be started for the administrator or selected players with \
                    /jeremistensura admin scenario theatre [players]. World-authored events use /jeremistensura \
                    admin scenario global start <f|d|c|b|a|s|historical|narrative|mythical>; global cancel \
                    remains available for console recovery. \
                    Story tools are complete, reset, resetall, setprogress, fragments add/set, giantstory grant, authority set and conflict start beneath the one canonical admin story branch."""),

            page("III.1a", "Entity Selector Filters",
                    """
                    Jeremi's Tensura registers native selector options for administrative targeting. \
                    @e[nebula=<name|tag|None> <true|false>] filters membership or non-membership. \
                    @e[constellation=<true|false|rank> {rank}] selects player Constellations, \
                    manifestations or Incarnations and can filter Historical, Narrative or Mythical rank. \
                    @e[race=<namespace:race>] filters living entities through Tensura's Race API. \
                    Vanilla ! inversion remains supported.

                    These are normal entity-selector filters, so they work with vanilla distance, type, \
                    limit and sorting options."""),

            page("III.2", "Constellation Music Discs",
                    """
                    Each Myth-grade boss theme now has a collectible music disc: Final Night Vault, The Sky Kneels, Final Record and Heaven Can't Chain Me. The discs can be found as rare Ancient City chest loot and are also available in the Tools & Utilities creative tab.

                    Boss music keeps playing if you walk out of range. The current track finishes naturally; it only repeats if the listener is still close enough when the song ends."""),

            page("III.3", "Feature Switches",
                    """
                    Content-heavy systems can be disabled independently in config/jeremistensura/features.toml. \
                    Master switches cover Stories, Domains, scenarios, NPC Sponsors, player Constellations, \
                    manifestations, NPC Incarnations, the Dokkaebi package, Dokkaebi Bag, guidebook, Returner, Nebulas \
                    and custom Skills. Scenario switches independently control personal, World, Regional, \
                    Nebula, Kyrgios training, Proof of Value and Theatre Dungeon content. Story subsystems and \
                    every addon Skill also have their own booleans. nebulas.toml and returner.toml add \
                    granular controls for their large packages.

                    Disabled registries and saved records are retained so toggling a feature off doesn't \
                    make an existing world unloadable. A disabled Skill can't be newly learned, activated, \
                    toggled or ticked. Disabling Proof of Value prevents future offers/ticks; disabling \
                    Theatre prevents new starts. Restart after dimension, race-pool or entity-facing changes."""),

            page("IV", "Restrictions and Compatibility",
                    """
                    Sponsor aliases remain permanent, while player-Constellation contracts and their Chosen \
                    Incarnation link now last until either the Sponsor ends the contract or the Incarnation \
                    uses a Sponsor Severance Seal. \
                    Protected powers can't normally be copied, stolen, \
                    exchanged or regressed. Constellation manifestations provide \
                    no farmable drops and can't be taken over by Usurper."""),

            page("IV.1", "Guidebook and Recipes",
                    """
                    The guidebook is given once when a player first joins. Lost \
                    copies are crafted shapelessly with one Book and two Leather.

                    The Sponsor Severance Seal recipe uses Amethyst Shards in the corners, an Eye of Ender \
                    above a central Book, Gold Ingots on both sides and a Diamond below. Both items appear \
                    in the recipe browser and Tools & Utilities creative tab.

                    Commands: /give @s jeremis_tensura:guidebook and \
                    /give @s jeremis_tensura:sponsor_severance_seal"""));

    /**
     * Builds a Page from the three arguments unchanged and passes back a fresh record on each
     * call, without validation, so a null or blank code, title or body goes straight into the
     * list. It is static and reads no other static field, so it is safe to call while PAGES is
     * still being initialised.
     */
    private static Page page(String code, String title, String body) {
        return new Page(code, title, body);
    }
}
