/*
 * Checks the falling piece at levels 76 and 77 by holding keys for counted frames and then reading
 * its position, velocity, heading, kind and status. The startLevel helper always waits 20 frames,
 * so each test begins with the piece in players[0]'s hands, which is state 2 as the first test
 * checks. Mirrored controls and wind are switched on and off only by setting Game.reverseStartTime
 * and Game.windStartTime relative to Game.currentTime(). Heights grow with pos[1], so a falling
 * piece shows a decreasing pos[1].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The falling piece as the player steers, turns, nudges, swaps and drops it. */
public class SteeringTest {

    /** Starts the stage of the level number and lets the hands take the piece. */
    static void startLevel(int level) throws Exception {
        Play.startLevel(level);
        Play.frames(20);
    }

    @Test
    public void playerSteersTurnsAndDropsThePiece() throws Exception {
        startLevel(76);
        Actor2 piece = Game.currentPiece;
        assertEquals("the hands hold it", 2, Game.players[0].state);
        // Forty frames of RIGHT must move the piece more than 10 units, in fixed point.
        int x = piece.pos[0];
        Play.frames(40, Play.RIGHT);
        assertTrue("right, past the middle", piece.pos[0] - x > FixedMath.intToFixed(10));
        x = piece.pos[0];
        Play.frames(20, Play.LEFT);
        assertTrue("left", piece.pos[0] < x);
        // Each turn is followed by one idle frame before the heading is read. Ten frames of
        // TURN_LEFT must leave it strictly between 0 and 524288, and TURN_RIGHT must lower it
        // again.
        Play.frames(10, Play.TURN_LEFT);
        Play.frames(1);
        int angle = piece.heading;
        assertTrue("a hold spins it", angle > 0 && angle < 524288);
        Play.frames(10, Play.TURN_RIGHT);
        Play.frames(1);
        assertTrue("the other way", piece.heading < angle);
        // One DROP press sets the piece's status to 1 and players[0] to state 3, and ten idle
        // frames then lower its y.
        Play.press(Play.DROP);
        assertEquals("released", 1, piece.status);
        assertEquals("the hands let go", 3, Game.players[0].state);
        int y = piece.pos[1];
        Play.frames(10);
        assertTrue("it falls", piece.pos[1] < y);
    }

    @Test
    public void holdSpeedsUpAndMirrorAndWindTurnItFor15Seconds() throws Exception {
        startLevel(76);
        Actor2 piece = Game.currentPiece;
        // The speed after 12 frames of RIGHT must be more than one and a half times the speed
        // after 2 frames.
        Play.frames(2, Play.RIGHT);
        int slow = piece.vel[0];
        Play.frames(10, Play.RIGHT);
        assertTrue("faster after 100 ms", piece.vel[0] > slow * 3 / 2);
        // A reverseStartTime of now mirrors LEFT to the right. Moving it 15000 ms into the past
        // ends the mirroring, and the wind start time is handled the same way.
        Game.reverseStartTime = Game.currentTime();
        int x = piece.pos[0];
        Play.frames(5, Play.LEFT);
        assertTrue("mirrored: left goes right", piece.pos[0] > x);
        Game.reverseStartTime = Game.currentTime() - 15000;
        x = piece.pos[0];
        Play.frames(5, Play.LEFT);
        assertTrue("after 15 s left is left", piece.pos[0] < x);
        Game.windStartTime = Game.currentTime();
        // With windLeft set, idle frames push pos[0] down. Once the wind has run 15000 ms, five
        // idle frames leave pos[0] exactly where it was.
        Game.windLeft = true;
        x = piece.pos[0];
        Play.frames(5);
        assertTrue("the wind pushes", piece.pos[0] < x);
        Game.windStartTime = Game.currentTime() - 15000;
        x = piece.pos[0];
        Play.frames(5);
        assertEquals("calm after 15 s", x, piece.pos[0]);
    }

    @Test
    public void nudgeUpAtMostEvery30FramesAndTimeRunsOutAtTheBottomLine() throws Exception {
        startLevel(76);
        Actor2 piece = Game.currentPiece;
        int y = piece.pos[1];
        // The first nudge lands within the first 4 frames. The next 27 frames fall inside the
        // 30-frame lockout, so y drops, and the 4 after that pass the 30 frames and nudge again.
        Play.frames(4, Play.UP);
        assertTrue("nudged up", piece.pos[1] > y);
        y = piece.pos[1];
        Play.frames(27, Play.UP);
        assertTrue("no nudge within 30 frames", piece.pos[1] < y);
        y = piece.pos[1];
        Play.frames(4, Play.UP);
        assertTrue("nudged again", piece.pos[1] > y);
        // After 90 frames of LEFT the piece is left alone for up to 600 frames until it releases
        // itself. Its pos[1] plus scrollY must then be below bottomLine.
        Play.frames(90, Play.LEFT);
        for (int i = 0; i < 600 && piece.status == 0; i++) {
            Play.frames(1);
        }
        assertEquals("released by itself", 1, piece.status);
        assertTrue(piece.pos[1] + Game.scrollY < Game.bottomLine);
    }

    @Test
    public void swapTradesThePieceWithTheNextOnlyInTheSwapMode() throws Exception {
        // At level 77 SWAP exchanges the piece's kind with that of the first piece in ammoQueue.
        // At level 76 nothing changes, and the first queued piece has colorIndex 1.
        startLevel(77);
        Actor2 piece = Game.currentPiece;
        int kind = piece.kind;
        int next = ((Actor2) Game.ammoQueue.elementAt(0)).kind;
        Play.press(Play.SWAP);
        assertEquals(next, piece.kind);
        assertEquals(kind, ((Actor2) Game.ammoQueue.elementAt(0)).kind);
        startLevel(76);
        kind = Game.currentPiece.kind;
        Play.press(Play.SWAP);
        assertEquals("no swap in mode 0", kind, Game.currentPiece.kind);
        assertEquals(1, ((Actor2) Game.ammoQueue.elementAt(0)).colorIndex);
    }
}
