/*
 * Tests toppling with two straight drops from ColourGroupTest. At level 82 the second drop sets
 * releasePending with releaseStage 1, and within 40 frames the result screen shows result 43, the
 * first piece gone and releasePending cleared; FIRE then starts the stage again. At level 83 the
 * same two drops stand for 40 frames with 3 placed actors and no pending release.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToppleTest {

    @Test
    public void aLoneTowerToppleFallsOffAndTheResultScreenFollows() throws Exception {
        Play.startLevel(82);
        Actor2 first = ColourGroupTest.dropStraight();
        assertEquals(Game.SCREEN_PLAY, Game.screen);
        ColourGroupTest.dropStraight();
        assertTrue("the tower falls", Actor2.releasePending && Actor2.releaseStage == 1);
        for (int i = 0; i < 40 && Game.screen == Game.SCREEN_PLAY; i++) {
            Play.frames(1);
        }
        assertEquals(Game.SCREEN_RESULT, Game.screen);
        assertEquals(43, Game.result);
        assertFalse(Actor2.releasePending);
        assertFalse("the fallen piece is gone", Game.placedActors.contains(first));
        Play.press(Play.FIRE);
        assertEquals("the stage starts again", Game.SCREEN_PLAY, Game.screen);
    }

    @Test
    public void setting15Equal3KeepsTheTowerStanding() throws Exception {
        Play.startLevel(83);
        ColourGroupTest.dropStraight();
        ColourGroupTest.dropStraight();
        Play.frames(40);
        assertEquals(Game.SCREEN_PLAY, Game.screen);
        assertFalse(Actor2.releasePending);
        assertEquals(3, Game.placedActors.size());
    }
}
