/*
 * Tests the dark stage of level 16 by reading rendered pixels back from Play.screen. A light mask
 * follows the current piece, black bands close and reopen around the ending banner, and the result
 * box appears when the banner goes. The tests step frames and watch the static flags
 * Actor2.scrollingLocked, fadeProgress, maskY and inputEnabled together with Game.banner.anim,
 * which change in a fixed order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mode 0, stage 3, the last of the mode: a star of light follows the piece; then the ending. */
public class DarkStageTest {
    /**
     * Colour seen wherever the mask lets the background through; a black pixel reads as 0.
     */
    static final int SKY = 0x5080C0;

    /**
     * The mask with 0xFFFFFF drops the alpha byte, so only the 24-bit RGB is compared with SKY or
     * 0.
     */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Play.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Stops early once scrollingLocked is set and does not fail on timeout, so callers assert the
     * state afterwards.
     */
    static void untilLit(int n) {
        for (int i = 0; i < n && !Actor2.scrollingLocked; i++) {
            Play.frames(1);
        }
    }

    @Test
    public void theLightFollowsThePieceAndTheBandsOpenBeforeTheEndingAndTheResult() throws Exception {
        Play.startLevel(16);
        Actor2 piece = Game.currentPiece;
        int y = piece.pos[1];
        assertEquals(SKY, pixel(10, 240));
        untilLit(100);
        assertTrue(Actor2.scrollingLocked);
        // The piece does not move until the light has locked on.
        assertEquals("the piece waited in the dark", y, piece.pos[1]);
        Play.frames(10);
        assertTrue(piece.pos[1] < y);
        // Probes are taken relative to the piece on screen: 25 px to its side is inside the star
        // and 60 px diagonally falls between two points.
        int x0 = Game.toScreenX(piece.pos[0]);
        int y0 = Game.toScreenY(piece.pos[1]);
        assertEquals("black far away", 0, pixel(10, 240));
        assertEquals("black between the star's points", 0, pixel(x0 + 60, y0 + 60));
        assertEquals("lit beside the piece", SKY, pixel(x0 + 25, y0));
        for (int i = 0; i < 3000 && Game.screen == Game.SCREEN_PLAY; i++) {
            // Presses DROP only while the current piece has status 0, so each new piece is let go
            // and play runs through to the result.
            Play.frames(1, Game.currentPiece.status == 0 ? Play.DROP : 0);
        }
        assertEquals(Game.SCREEN_RESULT, Game.screen);
        assertTrue(Game.outroActive);
        assertEquals(10, Game.banner.anim);
        // The top band at y 20 is black when the result screen arrives, then shows sky again 10
        // frames later.
        assertEquals("the bands are closed", 0, pixel(10, 20));
        Play.frames(10);
        assertEquals("and open again over half a second", SKY, pixel(10, 20));
        // FIRE does not leave the result screen while the banner is still playing.
        Play.press(Play.FIRE);
        assertEquals("the banner plays on", Game.SCREEN_RESULT, Game.screen);
        for (int i = 0; i < 100 && Game.banner != null; i++) {
            Play.frames(1);
        }
        assertTrue(Game.banner == null);
        assertFalse("the mask has gone", Actor2.darkStage);
        assertNotEquals("the result box", SKY, pixel(120, 110));
        Play.press(Play.FIRE);
        assertEquals(Game.SCREEN_MENU, Game.screen);
    }

    @Test
    public void theBandsCloseInOverHalfASecondAfterTheBannerAnimations() throws Exception {
        Play.startLevel(16);
        int frames = 0;
        // fadeProgress is negative until the fade starts; frames counts the frames taken.
        for (; frames < 100 && Actor2.fadeProgress < 0; frames++) {
            Play.frames(1);
        }
        assertEquals("banner animation 10, then 7", 7, Game.banner.anim);
        int start = frames;
        for (; frames < 100 && Actor2.fadeProgress < 250; frames++) {
            Play.frames(1);
        }
        // At progress 250 the band at y 240 is black while y 120 still shows sky.
        assertEquals("the bottom band is halfway", 0, pixel(10, 240));
        assertEquals(SKY, pixel(10, 120));
        assertFalse(Actor2.scrollingLocked);
        untilLit(100);
        assertEquals("then animation 9", 9, Game.banner.anim);
        assertTrue(Actor2.fadeProgress >= 500);
        // The elapsed frames times FRAME_MS must reach 250, so the first half of the fade takes at
        // least a quarter second.
        assertTrue((frames - start) * Game.FRAME_MS >= 250);
    }

    @Test
    public void aNewPieceWaitsUntilTheLightHasGlidedToIt() throws Exception {
        Play.startLevel(16);
        untilLit(100);
        Actor2 first = Game.currentPiece;
        for (int i = 0; i < 600 && Game.currentPiece == first; i++) {
            Play.frames(1, first.status == 0 ? Play.DROP : 0);
        }
        Actor2 next = Game.currentPiece;
        // inputEnabled is still true while the light glides to the new piece, and the piece holds
        // still meanwhile.
        assertTrue(Actor2.inputEnabled);
        int y = next.pos[1];
        Play.frames(1);
        assertEquals("still in the dark", y, next.pos[1]);
        // Waits up to 20 frames for inputEnabled to clear; after that maskY must equal the piece's
        // screen y and the piece moves again.
        for (int i = 0; i < 20 && Actor2.inputEnabled; i++) {
            Play.frames(1);
        }
        assertEquals(Game.toScreenY(next.pos[1]), Actor2.maskY);
        Play.frames(5);
        assertTrue(next.pos[1] < y);
    }
}
