import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A piece taken back fades out as it is drawn. */
public class FadeAndEndingTest {

    @Test
    public void aPieceTakenBackFadesToTheSky() throws Exception {
        SteeringTest.startLevel(0, 76);
        Actor2 first = Game.ball;
        Play.press(Play.DROP);
        Play.untilSettled(first, 400);
        Play.frames(20);
        int x = Game.toScreenX(first.pos[0]);
        int y = Game.toScreenY(first.pos[1]);
        assertEquals("drawn in its colour", first.color, pixel(x, y));
        Play.press(Play.TAKE_BACK);
        Play.frames(4);
        int half = pixel(x, y);
        assertTrue("between its colour and the sky", half != first.color && half != 0x5080C0);
        Play.frames(4);
        int fainter = pixel(x, y);
        assertTrue("fainter", Math.abs((fainter & 255) - 0xC0) < Math.abs((half & 255) - 0xC0));
        Play.frames(4);
        assertEquals("gone", 0x5080C0, pixel(x, y));
    }

    static int pixel(int x, int y) {
        int[] px = new int[1];
        Play.screen.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }
}
