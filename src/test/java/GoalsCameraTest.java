/*
 * Drives whole stages through Play's headless frame loop and checks stage goals, camera following,
 * the hazard speed-up and where the result screen leads. Each test first calls Play.startLevel,
 * which clears held keys, reseeds the random generator with 7 and walks the menu, so the same
 * pieces come each run. The helper stack feeds pieces, and base reads the bottom placed actor.
 * Game and Actor2 keep their state in static fields, and tests write fields such as targetHeight,
 * gameMode, recordHeight or boost directly between frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GoalsCameraTest {

    /**
     * One whole unit (1 << 12) in the fixed-point positions of Game and Actor2, so 50 * PX is
     * fifty pixels.
     */
    static final int PX = 4096;

    /** Drops pieces where they spawn until the stage leaves play or n have settled. */
    static void stack(int n, int colour) {
        // Stops early once Game.screen leaves SCREEN_PLAY, so a goal reached mid-loop ends the
        // stacking; a colour of -1 leaves each piece's colour as it came.
        for (int k = 0; k < n && Game.screen == Game.SCREEN_PLAY; k++) {
            Actor2 p = Game.currentPiece;
            if (colour >= 0) {
                p.colorIndex = p.baseColorIndex = colour;
            }
            // Five idle frames, then one frame holding DROP lets the piece go where it spawned;
            // untilSettled then allows up to 600 frames for it to settle or leave movingActors.
            Play.frames(5);
            Play.frames(1, Play.DROP);
            Play.untilSettled(p, 600);
        }
    }

    static Actor2 base() {
        // The first placed actor serves as the base; its y position shows how far the world has
        // scrolled.
        return (Actor2) Game.placedActors.elementAt(0);
    }

    @Test
    public void heightGoalEndsTheStageAndFireStartsTheNext() throws Exception {
        Play.startLevel(1);
        // Stack stops as soon as the result screen comes up, so ten pieces is only an upper bound.
        stack(10, -1);
        assertEquals(Game.SCREEN_RESULT, Game.screen);
        assertTrue(Game.levelDone);
        assertTrue("record height at the goal", Actor2.recordHeight >= 120 * PX);
        assertTrue(Game.score >= 1000);
        // FIRE on the result screen goes straight into the next stage: stageIndex becomes 1 and
        // recordHeight is reset to 0.
        Play.press(Play.FIRE);
        assertEquals(Game.SCREEN_PLAY, Game.screen);
        assertEquals(1, Game.stageIndex);
        assertEquals(0, Actor2.recordHeight);
    }

    @Test
    public void viewFollowsTheTowerAndThePieceReachesTheRightSide() throws Exception {
        Play.startLevel(14);
        int home = base().pos[1];
        Actor2 p = Game.currentPiece;
        // 120 frames of RIGHT must carry the piece past x 150 px; 29 frames of LEFT then bring it
        // back before the stacking starts.
        Play.frames(120, Play.RIGHT);
        assertTrue("not held in the left half", p.pos[0] > 150 * PX);
        Play.frames(29, Play.LEFT);
        // At most 20 pieces, stopping once the base's y has fallen more than 50 px below where it
        // started.
        for (int k = 0; k < 20 && base().pos[1] >= home - 50 * PX; k++) {
            stack(1, -1);
        }
        assertTrue("the world moved down", base().pos[1] < home - 50 * PX);
        // After the scroll, recordHeight is held within one pixel of Game.FOLLOW_TOP.
        assertTrue("the top stays at the follow line", Math.abs(Actor2.recordHeight - Game.FOLLOW_TOP) < PX);
        Actor2 top = (Actor2) Game.placedActors.lastElement();
        // The last placed actor's getMaxY must map to a screen y of 0 or more.
        assertTrue(Game.toScreenY(top.getMaxY()) >= 0);
    }

    @Test
    public void countGoalEndsTheStageAtItsTarget() throws Exception {
        Play.startLevel(140);
        stack(2, -1);
        // stats[5][0] is 2 after two pieces and the stage is not yet done; the third piece ends
        // it, with result 64.
        assertEquals(2, Game.stats[5][0]);
        assertFalse(Game.levelDone);
        stack(1, -1);
        assertEquals(Game.SCREEN_RESULT, Game.screen);
        assertEquals(3, Game.stats[5][0]);
        assertEquals(64, Game.result);
    }

    @Test
    public void towerCrossingLines145And50SpeedsUpTheHazard() throws Exception {
        Play.startLevel(14);
        // The height goal is moved far out of reach so the stage cannot end before both lines are
        // crossed, and the delay starts at 1000 so the change to 500 and then 0 can be seen.
        Game.targetHeight = 1000 * PX;
        Game.station.delay = 1000;
        // Stacks one piece at a time until the record height's screen y is above row 145, then
        // until it is above row 50.
        while (Game.toScreenY(Actor2.recordHeight) >= 145) {
            stack(1, -1);
        }
        assertEquals(500, Game.station.delay);
        while (Game.toScreenY(Actor2.recordHeight) >= 50) {
            stack(1, -1);
        }
        assertEquals(0, Game.station.delay);
    }

    @Test
    public void pieceThatTouchesTheGroundIsLostAndTheNextComes() throws Exception {
        Play.startLevel(14);
        Actor2 p = Game.currentPiece;
        // 300 frames of LEFT take the piece to the far left, so that when dropped it reaches the
        // ground.
        Play.frames(300, Play.LEFT);
        Play.frames(1, Play.DROP);
        // Waits up to 300 frames for exploded; 60 more frames let it leave both actor lists while
        // a new piece with status 0 becomes current.
        for (int i = 0; i < 300 && !p.exploded; i++) {
            Play.frames(1);
        }
        assertTrue(p.exploded);
        Play.frames(60);
        assertFalse(Game.placedActors.contains(p) || Game.movingActors.contains(p));
        assertTrue(Game.currentPiece != p && Game.currentPiece.status == 0);
    }

    @Test
    public void resultLeadsToNextStageRetryOrMenu() throws Exception {
        Play.startLevel(16);
        int last = Game.stageIndex;
        // Forcing levelDone and calling leaveResult directly skips play; done on level 16 must
        // return to the menu.
        Game.levelDone = true;
        Game.leaveResult();
        assertEquals("done on the last stage of the mode", Game.SCREEN_MENU, Game.screen);
        Play.startLevel(16);
        // Lost with one life left replays the same stageIndex; with 0 lives it returns to the
        // menu.
        Game.remainingLives = 1;
        Game.leaveResult();
        assertEquals("lost with a life left: retry", Game.SCREEN_PLAY, Game.screen);
        assertEquals(last, Game.stageIndex);
        Game.remainingLives = 0;
        Game.leaveResult();
        assertEquals(Game.SCREEN_MENU, Game.screen);
    }

    @Test
    public void inMode2ThePieceInPlayFollowsTheSidewaysCamera() throws Exception {
        Play.startLevel(14);
        Play.frames(2);
        // Two frames let the piece spawn before gameMode is set to 2; moving cameraX 10 px lower
        // must move the piece 10 px higher in x within four frames.
        Game.gameMode = 2;
        int x = Game.currentPiece.pos[0];
        Game.cameraX -= 10 * PX;
        Play.frames(4);
        assertEquals(x + 10 * PX, Game.currentPiece.pos[0]);
    }

    @Test
    public void aboveItsMarkTheViewSwaysWithTheLeanGauge() throws Exception {
        Play.startLevel(14);
        // A boost is set while recordHeight is below swayStartHeight, and after 10 frames the base
        // must still be at homeBaseX.
        Actor2.boost = 8 * PX;
        Play.frames(10);
        assertEquals("below the mark the base stays home", Actor2.homeBaseX, base().pos[0]);
        // One pixel above the mark, 20 direct rounds of updatePan and applyScroll, without whole
        // frames, must swing the base by more than 4 px between its extremes.
        Actor2.recordHeight = Actor2.swayStartHeight + PX;
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int i = 0; i < 20; i++) {
            Actor2.updatePan();
            Actor2.applyScroll();
            min = Math.min(min, base().pos[0]);
            max = Math.max(max, base().pos[0]);
        }
        assertTrue("the view swings sideways", max - min > 4 * PX);
        // Back at the mark itself, a single round brings the base back to homeBaseX.
        Actor2.recordHeight = Actor2.swayStartHeight;
        Actor2.updatePan();
        Actor2.applyScroll();
        assertEquals("back below the mark the view comes home", Actor2.homeBaseX, base().pos[0]);
    }
}
