import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
        assertEquals(3, ((Vector) Game.groups.elementAt(third.groupId)).size());
        Play.frames(20);
        Play.press(Play.TAKE_BACK);
        Play.frames(30);
        assertFalse(Game.placedActors.contains(third));
        assertEquals(first.groupId, second.groupId);
        assertEquals(2, ((Vector) Game.groups.elementAt(first.groupId)).size());
    }
}
