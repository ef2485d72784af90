/*
 * Runs the station levels 180 and 181 by pressing DROP on alternate frames until Game.station
 * reaches a given state, then checks the station states, the count in scoreTable[0][0], the camera
 * and the level number. At level 180 Game.station switches from the first station to nextStation,
 * and the view then pans on to level 181. Level 181 keeps its single station and ends on the
 * result screen. The helpers read the same Game statics that the frames update.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StationChainTest {

    /** Drops pieces until the station reaches the state, at most n frames. */
    static void until(int state, int n) {
        // DROP is pressed on even frames and released on odd ones, giving a fresh press every
        // other frame. If the state is not reached within n frames the loop simply ends, and the
        // caller's assertions report the failure.
        for (int i = 0; i < n && Game.station.state != state; i++) {
            Play.frames(1, i % 2 == 0 ? Play.DROP : 0);
        }
    }

    /** What the stack was doing, for a failure message: pieces that do not settle stall a round. */
    static String where() {
        // The returned text reads, for example, "placed 5 piece status 0 station 2".
        return "placed " + Game.placedActors.size() + " piece status " + Game.currentPiece.status + " station " + Game.station.state;
    }

    @Test
    public void theStationLeavesTheNextComesInAndTheViewPansOnToTheNextStage() throws Exception {
        Play.startLevel(180);
        Actor first = Game.station;
        Actor next = Game.nextStation;
        assertEquals(9, next.mode);
        int x = Game.toScreenX(Game.currentPiece.pos[0]);
        // Waits up to 100 frames for the first station's state 1, then expects the camera near
        // -140 (within 2) and the held piece at the same screen x (within 1).
        for (int i = 0; i < 100 && first.state != 1; i++) {
            Play.frames(1);
        }
        assertEquals("the stage opens with its sideways scroll", -140, FixedMath.roundFixed(Game.cameraX), 2);
        assertEquals("the held piece follows it", x, Game.toScreenX(Game.currentPiece.pos[0]), 1);
        until(8, 1000);
        assertEquals(where(), 1, Game.scoreTable[0][0]);
        // Once state 1 is reached again, Game.station must be the former nextStation and the first
        // station must be in state 4.
        until(1, 100);
        assertSame("the next comes in", next, Game.station);
        assertEquals(4, first.state);
        until(2, 1500);
        assertEquals(where(), 2, Game.scoreTable[0][0]);
        assertEquals(2, Game.partner.state);
        // Records the largest cameraX while the level is still 180, for up to 300 frames. It must
        // come within 5 units of cameraRight, and the new level 181 then opens with cameraX at
        // -120.
        int right = Game.cameraX;
        for (int i = 0; i < 300 && Game.levelNumber == 180; i++) {
            right = Math.max(right, Game.cameraX);
            Play.frames(1);
        }
        assertTrue("the view panned a screen on, to the right edge", right > Game.cameraRight - FixedMath.intToFixed(5));
        assertEquals(181, Game.levelNumber);
        assertEquals(Game.SCREEN_PLAY, Game.screen);
        assertEquals(-FixedMath.intToFixed(120), Game.cameraX);
        assertNotSame(next, Game.station);
    }

    @Test
    public void aLoneStationStaysAndTheChainEndsAfterTheModesLastStage() throws Exception {
        Play.startLevel(181);
        Actor lone = Game.station;
        // Up to 1500 frames of alternate DROP presses, and Game.station must still be the same
        // object at the end, with a count of 1.
        until(2, 1500);
        assertSame(lone, Game.station);
        assertEquals(where(), 1, Game.scoreTable[0][0]);
        assertEquals(2, Game.partner.state);
        // Waits up to 300 frames for the screen to leave SCREEN_PLAY; the level number must still
        // be 181, with levelDone set.
        for (int i = 0; i < 300 && Game.screen == Game.SCREEN_PLAY; i++) {
            Play.frames(1);
        }
        assertEquals("the chain's end, within mode 2", 181, Game.levelNumber);
        assertEquals(Game.SCREEN_RESULT, Game.screen);
        assertTrue(Game.levelDone);
    }
}
