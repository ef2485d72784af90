/*
 * Tests the throw stage at level 11 and the platform stage at level 12. In the throw stage the aim
 * point Actor2.aimX swings between INNER_LEFT and INNER_RIGHT while the piece waits, and FIRE
 * launches the piece with throwVelX and LAUNCH_SPEED. In the platform stage the piece rides
 * entries of Game.platforms and is thrown from one to the next. untilRiding waits for status 0,
 * which means a platform holds the piece again. Score, bonus and rescue counts in Game are checked
 * after landings and exits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class ThrowAndPlatformTest {

    /** Frames until the piece is back in a platform's hands, at most n. */
    static void untilRiding(Actor2 piece, int n) {
        // Stops as soon as status is 0; if that never happens, it stops after n frames without
        // failing.
        for (int i = 0; i < n && piece.status != 0; i++) {
            Play.frames(1);
        }
    }

    @Test
    public void aimSwingsAndFireThrowsThePieceFromTheThrowerOnItsSide() throws Exception {
        Play.startLevel(11);
        Actor2 piece = Game.currentPiece;
        Play.frames(3);
        int y = piece.pos[1];
        int aim = Actor2.aimX;
        Play.frames(3);
        // Between frames 3 and 6 the piece's y stays the same while aimX changes.
        assertEquals("the piece waits at the thrower's height", y, piece.pos[1]);
        assertTrue("the aim point moves", Actor2.aimX != aim);
        // For 40 frames in a row, aimX must stay within INNER_LEFT..INNER_RIGHT, bounds included.
        for (int i = 0; i < 40; i++) {
            Play.frames(1);
            assertTrue(Actor2.aimX >= Actor2.INNER_LEFT && Actor2.aimX <= Actor2.INNER_RIGHT);
        }
        // The arc reaches the aim point at the tower's height: x = throwVelX * t where
        // gap = LAUNCH_SPEED t + gravity t^2 / 2
        double g = Actor2.gravity / 4096.0, v = Actor2.LAUNCH_SPEED / 4096.0, gap = (Actor2.recordHeight - piece.pos[1]) / 4096.0;
        double t = (-v - Math.sqrt(v * v + 2 * g * gap)) / g;
        assertEquals((Actor2.aimX - piece.pos[0]) / 4096.0 / t, Actor2.throwVelX / 4096.0, 0.05);
        int dragX = Actor2.throwVelX;
        // dragX keeps the x velocity from before the throw. After FIRE the status is 1 and
        // throwVelY is LAUNCH_SPEED, and the thrower on the piece's side, players[0] left of
        // MID_X, shows anim 7.
        Play.press(Play.FIRE);
        assertEquals(1, piece.status);
        assertEquals(Actor2.LAUNCH_SPEED, Actor2.throwVelY);
        assertEquals(7, (piece.pos[0] < Actor2.MID_X ? Game.players[0] : Game.players[1]).anim);
        Play.frames(10);
        assertTrue("it flies up", piece.pos[1] > y);
        // After 10 frames the piece is higher, and its x velocity is still within 4096 (one unit)
        // of dragX.
        assertTrue(Math.abs(piece.vel[0] - dragX) < 4096);
    }

    @Test
    public void pieceThatTakesTheFreedPickupOfEvent9IsCarriedThroughTheBonusTarget() throws Exception {
        Play.startLevel(11);
        // Thrown straight up: four of colour 1 stack, the fourth frees its bubble (a group of 4), the
        // fifth takes it on top of the tower and, carried, reaches the target
        Actor2 piece = null;
        // There are five throws. Each one waits for the aim to reach the bonus target, fires, and
        // waits up to 200 frames while the piece flies unlanded; if it has not landed, 30 more
        // frames follow.
        for (int k = 0; k < 5; k++) {
            piece = Game.currentPiece;
            for (int i = 0; i < 300 && Math.abs(Actor2.aimX - Game.bonusTarget.piece.pos[0]) > FixedMath.intToFixed(3); i++) {
                Play.frames(1);
            }
            Play.press(Play.FIRE);
            for (int i = 0; i < 200 && piece.status == 1 && !piece.landed; i++) {
                Play.frames(1);
            }
            Play.frames(piece.landed ? 0 : 30);
        }
        // The fifth piece must land. One frame later bonusCount is 1, and the piece is in neither
        // the moving list nor the placed list.
        assertTrue(piece.landed);
        Play.frames(1);
        assertEquals(1, Game.bonusCount);
        assertFalse(Game.movingActors.contains(piece));
        assertFalse(Game.placedActors.contains(piece));
    }

    @Test
    public void pieceRidesAPlatformIsThrownUpLandingHigherScoresAndTheTopIsLiftedOut() throws Exception {
        Play.startLevel(12);
        Actor2 piece = Game.currentPiece;
        Actor first = (Actor) Game.platforms.elementAt(0);
        Actor moving = (Actor) Game.platforms.elementAt(1);
        // The piece starts on platform 0. After 5 frames its lowest y equals the highest y of that
        // platform's target, so it sits on top.
        assertSame(first, piece.ridingPlatform);
        Play.frames(5);
        assertEquals(first.target.getMaxY(), piece.getMinY());
        Play.press(Play.FIRE);
        assertEquals(1, piece.status);
        // The first throw is caught by platform 1 and scores nothing. While the piece rides, its x
        // changes over 40 frames and matches moving.posX.
        untilRiding(piece, 400);
        assertSame("caught by the platform above", moving, piece.ridingPlatform);
        assertEquals("the first landing is free", 0, Game.score);
        int x = piece.pos[0];
        Play.frames(40);
        assertTrue("it rides the moving platform", piece.pos[0] != x);
        assertEquals(moving.posX, piece.pos[0]);
        // The second throw lands on the last platform and brings the score to 100. Up to 200
        // frames then let the screen leave play, with one rescue and levelDone set.
        Play.press(Play.FIRE);
        untilRiding(piece, 400);
        assertSame(Game.platforms.lastElement(), piece.ridingPlatform);
        assertEquals(100, Game.score);
        for (int i = 0; i < 200 && Game.screen == Game.SCREEN_PLAY; i++) {
            Play.frames(1);
        }
        assertEquals("the hands lifted it out", 1, Game.rescued);
        assertTrue(Game.levelDone);
    }

    @Test
    public void carriedPieceThatReachesTheExitIsRescued() throws Exception {
        Play.startLevel(12);
        Actor2 piece = Game.currentPiece;
        Play.press(Play.FIRE);
        // Skips the flight by marking the piece landed and placing the exit target at (120, 150).
        // The piece is then set 10 units right of and 8 above the exit's piece.
        piece.landed = true;
        Game.place(Game.exitTarget, 120, 150);
        piece.pos[0] = Game.exitTarget.piece.pos[0] + FixedMath.intToFixed(10);
        piece.pos[1] = Game.exitTarget.piece.pos[1] + FixedMath.intToFixed(8);
        piece.updatePoints();
        // One frame is enough for the rescue. The score is 2000 and the piece has left the moving
        // list.
        Play.frames(1);
        assertEquals(1, Game.rescued);
        assertEquals("+1000 for the exit, +1000 for the stage", 2000, Game.score);
        assertFalse(Game.movingActors.contains(piece));
    }
}
