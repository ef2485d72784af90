/*
 * Checks the characters that act alongside play. These are the level 20 mascot that walks the
 * tower's top edge and jumps, and the two hands in Game.players that hold and release the piece.
 * Also covered are the hands' waiting spot on rescue level 120, the level 21 mascot's reaction to
 * leanGauge and energy, and small helper modes. The added helper builds an Actor, sets its mode
 * and state, and appends it to Game.actors, where the following frames move it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class MascotTest {

    static Actor added(int mode, int state) {
        Actor a = new Actor(10, 0);
        a.mode = mode;
        a.setState(state, 1);
        Game.actors.addElement(a);
        return a;
    }

    @Test
    public void mascotWalksTheTowerTopAndJumpsWhileTheHandsPlaceThePiece() throws Exception {
        Play.startLevel(20);
        Actor mascot = (Actor) Game.actors.lastElement();
        Actor left = Game.players[0];
        Actor right = Game.players[1];
        assertEquals("it comes in with its opening animation", 10, mascot.anim);
        assertEquals(-1, mascot.state);
        int frames = 0;
        // Waits up to 200 frames for the opening animation to give way to anim 7 while the state
        // is still -1.
        while (mascot.anim != 7 && frames++ < 200) {
            Play.frames(1);
        }
        assertEquals("then jumps", -1, mascot.state);
        int baseTop = ((Actor2) Game.baseActors.elementAt(0)).getMaxY();
        // The frame counter carries on from the first wait, so both waits together stop at 400;
        // leaving state -1 marks the landing.
        while (mascot.state < 0 && frames++ < 400) {
            Play.frames(1);
        }
        assertEquals("and lands on the top edge of the base", baseTop, mascot.posY);
        int x = mascot.posX;
        Play.frames(5);
        assertTrue("it walks along it", mascot.posX != x);
        // ballX is the piece's screen x; the left hand must be left of it and the right hand right
        // of it, both with a positive y.
        int ballX = Game.toScreenX(Game.currentPiece.pos[0]);
        assertTrue("the hands hold the piece", left.posX < ballX && right.posX > ballX && left.posY > 0);
        Actor2 piece = Game.currentPiece;
        // One frame holding DROP puts the right hand in state 3, with both hands at the same y.
        Play.frames(1, Play.DROP);
        assertEquals(3, right.state);
        assertEquals("both let go where they held it", left.posY, right.posY);
        assertTrue(left.posY > 0);
        assertTrue(Play.untilSettled(piece, 600));
        Play.frames(80);
        // After settling and 80 more frames, the piece is Actor2.recordPiece and the mascot's y
        // lies above baseTop and at most the piece's getMaxY.
        assertTrue("it climbs to the top edge of the piece", Actor2.recordPiece == piece && mascot.posY > baseTop && mascot.posY <= piece.getMaxY());
        Play.press(Play.TAKE_BACK);
        Play.frames(60);
        assertTrue("the piece taken back, it walks the base again", Actor2.recordPiece == Game.baseActors.elementAt(0) && mascot.posY == baseTop);
        boolean jumped = false;
        // Up to 450 frames for state 10 together with anim 7; 10 frames later it has left state
        // 10.
        for (int i = 0; i < 450 && !jumped; i++) {
            Play.frames(1);
            jumped = mascot.state == 10 && mascot.anim == 7;
        }
        assertTrue("it jumps within 20 s", jumped);
        Play.frames(10);
        assertTrue("and goes on", mascot.state != 10);
    }

    @Test
    public void inRescueStagesTheHandsWaitByTheTopPlatformAfterALanding() throws Exception {
        Play.startLevel(120);
        Actor top = (Actor) Game.platforms.lastElement();
        int characters = Game.actors.size();
        // Presses FIRE every 8th step while the piece is idle (status 0), until a new actor in
        // Game.actors marks the landing; capped at 200 steps.
        for (int i = 0; i < 200 && Game.actors.size() == characters; i++) {
            if (Game.currentPiece.status == 0 && i % 8 == 0) {
                Play.press(Play.FIRE);
            } else {
                Play.frames(1);
            }
        }
        assertTrue("the piece landed on a platform", Game.actors.size() > characters);
        Play.frames(1);
        assertEquals(0, Game.players[0].state);
        // One frame later the hands wait in state 0, 20 px either side of the top platform's
        // screen x, with the right hand at its screen y.
        assertEquals(Game.toScreenX(top.posX) - 20, Game.players[0].posX);
        assertEquals(Game.toScreenX(top.posX) + 20, Game.players[1].posX);
        assertEquals(Game.toScreenY(top.posY), Game.players[1].posY);
    }

    @Test
    public void approachMascotIsNervousWhenTheGaugeIsOffCentreOrTheEnergyLow() throws Exception {
        // gauge -1: as the stage starts it, centred
        int[][] cases = {{-1, 30001, 15, 3}, {524288, 30000, 18, 2}, {0, 100000, 18, 2}, {1048576, 100000, 18, 2}};
        // Rows: leanGauge (-1 keeps the stage's own value), energy, expected anim, expected state
        // after 20 more frames. Only the first row, with energy 30001, gives anim 15 and state 3.
        // Energy 30000, or gauges 0 or 1048576, give anim 18 and state 2.
        for (int i = 0; i < cases.length; i++) {
            Play.startLevel(21);
            Actor mascot = (Actor) Game.actors.lastElement();
            if (cases[i][0] >= 0) {
                Actor2.leanGauge = cases[i][0];
            }
            Game.energy = cases[i][1];
            Play.frames(5);
            assertEquals("case " + i, cases[i][2], mascot.anim);
            Play.frames(20);
            assertEquals("only a calm one pauses, case " + i, cases[i][3], mascot.state);
        }
    }

    @Test
    public void smallHelpersFollowTheirModes() throws Exception {
        // Mode 0's first stage supplies a current piece; the helpers are added after it starts.
        Play.start(0, 0);
        Actor2 piece = Game.currentPiece;
        Actor homing = added(11, 1);
        homing.posX = 100;
        homing.posY = 100;
        homing.targetX = 120;
        homing.targetY = 90;
        Actor anchored = added(14, 1);
        anchored.target = piece;
        Actor once = added(15, 1);
        Actor idle = added(2, 1);
        Actor slide = added(10, 1);
        slide.target = piece;
        Play.frames(1);
        // After one frame the mode-10 helper is at x 5, and the mode-14 helper sits at the piece's
        // screen y.
        assertEquals(5, slide.posX);
        assertEquals(Game.toScreenY(piece.pos[1]), anchored.posY);
        Play.frames(2);
        // The mode-11 helper started at (100, 100) with target (120, 90); after three frames it is
        // at x 115, y 90, and one frame later it is parked at x -100 in state 0.
        assertEquals(115, homing.posX);
        assertEquals(90, homing.posY);
        Play.frames(1);
        assertEquals("home: parked", -100, homing.posX);
        assertEquals(0, homing.state);
        Play.frames(6);
        assertEquals("one-shot done", 0, once.state);
        assertEquals(0, idle.state);
        // The anchored helper, put in state 4, ends after 9 frames in state 0, parked at y -100.
        anchored.setState(4, 1);
        Play.frames(9);
        assertEquals(0, anchored.state);
        assertEquals(-100, anchored.posY);
        Play.frames(10);
        // By then the mode-15 helper rests on frame 0, and the mode-10 helper is in state 2 with
        // anim 14, more than 9 px left of the piece's screen x.
        assertEquals("waits on its first frame", 0, once.frame);
        assertEquals(2, slide.state);
        assertEquals(14, slide.anim);
        assertTrue("beside the piece", slide.posX < Game.toScreenX(piece.pos[0]) - 9);
    }
}
