/*
 * Plays the rescue stages, where the piece is thrown from platform to platform. Level 120 runs in
 * gameMode 3, and the hands lift pieces out at the top there; on level 210 the carrier takes the
 * piece instead. climb presses FIRE every 8th step while the piece is idle. It stops after 400
 * steps, once the piece rides the top platform, or once it is no longer current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RescueTest {

    /** Throws the piece from each platform it rides until the hands or the carrier have it. */
    static void climb(Actor2 piece, Actor top) {
        for (int i = 0; i < 400 && Game.currentPiece == piece && piece.ridingPlatform != top; i++) {
            if (piece.status == 0 && i % 8 == 0) {
                Play.press(Play.FIRE);
            } else {
                Play.frames(1);
            }
        }
    }

    @Test
    public void piecesClimbTheCirclingPlatformAndAreLiftedOutUntilTheTargetIsMet() throws Exception {
        Play.startLevel(120);
        assertEquals(3, Game.gameMode);
        Actor circling = (Actor) Game.platforms.elementAt(1);
        Actor top = (Actor) Game.platforms.lastElement();
        Actor2 first = Game.currentPiece;
        climb(first, top);
        assertSame(top, first.ridingPlatform);
        // Shifting right by 12 drops the fixed-point fraction; the circling platform's target must
        // be 16 px, within 1.5, from (120, 115).
        int dx = (circling.target.pos[0] >> 12) - 120, dy = (circling.target.pos[1] >> 12) - 115;
        assertEquals("the middle platform runs on its circle", 16, Math.sqrt(dx * dx + dy * dy), 1.5);
        assertEquals(100, Game.score);
        // Waits up to 200 frames for the first rescue, after which the piece has status 5 and the
        // hands are back in state 0; a second climb and up to 200 frames then reach two rescues
        // and the result screen.
        for (int i = 0; i < 200 && Game.rescued == 0; i++) {
            Play.frames(1);
        }
        assertEquals("it floats up out of the view", 5, first.status);
        assertEquals("the hands lifted it out", 1, Game.rescued);
        assertEquals("the hands rearm at the top", 0, Game.players[0].state);
        Actor2 second = Game.currentPiece;
        climb(second, top);
        for (int i = 0; i < 200 && Game.screen == Game.SCREEN_PLAY; i++) {
            Play.frames(1);
        }
        assertEquals(2, Game.rescued);
        assertEquals(Game.SCREEN_RESULT, Game.screen);
        assertTrue(Game.levelDone);
    }

    @Test
    public void whereTheFlagsSaySoTheCarrierTakesThePieceOverAtTheTop() throws Exception {
        Play.startLevel(210);
        Actor top = (Actor) Game.platforms.lastElement();
        Actor2 piece = Game.currentPiece;
        climb(piece, top);
        // 40 frames after the climb the carrier is in state 1, holding the piece at its screen x,
        // while rescued stays 0.
        Play.frames(40);
        assertEquals(1, Game.carrier.state);
        assertSame(piece, Game.carrier.target);
        assertEquals(Game.toScreenX(piece.pos[0]), Game.carrier.posX);
        assertTrue(piece.landed);
        assertEquals("the hands do not lift it", 0, Game.rescued);
    }
}
