import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ColourGroupTest {

    /** Lets the piece in the hands go straight down and waits until it has settled. */
    static Actor2 dropStraight() {
        Actor2 piece = Game.ball;
        Play.frames(10);
        Play.frames(1, Play.DROP);
        assertTrue(Play.untilSettled(piece, 600));
        Play.frames(2);
        return piece;
    }

    @Test
    public void sameColourPiecesGroupScoreAndTurnToTheMergedColour() throws Exception {
        Play.startLevel(56);
        Actor2 piece = null;
        for (int n = 0; n < 4; n++) {
            piece = dropStraight();
        }
        assertTrue(piece.groupId >= 0);
        Vector group = (Vector) Game.groups.elementAt(piece.groupId);
        assertEquals("the four stacked pieces", 4, group.size());
        for (int i = 0; i < group.size(); i++) {
            assertEquals(4, ((Actor2) group.elementAt(i)).colorIndex);
        }
        assertEquals("the popup shows 100 a member", group.size() * 100, Game.popupValues[Game.popupIndex]);
        assertEquals("100 + 200 + 300 + 400", 1000, Game.score);
        assertEquals("level 56 shows the grouping hint", 14, Game.hint);
        assertEquals(Game.SCREEN_PLAY, Game.screen);
    }

    @Test
    public void onLevel54GroupsFormUnscoredAndWithoutMergingKeepTheirColour() throws Exception {
        Play.startLevel(54);
        Actor2 piece = null;
        for (int n = 0; n < 5; n++) {
            int before = Game.score;
            piece = dropStraight();
            assertEquals(100, Game.score - before);
        }
        Vector group = (Vector) Game.groups.elementAt(piece.groupId);
        assertTrue(group.size() >= 4);
        for (int i = 0; i < group.size(); i++) {
            assertEquals(1, ((Actor2) group.elementAt(i)).colorIndex);
        }
    }
}
