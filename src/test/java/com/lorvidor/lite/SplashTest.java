package com.lorvidor.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorvidor.lite.Activities.LoginActivity;
import com.lorvidor.lite.Activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the auto-login at start, through both API servers. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @After
    public void serversBack() throws Exception {
        Host.api.listen(Host.PRIMARY);
        Host.api.listen(Host.BACKUP);
    }

    @Test
    public void savedCredentialsOpenTheMainScreen() throws Exception {
        assertEquals(MainActivity.class, new Host().launch("alice", "alice-pass").activity().getClass());
    }

    @Test
    public void wrongCredentialsOpenTheLogin() throws Exception {
        assertEquals(LoginActivity.class, new Host().launch("alice", "nope").activity().getClass());
    }

    @Test
    public void theBackupServerAnswersWhenThePrimaryIsDown() throws Exception {
        Host host = new Host();
        Host.api.stop(Host.PRIMARY);
        assertEquals(MainActivity.class, host.launch("alice", "alice-pass").activity().getClass());
    }

    @Test
    public void bothServersDownShowsRetryAndExit() throws Exception {
        Host host = new Host();
        Host.api.stop(Host.PRIMARY);
        Host.api.stop(Host.BACKUP);
        host.launch("alice", "alice-pass").assertShows("message: Unable to connect to the server");
        host.assertShows(": Retry");
        host.assertShows(": Exit");
        host.perform("dialog Exit");
        assertNull(host.activity());
    }
}
