/*
 * Tests the timed station at level 18, whose station has mode 13 and whose round clock
 * Game.countdown holds milliseconds, over 29000 at the start of a round. Stacking the station's
 * pieces before time runs out sends it away and ends the stage. Letting the clock run out counts a
 * miss and clears the surplus pieces, and the third miss ends the run. The until helper stops at
 * the wanted state, at leaving SCREEN_PLAY, or after n frames, pressing keys on even frames; with
 * keys 0 it only waits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedStationTest {

    /** Runs frames, dropping each piece, until the station reaches the state or n frames pass. */
    static void until(int state, int n, int keys) {
        for (int i = 0; i < n && Game.screen == Game.SCREEN_PLAY && Game.station.state != state; i++) {
            Play.frames(1, i % 2 == 0 ? keys : 0);
        }
    }

    @Test
    public void stackingTheStationsPiecesInTimeSendsItAwayAndEndsTheStage() throws Exception {
        Play.startLevel(18);
        assertEquals(13, Game.station.mode);
        until(1, 200, 0);
        assertEquals("the round starts on a fresh 30 s clock", 1, Game.station.state);
        assertTrue(Game.countdown > 29000);
        // Presses DROP every other frame for up to 600 frames. The stage must end done with 2
        // pieces counted, the station at posX -20, no misses and time still on the clock.
        for (int i = 0; i < 600 && Game.screen == Game.SCREEN_PLAY; i++) {
            Play.frames(1, i % 2 == 0 ? Play.DROP : 0);
        }
        assertEquals(Game.SCREEN_RESULT, Game.screen);
        assertTrue(Game.levelDone);
        assertEquals(2, Game.scoreTable[0][0]);
        assertEquals("the station has walked off", -20, Game.station.posX);
        assertEquals(0, Game.missCount);
        assertTrue("time was left", Game.countdown > 0);
    }

    @Test
    public void timeUpIsAMissThatClearsTheSurplusAndRestartsTheClock() throws Exception {
        Play.startLevel(18);
        until(1, 200, 0);
        Play.press(Play.DROP);
        // A single dropped and settled piece makes the count 1.
        Play.untilSettled(Game.currentPiece, 400);
        assertEquals(1, Game.scoreTable[0][0]);
        // A countdown of 100 with three frames must expire and add a miss. The next round then
        // starts on a fresh clock, with only 2 placed actors and a count of 0.
        Game.countdown = 100;
        Play.frames(3);
        assertEquals(1, Game.missCount);
        until(1, 400, 0);
        assertEquals(1, Game.station.state);
        assertTrue(Game.countdown > 29000);
        assertEquals("cleared down to the ground and the stand", 2, Game.placedActors.size());
        assertEquals("the next round needs its full count", 0, Game.scoreTable[0][0]);
    }

    @Test
    public void theOnePieceOnTheStandCanBeTakenBack() throws Exception {
        Play.startLevel(18);
        until(1, 200, 0);
        Actor2 piece = Game.currentPiece;
        Play.press(Play.DROP);
        // After the piece settles on the stand, five frames pass before TAKE_BACK; once it is
        // removed, remainingLives must be 2.
        Play.untilSettled(piece, 400);
        Play.frames(5);
        Play.press(Play.TAKE_BACK);
        Play.frames(30);
        assertFalse(Game.placedActors.contains(piece));
        assertEquals(2, Game.remainingLives);
    }

    @Test
    public void theThirdMissEndsTheRun() throws Exception {
        Play.startLevel(18);
        until(1, 200, 0);
        // Two misses already counted plus an almost expired clock give the third miss, which ends
        // on the result screen with levelDone false.
        Game.missCount = 2;
        Game.countdown = 100;
        for (int i = 0; i < 400 && Game.screen == Game.SCREEN_PLAY; i++) {
            Play.frames(1);
        }
        assertEquals(3, Game.missCount);
        assertEquals(Game.SCREEN_RESULT, Game.screen);
        assertFalse(Game.levelDone);
    }
}
