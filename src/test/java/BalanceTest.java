/*
 * Checks the two-pan balance on level 13, where Game.scalePans holds the two pans and
 * Actor2.computeBalance sums piece weights by side. The first test loads the left pan and watches
 * the pans move apart. It then runs until the result screen and checks that the pans come back
 * level. The second test loads both pans equally and expects no tilt. The third adds pieces
 * straight into Game.placedActors to test the side split and the weights.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BalanceTest {

    /**
     * Index 0 is used as the left pan and 1 as the right; pos[1] is compared with
     * FixedMath.intToFixed values, so it is in fixed-point units.
     */
    private static int panY(int i) {
        return ((Actor2) Game.scalePans.elementAt(i)).pos[1];
    }

    /** Steers the falling piece for n frames with the key, then lets it go and waits till it lies. */
    private static Actor2 place(int key, int n) {
        Actor2 piece = Game.currentPiece;
        Play.frames(n, key);
        Play.frames(1, Play.DROP);
        // Fails the test if the piece has not come to rest within 600 frames.
        assertTrue(Play.untilSettled(piece, 600));
        return piece;
    }

    @Test
    public void weightOnOnePanTiltsTheBeamUntilTheSwingThrowsThePiecesOffAndThePansSettleBack() throws Exception {
        Play.startLevel(13);
        assertEquals(2, Game.scalePans.size());
        assertTrue(place(Play.LEFT, 24).isOnLeft());
        int left = panY(0);
        int right = panY(1);
        Play.frames(20);
        // A sinking pan gets a smaller y, so world y grows upward here.
        assertTrue("the loaded pan sinks", panY(0) < left);
        assertTrue("the other pan rises", panY(1) > right);
        // Bounded at 600 frames so a beam that never throws the piece off fails the test instead
        // of hanging it.
        for (int i = 0; i < 600 && Game.screen == Game.SCREEN_PLAY; i++) {
            Play.frames(1);
        }
        assertEquals(Game.SCREEN_RESULT, Game.screen);
        assertEquals(70, Game.result);
        // Vector equality compares element by element in order, so placedActors must hold the two
        // pans and nothing else.
        assertEquals("the swing threw every piece off, the pans stay", Game.scalePans, Game.placedActors);
        Play.frames(40);
        assertEquals("the pans settle back level", FixedMath.intToFixed(20), panY(0));
        assertEquals(panY(0), panY(1));
    }

    @Test
    public void equalWeightOnBothPansHoldsTheBeam() throws Exception {
        Play.startLevel(13);
        place(Play.LEFT, 24);
        assertFalse(place(Play.RIGHT, 24).isOnLeft());
        assertEquals(0, Actor2.computeBalance());
        int left = panY(0);
        Play.frames(20);
        assertEquals(left, panY(0));
        assertEquals(0, Actor2.tiltDirection);
        assertEquals(Game.SCREEN_PLAY, Game.screen);
    }

    @Test
    public void theDividerSplitsTheWeightAtTheMiddle() throws Exception {
        Play.startLevel(13);
        // x 100 lies left of the divider; x 120 counts as right, so the split lies above 100 and
        // at or below 120.
        Actor2 left = Game.piece(8, 0, 100, 60);
        Actor2 right = Game.piece(0, 0, 140, 60);
        Actor2 middle = Game.piece(0, 0, 120, 60);
        Actor2 pan = Game.piece(30, 0, 20, 60);
        assertTrue(left.isOnLeft());
        assertFalse(right.isOnLeft());
        assertFalse("on the line counts as right", middle.isOnLeft());
        Game.placedActors.addElement(left);
        Game.placedActors.addElement(right);
        Game.placedActors.addElement(middle);
        // Balance is left minus right: 3 on the left against 1 + 1 on the right gives 1, and the
        // kind 30 pan at x 20 adds nothing.
        Game.placedActors.addElement(pan);
        // kind 8 weighs 3, kind 0 weighs 1 and a kind 30, as the pans are, nothing
        assertEquals(3 - 2, Actor2.computeBalance());
    }
}
