// Stand-in for Tensura's UniqueSkillConfig, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.config.ability.skill;

import java.util.ArrayList;
import java.util.List;

public class UniqueSkillConfig {
    public CopySkill Researcher = new CopySkill();
    public CopySkill GodlyCraftsman = new CopySkill();

    public static class CopySkill {
        public List<String> enchantmentBlacklist = new ArrayList<>();
    }
}
