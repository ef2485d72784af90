/*
 * Checks the bubble pickup of level 17, which is the first actor in mode 5: it rides the current
 * piece into play, and once free it pays 1000 points when the falling piece touches it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {

    private static Actor bubble() {
        for (int i = 0; i < Game.actors.size(); i++) {
            Actor a = (Actor) Game.actors.elementAt(i);
            if (a.mode == 5) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void bubbleRidesItsPieceIntoPlay() throws Exception {
        Play.startLevel(17);
        Actor b = bubble();
        // The link runs both ways: the bubble targets the piece, and the piece's ridingPlatform is
        // the bubble; after 10 frames in state 1 they share a position.
        assertSame(Game.currentPiece, b.target);
        assertSame(b, Game.currentPiece.ridingPlatform);
        Play.frames(10);
        assertEquals(1, b.state);
        assertEquals(Game.currentPiece.pos[1], b.posY);
        assertEquals(Game.currentPiece.pos[0], b.posX);
    }

    @Test
    public void freeBubbleTouchedByTheFallingPieceGivesItsPoints() throws Exception {
        Play.startLevel(17);
        Actor2 first = Game.currentPiece;
        Play.frames(1, Play.DROP);
        assertTrue(Play.untilSettled(first, 600));
        Actor b = bubble();
        // released as when its piece's group reaches 3: it floats free under the next piece
        b.setState(4, 1);
        // A long timer and a spot 60 px lower in y than the new current piece set up the touch;
        // one frame later the bubble is in state 2.
        b.timer = 1000;
        b.posY = Game.currentPiece.pos[1] - FixedMath.intToFixed(60);
        b.posX = Game.currentPiece.pos[0];
        Play.frames(1);
        assertEquals(2, b.state);
        int score = Game.score;
        // Waits up to 100 frames in state 2; state 3 means taken, adding 1000 to the score and
        // filling the current popup slot with 1000 and a life longer than its age.
        for (int i = 0; i < 100 && b.state == 2; i++) {
            Play.frames(1);
        }
        assertEquals(3, b.state);
        assertEquals(score + 1000, Game.score);
        assertEquals("the score effect shows", 1, Game.scoreEffect.state);
        assertEquals(1000, Game.popupValues[Game.popupIndex]);
        assertTrue("and the +1000 popup floats up", Game.popupLife[Game.popupIndex] > Game.ticks - Game.popupTimes[Game.popupIndex]);
    }
}
