/*
 * Checks that Story Collection's archive stays dormant before the Paid Service and opens, empty,
 * after it.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.SkillHostChecks.PAID;
import static com.jz.jeremistensura.skill.SkillHostChecks.sees;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class StoryCollectionSkillTest {
    @Test
    void pressingOpensTheStoryArchiveOnceThePaidServiceRuns() {
        // The same press is made before and after PAID, so the only difference is the service
        // start.
        String out = Host.run("learn story_collection", "press story_collection", PAID, "press story_collection");
        sees(out, "The Story Archive: dormant until the Paid Service begins.",
                "[Menu] Story Archive", "Overview • 0 Stories • 0 Giant Stories");
    }
}
