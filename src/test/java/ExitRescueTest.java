/*
 * Plays level 210: the current piece climbs to the top platform, and the test waits until the
 * carrier targets it. It checks that FIRE throws nothing before the stepper reaches state 5. After
 * that, DROP and a wait for launchReady let FIRE throw the piece to the exit, which scores 2000
 * and ends the stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 210: the carrier's piece is thrown to the exit once the lane stepper has dropped. */
public class ExitRescueTest {

    @Test
    public void afterTheStepperDropsTheTopHelperThrowsTheCarriedPieceToTheExit() throws Exception {
        Play.startLevel(210);
        // Relies on the level setup adding the stepper last to Game.actors and the top platform
        // last to Game.platforms.
        Actor stepper = (Actor) Game.actors.lastElement();
        Actor top = (Actor) Game.platforms.lastElement();
        Actor2 piece = Game.currentPiece;
        RescueTest.climb(piece, top);
        Play.frames(40);
        assertSame(piece, Game.carrier.target);
        Play.press(Play.FIRE);
        // Status 0 shows that the piece is still held.
        assertEquals("no throw before the stepper's drop", 0, piece.status);
        for (int i = 0; i < 200 && stepper.state != 5; i++) {
            Play.frames(1);
        }
        Play.press(Play.DROP);
        for (int i = 0; i < 100 && !Game.launchReady; i++) {
            Play.frames(1);
        }
        assertTrue(Game.launchReady);
        // Taken just before the throw, so the +2000 check counts only the exit and stage bonuses.
        int score = Game.score;
        Play.press(Play.FIRE);
        for (int i = 0; i < 200 && Game.rescued == 0; i++) {
            Play.frames(1);
        }
        assertEquals("rescued at the exit", 1, Game.rescued);
        assertEquals(6, Game.exitTarget.state);
        assertEquals("+1000 for the exit, +1000 for the stage", score + 2000, Game.score);
        assertEquals(Game.SCREEN_RESULT, Game.screen);
    }
}
