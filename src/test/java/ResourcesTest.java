import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourcesTest {

    @Test
    public void packsHoldTheRealTablesAndEverySheet() throws Exception {
        Play.start(0, 0);
        assertEquals(4096, FixedMath.sinFixed(FixedMath.intToFixed(128)));
        assertEquals(-4096, FixedMath.sinFixed(FixedMath.intToFixed(384)));
        assertEquals(4096, FixedMath.cosFixed(0));
        assertEquals(FixedMath.intToFixed(64), FixedMath.angleOf(4096, 4096));
        for (int k = 0; k < Game.sheets.length; k++) {
            assertNotNull(Game.sheets[k]);
            assertTrue(Game.sheets[k].getGroupTotal(10) > 0);
        }
    }

    @Test
    public void everyStageOfTheTableLoadsAndPlays() throws Exception {
        Play.start(0, 0);
        Game.stageList = new java.util.Vector();
        for (int i = 0; i < Game.stageTable().size(); i++) {
            Game.stageList.addElement(new Integer(i));
            Game.loadStage(i);
            Game.screen = Game.SCREEN_PLAY;
            Play.frames(60);
            assertTrue("stage " + i, Game.ball != null);
        }
    }

    @Test
    public void characterAnimationsFinish() throws Exception {
        Play.start(0, 0);
        Actor hand = Game.players[0];
        hand.setAnim(7, 0);
        hand.loop = false;
        for (int i = 0; i < 40 && !hand.finished; i++) {
            hand.render(Play.screen.getGraphics(), true);
        }
        assertTrue(hand.finished);
    }
}
