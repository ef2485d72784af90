/*
 * Plays level 76 through SteeringTest.startLevel and checks what happens to released pieces. A
 * piece settles onto the pile, falls past the limit and is lost for a score penalty, is taken back
 * at the cost of a life, turns when dropped over an edge, and fades out on screen. Timing is
 * counted in Play frames, and pixel reads back the image Play draws each frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Released pieces settle on the pile, fall past the limit and are lost, or are taken back. */
public class LostAndTakenBackTest {

    @Test
    public void pieceSettlesAnotherIsLostAndTheLastPlacedIsTakenBack() throws Exception {
        SteeringTest.startLevel(76);
        Actor2 first = Game.currentPiece;
        Play.press(Play.DROP);
        // The first drop from the spawn point settles within 400 frames and joins placedActors.
        assertTrue(Play.untilSettled(first, 400));
        assertTrue(Game.placedActors.contains(first));
        Play.frames(20);
        Actor2 second = Game.currentPiece;
        int score = Game.score;
        // 90 frames of LEFT carry the second piece clear of the pile, so it is lost. It gets
        // status 4, is not placed, costs 5000 points and starts the warning timer, and the third
        // piece is already current.
        Play.frames(90, Play.LEFT);
        Play.press(Play.DROP);
        Play.untilSettled(second, 600);
        assertEquals("lost", 4, second.status);
        assertFalse(Game.placedActors.contains(second));
        assertEquals(score - 5000, Game.score);
        assertTrue("warning", Game.warningTimer > 0);
        Actor2 third = Game.currentPiece;
        assertTrue(third != second && third.status == 0);
        Play.frames(20);
        // TAKE_BACK removes the last placed piece, the first, leaving 2 lives. After 30 frames
        // only base actors remain placed, the first piece's colour is current again, and the third
        // piece's colour heads ammoQueue.
        Play.press(Play.TAKE_BACK);
        assertEquals("a life", 2, Game.remainingLives);
        Play.frames(30);
        assertFalse("faded out", Game.placedActors.contains(first));
        assertEquals(Game.baseActors.size(), Game.placedActors.size());
        assertEquals("back at the front", first.colorIndex, Game.currentPiece.colorIndex);
        assertEquals(third.colorIndex, ((Actor2) Game.ammoQueue.elementAt(0)).colorIndex);
    }

    @Test
    public void aPieceLyingFlatIsPlacedAfterHalfASecondStill() throws Exception {
        SteeringTest.startLevel(76);
        Actor2 piece = Game.currentPiece;
        Play.press(Play.DROP);
        int still = 0;
        for (int i = 0; i < 100 && piece.status < 3; i++) {
            int x = piece.pos[0];
            int y = piece.pos[1];
            Play.frames(1);
            // A frame counts as still when x plus y moved under 2048 fixed units (half a pixel); a
            // larger move resets the count. The loop ends at status 3, so about 10 still frames of
            // 50 ms, within 1, come before placement.
            still = Math.abs(x - piece.pos[0]) + Math.abs(y - piece.pos[1]) < 2048 ? still + 1 : 0;
        }
        assertEquals("on both lower corners", 2, piece.contacts.size());
        assertEquals("0.5 s of 50 ms frames", 10, still, 1);
    }

    @Test
    public void aPieceOverTheEdgeTurnsOnTheBase() throws Exception {
        SteeringTest.startLevel(76);
        Actor2 piece = Game.currentPiece;
        // Seven frames of RIGHT put the piece over the base's right edge; after settling, a
        // negative heading means it turned clockwise.
        Play.frames(7, Play.RIGHT);
        Play.press(Play.DROP);
        Play.untilSettled(piece, 600);
        assertTrue("turned clockwise", piece.heading < 0);
    }

    @Test
    public void takeBackCostsALifeButNotOnLevel57AndNeedsOne() throws Exception {
        // Rows: levelNumber, lives before, lives after. Level 1 costs a life and level 57 does
        // not; with 0 lives nothing is taken back, so the placed count stays the same.
        int[][] cases = {{1, 3, 2}, {57, 3, 3}, {1, 0, 0}};
        for (int i = 0; i < cases.length; i++) {
            SteeringTest.startLevel(76);
            Play.press(Play.DROP);
            Play.untilSettled(Game.currentPiece, 400);
            Play.frames(20);
            Game.levelNumber = cases[i][0];
            Game.remainingLives = cases[i][1];
            int placed = Game.placedActors.size();
            Play.press(Play.TAKE_BACK);
            Play.frames(30);
            assertEquals(cases[i][2], Game.remainingLives);
            assertEquals(cases[i][1] == 0 ? placed : placed - 1, Game.placedActors.size());
        }
    }

    @Test
    public void aPieceTakenBackFadesToTheSky() throws Exception {
        SteeringTest.startLevel(76);
        Actor2 first = Game.currentPiece;
        Play.press(Play.DROP);
        Play.untilSettled(first, 400);
        Play.frames(20);
        // The screen point under the piece's position is sampled before and during the fade.
        int x = Game.toScreenX(first.pos[0]);
        int y = Game.toScreenY(first.pos[1]);
        assertEquals("drawn in its colour", first.color, pixel(x, y));
        Play.press(Play.TAKE_BACK);
        Play.frames(4);
        int half = pixel(x, y);
        // 0x5080C0 is the sky colour. After 4 frames the pixel lies between the two colours, after
        // 8 its blue byte is nearer 0xC0, and after 12 it is the sky.
        assertTrue("between its colour and the sky", half != first.color && half != 0x5080C0);
        Play.frames(4);
        int fainter = pixel(x, y);
        assertTrue("fainter", Math.abs((fainter & 255) - 0xC0) < Math.abs((half & 255) - 0xC0));
        Play.frames(4);
        assertEquals("gone", 0x5080C0, pixel(x, y));
    }

    static int pixel(int x, int y) {
        int[] px = new int[1];
        // Reads one pixel from Play's 240x320 image and masks off the alpha byte, so it compares
        // with 0xRRGGBB values.
        Play.screen.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }
}
