import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ColourGroupTest {

    /** Lets the piece in the hands go straight down and waits until it has settled. */
    static Actor2 dropStraight() {
        Actor2 piece = Game.currentPiece;
        // Ten frames with no key, then the drop, so each piece falls at the same x and lands on
        // the one before.
        Play.frames(10);
        Play.frames(1, Play.DROP);
        assertTrue(Play.untilSettled(piece, 600));
        // Two more frames pass before the caller reads groups, colours and score.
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
        // The popup value is 100 per group member, so 400 for the group of four.
        assertEquals("the popup shows 100 a member", group.size() * 100, Game.popupValues[Game.popupIndex]);
        // Each drop scores 100 per member of the group it joins, so the fourth drop adds 400.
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
            // On this level every drop adds exactly 100 whatever group it joins.
            assertEquals(100, Game.score - before);
        }
        Vector group = (Vector) Game.groups.elementAt(piece.groupId);
        assertTrue(group.size() >= 4);
        for (int i = 0; i < group.size(); i++) {
            assertEquals(1, ((Actor2) group.elementAt(i)).colorIndex);
        }
    }

    /** Stage 56 with pieces of kind 0 in the colours given, let go at x (tenths of a pixel) in turn. */
    static Vector stack(int[] colours, int[] tenths) throws Exception {
        Play.startLevel(56);
        // Emptying the queue first means the pieces that follow come in the given colours and in
        // that order.
        Game.ammoQueue.removeAllElements();
        for (int i = 0; i < colours.length; i++) {
            Game.ammoQueue.addElement(new Actor2(new int[2], 0, colours[i]));
        }
        Vector pieces = new Vector();
        for (int i = 0; i < tenths.length; i++) {
            Actor2 piece = Game.currentPiece;
            Play.frames(10);
            // Positions use 4096 units a pixel; multiplying before dividing keeps the tenth, e.g.
            // 1176 gives 4816896 / 10 = 481689.
            piece.pos[0] = tenths[i] * 4096 / 10;
            // After pos is set directly, the points and hull are rebuilt so collisions use the new
            // place.
            piece.updatePoints();
            piece.hull = piece.getBounds();
            Play.frames(1, Play.DROP);
            assertTrue(Play.untilSettled(piece, 600));
            Play.frames(2);
            pieces.addElement(piece);
        }
        return pieces;
    }

    @Test
    public void aGroupThatTakesInAnEarlierGroupAndTurnsJoinsTheMergedGroupBesideIt() throws Exception {
        // Colour 1 pairs at x 60 and 91 (the later one first in the scan), a colour 3 pair apart,
        // four of colour 2 that turn to the merged colour beside x 91, and a colour 1 piece on both pairs
        Vector p = stack(new int[]{1, 1, 1, 3, 3, 2, 2, 2, 2, 1}, new int[]{600, 600, 900, 900, 1900, 1900, 1176, 1176, 1176, 1176, 750});
        Actor2 last = (Actor2) p.lastElement();
        assertEquals(4, last.colorIndex);
        // Two pairs (4), the last piece (1) and the merged four (4) make 9.
        assertEquals("the pairs, the piece and the merged four", 9, ((Vector) Game.groups.elementAt(last.groupId)).size());
        Actor2 apart = (Actor2) p.elementAt(4);
        assertEquals(3, apart.colorIndex);
        assertEquals(2, ((Vector) Game.groups.elementAt(apart.groupId)).size());
    }

    @Test
    public void aGroupThatTakesInALaterGroupAndTurnsJoinsTheMergedGroupThatCameAfterIt() throws Exception {
        // Colour 1 pairs: x 60 (first) and x 91 with x 118; four of colour 2 that turn beside x 118; a
        // colour 1 piece on x 91 beside the top of x 60
        Vector p = stack(new int[]{1, 1, 1, 2, 2, 2, 2, 1}, new int[]{600, 900, 600, 1176, 1442, 1442, 1442, 1442, 875});
        Actor2 last = (Actor2) p.lastElement();
        assertEquals(4, last.colorIndex);
        assertEquals("the pairs, the piece and the merged four", 9, ((Vector) Game.groups.elementAt(last.groupId)).size());
        // Every colour group has merged into one.
        assertEquals(1, Game.groups.size());
    }
}
