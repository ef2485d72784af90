/*
 * Tests stage 15 by stepping frames through Play, either idle or with DROP held, and then reading
 * piece status, screen pixels, the coverage percentage and the hint and marker fields kept as
 * statics in Game and Actor2. The helper pixel samples Play.screen, and letGo moves the current
 * piece to a chosen point before running one DROP frame. Every test begins with Play.startLevel.
 * The coverage tests start the level again between their two cases, so the second count does not
 * include the first case's pieces.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mode 0, stage 2: a house outline with a forbidden window; pieces are let go only inside it. */
public class SilhouetteTest {

    /**
     * Reads a 1x1 region at (x, y) into a one-element array and masks away the top byte, so the
     * result compares directly with 0xRRGGBB values such as the sky colour 0x5080C0.
     */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Play.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * A single DROP frame decides the outcome. A non-zero status afterwards means the piece was
     * let go at (x, y), given in whole screen units.
     */
    static boolean letGo(Actor2 piece, int x, int y) {
        piece.pos[0] = FixedMath.intToFixed(x);
        piece.pos[1] = FixedMath.intToFixed(y);
        // The points and then the hull are rebuilt from the new position; without this the drop
        // check would still see the shape where the piece was before.
        piece.updatePoints();
        piece.hull = piece.getBounds();
        Play.frames(1, Play.DROP);
        return piece.status != 0;
    }

    @Test
    public void aPieceIsHeldUntilInsideTheHouseAndTheResultShowsTheCoverage() throws Exception {
        Play.startLevel(15);
        assertTrue(Game.guidesVisible);
        Actor2 piece = Game.currentPiece;
        // After ten frames with DROP held the piece is still above the roof, so its status stays 0
        // and saveDirty stays false.
        Play.frames(10, Play.DROP);
        assertEquals("above the roof the drop is held", 0, piece.status);
        assertFalse(Actor2.saveDirty);
        assertEquals("the sky shows beside the roof", 0x5080C0, pixel(65, 105));
        // Holds DROP for up to 400 frames and stops at the first frame the piece is released,
        // which happens once it has fallen inside the house.
        for (int i = 0; i < 400 && piece.status == 0; i++) {
            Play.frames(1, Play.DROP);
        }
        assertEquals("let go inside the house", 1, piece.status);
        assertTrue(piece.getMaxY() < Actor2.boundingBox[1]);
        assertTrue("the overlay flashes", Actor2.saveDirty);
        // The point (70, 150) lies inside the house; a change in its colour between two
        // consecutive frames is how the flashing overlay is detected.
        int a = pixel(70, 150);
        Play.frames(1);
        assertNotEquals(a, pixel(70, 150));
        // Plays on for up to 3000 frames and presses DROP only while the current piece is still
        // held (status 0), until the screen leaves SCREEN_PLAY.
        for (int i = 0; i < 3000 && Game.screen == Game.SCREEN_PLAY; i++) {
            Play.frames(1, Game.currentPiece.status == 0 ? Play.DROP : 0);
        }
        assertEquals(Game.SCREEN_RESULT, Game.screen);
        assertTrue("the pile stands in the house: " + Game.coverage, Game.coverage > 80);
    }

    @Test
    public void onlyAPieceWhollyInATargetAndClearOfTheWindowIsLetGo() throws Exception {
        Play.startLevel(15);
        // Twenty idle frames let the hands release the piece below spawnY; letGo then places it
        // directly at each point.
        Play.frames(20);
        assertTrue("the hands have let the piece fall", Game.currentPiece.pos[1] < Game.spawnY);
        // The house spans x 60..180, y 62..162 (roof from 122); its window x 80..100, y 72..92
        assertFalse("outside", letGo(Game.currentPiece, 30, 100));
        assertFalse("across the wall", letGo(Game.currentPiece, 62, 100));
        assertFalse("on the window", letGo(Game.currentPiece, 100, 100));
        // x 140 lies right of the window's span 80..100 and 40 units inside the right wall at 180,
        // and it is the only position expected to pass.
        assertTrue("inside, clear of the window", letGo(Game.currentPiece, 140, 100));
    }

