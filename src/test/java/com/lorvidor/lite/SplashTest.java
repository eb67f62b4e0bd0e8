package com.lorvidor.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvidor.lite.Activities.LoginActivity;
import com.lorvidor.lite.Activities.MainActivity;
import com.lorvidor.lite.Utils.SharedPreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the auto-login at start, through both API servers. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private Host start(String username, String password) throws Exception {
        Host host = new Host();
        SharedPreferenceHelper.setLoggedIn(RuntimeEnvironment.getApplication(), username, password);
        return host.launch();
    }

    @After
    public void serversBack() throws Exception {
        Host.api.listen(Host.PRIMARY);
        Host.api.listen(Host.BACKUP);
    }

    @Test
    public void savedCredentialsOpenTheMainScreen() throws Exception {
        assertEquals(MainActivity.class, start("alice", "alice-pass").activity().getClass());
    }

    @Test
    public void wrongCredentialsOpenTheLogin() throws Exception {
        assertEquals(LoginActivity.class, start("alice", "nope").activity().getClass());
    }

    @Test
    public void theBackupServerAnswersWhenThePrimaryIsDown() throws Exception {
        Host host = new Host();
        Host.api.stop(Host.PRIMARY);
        SharedPreferenceHelper.setLoggedIn(RuntimeEnvironment.getApplication(), "alice", "alice-pass");
        assertEquals(MainActivity.class, host.launch().activity().getClass());
    }

    @Test
    public void bothServersDownShowsRetryAndExit() throws Exception {
        Host host = new Host();
        Host.api.stop(Host.PRIMARY);
        Host.api.stop(Host.BACKUP);
        String screen = host.launch().screen();
        assertTrue(screen, screen.contains("message: Unable to connect to the server"));
        assertTrue(screen, screen.contains(": Retry") && screen.contains(": Exit"));
        host.perform("dialog Exit");
        assertEquals(null, host.activity());
    }
}
