/*
 * Tests two carrier actors that walk between lanes holding the piece and let it go on DROP: the
 * one of level 19 and the stepper of level 190. Each test takes the carrier as the last actor in
 * Game.actors and uses until to run frames to a given state. Positions are read in whole pixels
 * through px. In these tests state 5 is the pause at a lane where DROP acts, state 6 follows a
 * drop, state 2 follows the pause and the drop, and state 3 follows the third miss. Actor.cycle
 * counts the stepper's rounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 19: the lane carrier (mode 16) over a silhouette; stage 190: the lane stepper (mode 17). */
public class LaneDropperTest {

    static Actor carrier() {
        // Game.message is reset to -1 before the carrier is fetched, so later checks see only the
        // message the carrier posts.
        Game.message = -1;
        return (Actor) Game.actors.lastElement();
    }

    /** Runs frames until the carrier is in the state, at most n. */
    static void until(Actor c, int state, int n) {
        // If n frames pass before the state is reached, the assertion fails, so each wait is also
        // a timing bound.
        for (int i = 0; i < n && c.state != state; i++) {
            Play.frames(1);
        }
        assertEquals(state, c.state);
    }

    static int px(int fixed) {
        // Rounds a fixed-point coordinate to whole pixels; every lane position below is compared
        // in these.
        return FixedMath.roundFixed(fixed);
    }

    @Test
    public void theCarrierShowsTheGuidesThenWalksTheLanesAndDropsAtALaneOnTheKey() throws Exception {
        Play.startLevel(19);
        Actor c = carrier();
        assertEquals("it comes in with its opening animation", 10, c.anim);
        // The intro gets up to 200 frames; at state 2 the carrier stands at y 39 px and the guide
        // reveal has reached revealLimit.
        until(c, 2, 200);
        assertEquals(39, px(c.posY));
        assertTrue("the guides are shown first", Actor2.revealY >= FixedMath.intToFixed(Game.revealLimit));
        // Within 40 frames it pauses (state 5) at the lane at x 70, holding the piece at the same
        // x.
        until(c, 5, 40);
        assertEquals("it pauses at the next lane", 70, px(c.posX));
        assertEquals(70, px(c.piece.pos[0]));
        Actor2 piece = Game.currentPiece;
        // One press moves it to state 6 within that frame, with drop animation 5, and sets the
        // piece's status to 1.
        Play.press(Play.DROP);
        assertEquals(6, c.state);
        assertEquals("the drop animation", 5, c.anim);
        assertEquals("it lets the piece go", 1, piece.status);
        until(c, 2, 40);
        assertEquals("it dropped where it stood", 70, px(c.posX));
        // The piece lands at x 70, where it was let go, while the carrier's next target is the
        // edge lane at x 20; no message has been posted.
        assertTrue(Play.untilSettled(piece, 100));
        assertEquals("the piece lands at the lane", 70, px(piece.pos[0]));
        assertEquals("then walks on to the edge lane", 20, px(c.targetX));
        assertEquals(-1, Game.message);
    }

    @Test
    public void theStepperWalksThreeRowsThenAFreeRoundAndHandsThePieceOn() throws Exception {
        Play.startLevel(190);
        Actor c = carrier();
        StringBuffer lanes = new StringBuffer();
        // Records the x of each pause, running through states 2 and 5 until Actor.cycle reaches 3;
        // the three rows give the eleven lanes of the expected string.
        until(c, 5, 40);
        while (Actor.cycle < 3) {
            lanes.append(px(c.posX)).append(' ');
            until(c, 2, 20);
            until(c, 5, 40);
        }
        assertEquals("70 20 85 155 220 150 170 90 120 55 70 ", lanes.toString());
        assertEquals("the free round starts at the left edge", 20, px(c.posX));
        // launchReady is false until the free-round drop, which plays anim 18; by the next state 2
        // the anim is 19 and launchReady is true.
        assertFalse(Game.launchReady);
        Play.press(Play.DROP);
        assertEquals(18, c.anim);
        until(c, 2, 40);
        assertEquals(19, c.anim);
        assertTrue("the helpers may launch", Game.launchReady);
    }

