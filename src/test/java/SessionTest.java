import static org.junit.Assert.*;

import org.junit.Test;

public class SessionTest {
    /** Log on through the stand-ins: the friend list holds alice's groups and friends. */
    @Test
    public void logOnReadsFriendList() throws Exception {
        Host.logOn("alice");
        BuddyStore store = Main.frameManager.store;
        assertNotNull(store.findBuddy("Friends", "bob"));
        assertNotNull(store.findBuddy("Work", "carol"));
        assertEquals(1, Main.windowStack.count());
    }
}
