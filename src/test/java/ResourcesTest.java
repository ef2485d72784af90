/*
 * Checks the loaded resource packs and a few low-level helpers: the fixed-point trigonometry
 * tables, every sprite sheet, and every stage of the table. It also checks that a non-looping
 * animation finishes, that a pack entry can be read through a stream returning at most 100 bytes
 * per read, and that pixel tinting works.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class ResourcesTest {

    @Test
    public void packsHoldTheRealTablesAndEverySheet() throws Exception {
        Play.start(0, 0);
        // With 4096 as one, angle 128 gives sine 1 and angle 384 gives -1, so a full turn is 512
        // units, and angleOf(1, 1) gives 64, an eighth.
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
        // A fresh stageList that grows by one index per pass lets loadStage run on every table row
        // in turn; 60 frames each must leave a current piece.
        Game.stageList = new java.util.Vector();
        for (int i = 0; i < Game.stageTable().size(); i++) {
            Game.stageList.addElement(new Integer(i));
            Game.loadStage(i);
            Game.screen = Game.SCREEN_PLAY;
            Play.frames(60);
            assertTrue("stage " + i, Game.currentPiece != null);
        }
    }

    @Test
    public void characterAnimationsFinish() throws Exception {
        Play.start(0, 0);
        Actor hand = Game.players[0];
        hand.setAnim(7, 0);
        hand.loop = false;
        // Renders directly, up to 40 times, until the non-looping anim 7 sets finished.
        for (int i = 0; i < 40 && !hand.finished; i++) {
            hand.render(Play.screen.getGraphics(), true);
        }
        assertTrue(hand.finished);
    }

    @Test
    public void packEntriesReadWhenTheStreamDeliversSmallChunks() throws Exception {
        Play.start(0, 0);
        FixedMath.loadResource("/0");
        // Replaces the private stream field, via reflection, with a wrapper capping each read at
        // 100 bytes, so readEntry must cope with partial reads and still return Game.tableBytes.
        Field f = FixedMath.class.getDeclaredField("stream");
        f.setAccessible(true);
        f.set(null, new FilterInputStream((InputStream) f.get(null)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 100));
            }
        });
        // The sheet table lies behind the three maths tables, which are skipped.
        byte[] table = FixedMath.readEntry(3);
        FixedMath.closeResource();
        assertArrayEquals(Game.tableBytes, table);
    }

    @Test
    public void tintRaisesTheColourChannels() {
        int[] pixels = {0xFF102030};
        // Each channel rises by its amount (0x10 to 0x20, 0x20 to 0x40, 0x30 to 0x60) and alpha
        // stays 0xFF.
        Sprite.tintPixels(pixels, -1, 0x10, 0x20, 0x30);
        assertEquals(0xFF204060, pixels[0]);
    }
}