    @Test
    public void inTheFreeRoundAWobbleOutsideTheToleranceTurnsBack() throws Exception {
        Play.startLevel(190);
        Actor c = carrier();
        until(c, 2, 20);
        // Forcing cycle 3 puts the carrier straight into the free round. The loop steps by 70, so
        // it tries only y -35 and +35 at x 100, and one frame in state 2 must choose a target with
        // |y| under 35.
        Actor.cycle = 3;
        for (int y = -35; y <= 35; y += 70) {
            c.posX = c.targetX = FixedMath.intToFixed(100);
            c.posY = c.targetY = FixedMath.intToFixed(y);
            c.state = 2;
            Play.frames(1);
            assertTrue("from " + y + " to " + px(c.targetY), Math.abs(px(c.targetY)) < 35);
        }
    }

    @Test
    public void theThirdMissSendsEitherCarrierToTheMiddleWithItsClosingMessage() throws Exception {
        // Each row: level, expected closing message, expected closing y in px; the closing x is
        // 120 for both.
        int[][] cases = {{19, 34, 130}, {190, 51, 0}};
        for (int k = 0; k < cases.length; k++) {
            Play.startLevel(cases[k][0]);
            Actor c = carrier();
            until(c, 5, 200);
            Play.press(Play.DROP);
            // missCount is set to 3 right after the drop, so the carrier goes to state 3 with anim
            // 6 within 40 frames, then posts its message within up to 40 more.
            Game.missCount = 3;
            until(c, 3, 40);
            assertEquals(6, c.anim);
            for (int i = 0; i < 40 && Game.message < 0; i++) {
                Play.frames(1);
            }
            assertEquals(cases[k][1], Game.message);
            assertEquals(120, px(c.posX));
            assertEquals(cases[k][2], px(c.posY));
            assertFalse("no hand-on after the third miss", Game.launchReady);
            assertEquals("then the round is over", Game.SCREEN_RESULT, Game.screen);
            assertFalse(Game.levelDone);
        }
    }

    @Test
    public void aPieceLostIsAMissAndTheRoundEndsAtTheThirdOrAtTheGoal() throws Exception {
        // drops at the edge lanes (they miss the base) or at the others; message, misses, done
        Object[][] cases = {{Boolean.TRUE, "20 220 20 ", 51, 3, Boolean.FALSE}, {Boolean.FALSE, "70 85 150 90 ", 52, 0, Boolean.TRUE}};
        for (int k = 0; k < cases.length; k++) {
            Play.startLevel(190);
            Actor c = carrier();
            StringBuffer drops = new StringBuffer();
            for (int i = 0; i < 2000 && Game.screen == Game.SCREEN_PLAY; i++) {
                int x = px(c.posX);
                // Drops only in state 5 with a fresh piece (status 0), at an edge lane (x 20 or
                // 220) in the first case or any other lane in the second; otherwise one frame
                // runs. It stops after 2000 steps or when the screen leaves play.
                if (c.state == 5 && Game.currentPiece.status == 0 && (x == 20 || x == 220) == cases[k][0].equals(Boolean.TRUE)) {
                    drops.append(x).append(' ');
                    Play.press(Play.DROP);
                } else {
                    Play.frames(1);
                }
            }
            // Three edge drops give three misses and message 51; four inner drops reach the goal
            // with message 52, no misses and levelDone.
            assertEquals(cases[k][1], drops.toString());
            assertEquals(cases[k][2], new Integer(Game.message));
            assertEquals(cases[k][3], new Integer(Game.missCount));
            assertEquals(cases[k][4], Boolean.valueOf(Game.levelDone));
            assertEquals("it closed at the middle", 120, px(c.posX));
        }
    }
}
