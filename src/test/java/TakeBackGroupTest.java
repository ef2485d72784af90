/*
 * Checks the bookkeeping in Game.groups, which holds one Vector per group indexed by each piece's
 * groupId. When a piece leaves, its group must shrink and the piece's groupId must become -1; when
 * a group empties, it is removed and later groups move down one index. Two tests stack three
 * pieces and press TAKE_BACK, at level 54 by straight drops and at level 11 by throws. The third
 * test calls the private detachFromGroup directly through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/** Taking back the last piece of a colour group leaves the rest of the group together. */
public class TakeBackGroupTest {

    @Test
    public void theOtherPiecesOfTheGroupStayGrouped() throws Exception {
        Play.startLevel(54);
        Actor2 first = ColourGroupTest.dropStraight();
        Actor2 second = ColourGroupTest.dropStraight();
        Actor2 third = ColourGroupTest.dropStraight();
        // All three drops must share one group of size 3. Twenty idle frames pass before
        // TAKE_BACK, and thirty more let it finish.
        assertEquals(3, ((Vector) Game.groups.elementAt(third.groupId)).size());
        Play.frames(20);
        Play.press(Play.TAKE_BACK);
        Play.frames(30);
        assertFalse(Game.placedActors.contains(third));
        assertEquals(first.groupId, second.groupId);
        assertEquals(2, ((Vector) Game.groups.elementAt(first.groupId)).size());
        assertEquals("the piece taken back is in no group", -1, third.groupId);
    }

    /** Throws the piece in the hands straight up onto the tower and lets it come to rest. */
    static Actor2 throwUp() {
        Actor2 piece = Game.currentPiece;
        // Waits up to 300 frames for the aim to come within 3 units of the bonus target's x. The
        // loop can run out, in which case the throw goes from wherever the aim is.
        for (int i = 0; i < 300 && Math.abs(Actor2.aimX - Game.bonusTarget.piece.pos[0]) > FixedMath.intToFixed(3); i++) {
            Play.frames(1);
        }
        Play.press(Play.FIRE);
        // Sixty frames give the thrown piece time to come to rest before the next throw.
        Play.frames(60);
        return piece;
    }

    @Test
    public void inTheThrowStageThePieceTakenBackLeavesItsGroup() throws Exception {
        Play.startLevel(11);
        Actor2 first = throwUp();
        throwUp();
        Actor2 third = throwUp();
        // After three throws the pieces form one group of 3. After TAKE_BACK the first piece's
        // group keeps 2 members.
        assertEquals(3, ((Vector) Game.groups.elementAt(third.groupId)).size());
        Play.press(Play.TAKE_BACK);
        Play.frames(40);
        assertFalse(Game.placedActors.contains(third));
        assertEquals(2, ((Vector) Game.groups.elementAt(first.groupId)).size());
        assertEquals("the piece taken back is in no group", -1, third.groupId);
    }

    @Test
    public void aGroupWhosePiecesAreAllTakenAwayGoesAndTheGroupsAfterItAreRenumbered() throws Exception {
        // A colour 1 pair at x 60 (group 0), a colour 2 pair at x 150 (group 1)
        Vector p = ColourGroupTest.stack(new int[]{1, 2, 2}, new int[]{600, 600, 1500, 1500});
        // detachFromGroup is static and takes an Actor2, so it is invoked with a null receiver.
        Method detach = Actor2.class.getDeclaredMethod("detachFromGroup", Actor2.class);
        detach.setAccessible(true);
        detach.invoke(null, p.elementAt(1));
        // Detaching elements 1 and then 0 empties the first group. One group must remain, and
        // element 3 must be renumbered from group 1 to group 0 with its pair still 2 strong.
        detach.invoke(null, p.elementAt(0));
        assertEquals(1, Game.groups.size());
        Actor2 later = (Actor2) p.elementAt(3);
        assertEquals(0, later.groupId);
        assertEquals(2, ((Vector) Game.groups.elementAt(later.groupId)).size());
    }
}