    @Test
    public void coverageCountsThePiecesInsideTheSilhouetteOnly() throws Exception {
        Play.startLevel(15);
        // One piece at (140, 90) lies wholly inside the house, which gives 100.
        Game.placedActors.addElement(Game.piece(0, 0, 140, 90));
        assertEquals(100, Game.measureCoverage());
        Play.startLevel(15);
        Game.placedActors.addElement(Game.piece(0, 0, 140, 90));
        // A second piece at (30, 200) is outside the house span, and it brings the measure down
        // from 100 to 53.
        Game.placedActors.addElement(Game.piece(0, 0, 30, 200));
        assertEquals(50 + 3, Game.measureCoverage());
    }

    @Test
    public void aPieceAcrossAWallCountsOnlyItsPartInsideTheHouse() throws Exception {
        Play.startLevel(15);
        // A piece centred on the right wall at x 180 gives 56, and one centred on the left wall at
        // x 60 gives 53, so the two walls do not count exactly alike.
        Game.placedActors.addElement(Game.piece(0, 0, 180, 90));
        assertEquals("about half of it, on the right wall", 56, Game.measureCoverage());
        Play.startLevel(15);
        Game.placedActors.addElement(Game.piece(0, 0, 60, 90));
        assertEquals("about half of it, on the left wall", 53, Game.measureCoverage());
    }

    @Test
    public void theHintPiecesFlashWhereTheStagePutsThemAfterTheirWait() throws Exception {
        Play.startLevel(15);
        // After 10 frames parts is still null. By frame 22 the first hint sits at x 90 and
        // straddles it. Twenty frames later parts is null again and partsTimer is zero or below.
        Play.frames(10);
        assertTrue("still waiting", Actor2.parts == null);
        Play.frames(12);
        Actor2 hint = Actor2.parts[0];
        assertEquals(FixedMath.intToFixed(90), hint.pos[0]);
        assertTrue(hint.getMinX() < FixedMath.intToFixed(90) && hint.getMaxX() > FixedMath.intToFixed(90));
        Play.frames(20);
        assertTrue("gone", Actor2.parts == null && Actor2.partsTimer <= 0);
    }

    @Test
    public void inDrawMode1MarkersMoveAlongTheOutlineInTheThirdColour() throws Exception {
        // At level 151 blinkTick grows by exactly one per frame, so three frames add 3; at level
        // 15 it does not change.
        Play.startLevel(151);
        Play.frames(2);
        int tick = Actor2.blinkTick;
        Play.frames(3);
        assertEquals(tick + 3, Actor2.blinkTick);
        Play.startLevel(15);
        tick = Actor2.blinkTick;
        Play.frames(3);
        assertEquals("no markers in draw mode 0", tick, Actor2.blinkTick);
    }

    @Test(timeout = 60000)
    public void aConcaveOutlineIsOffsetNoFurtherThanItsCornersAllow() throws Exception {
        // Stage 15 with a triangle, traced with two points on each slope, in place of the house
        java.util.Vector stage = null;
        // Takes the block whose first line starts with the number 15. If several blocks match, the
        // last one wins; if none match, stage stays null.
        for (int i = 0; i < Game.stageTable().size(); i++) {
            java.util.Vector block = (java.util.Vector) Game.stageTable().elementAt(i);
            if (Game.numbers((String) block.elementAt(0))[0] == 15) {
                stage = block;
            }
        }
        // The replacement outline has seven points. indexOf needs an exact match of the house
        // line; the finally block puts that line back even if startLevel throws, so later tests
        // that start stage 15 still get the house.
        String house = "outline 0 100 120 100 120 40 60 0 0 40";
        int line = stage.indexOf(house);
        stage.setElementAt("outline 100 90 0 90 26 40 35 23 50 0 76 47 85 63", line);
        try {
            Play.startLevel(15);
        } finally {
            stage.setElementAt(house, line);
        }
        // Each coordinate in outlinePolygons[0] must stay within 12 units, in fixed point, of the
        // same coordinate in backupPolygons[0]; i >> 1 turns a flat x,y index into a corner
        // number, so index 5 is corner 2.
        int[] outline = Actor2.backupPolygons[0];
        for (int i = 0; i < outline.length; i++) {
            assertTrue("corner " + (i >> 1), Math.abs(Actor2.outlinePolygons[0][i] - outline[i]) <= FixedMath.intToFixed(12));
        }
    }
}
