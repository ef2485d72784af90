/*
 * Starts play from the start screen with Play.start(0, 0) and checks for one base actor and a
 * moving current piece with status 0 whose y decreases over 20 frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartScreenTest {

    @Test
    public void startScreenStartsTheStageWithAFallingPiece() throws Exception {
        Play.start(0, 0);
        assertEquals(Game.SCREEN_PLAY, Game.screen);
        assertEquals(1, Game.baseActors.size());
        assertTrue(Game.movingActors.contains(Game.currentPiece));
        assertEquals(0, Game.currentPiece.status);
        int y = Game.currentPiece.pos[1];
        Play.frames(20);
        assertTrue("the piece falls", Game.currentPiece.pos[1] < y);
    }
}
