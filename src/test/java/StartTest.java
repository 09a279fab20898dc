import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    /** A first run shows the Agreement; Agree goes on to the login form with its commands. */
    @Test
    public void firstRunShowsAgreementThenLoginForm() throws Exception {
        Host.startMidlet();
        assertTrue(Host.firstLabels.contains("Agree"));
        assertTrue(Host.firstLabels.contains("Disagree"));
        Host.loginForm();
        assertTrue(Host.labels().containsAll(java.util.Arrays.asList("Connect", "Close", "Status", "Setting", "System Info", "About")));
        assertEquals(2, Main.sessionStep);
    }
}
