package com.pritavex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class TURegistrationTest {

    @Test
    public void theDeploymentKeyCheckRefusesAndTheSdkIsToldSo() throws Exception {
        LocalServer server = PritavexTestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> answers = PritavexTestSupport.received(BroadcastConstants.getDkCheckAction());
        try {
            TURegistration.isTokenValidNonBlocking(app, "any-key", false, true, true);
            PritavexTestSupport.await("the key check's answer", () -> !answers.isEmpty());
        } finally {
            server.stop();
        }
        DeploymentSettings settings = (DeploymentSettings) answers.get(0).getSerializableExtra(BroadcastConstants.getSettingsExtra());
        assertFalse(settings.getPending());
        assertFalse(settings.isEnabled());
        assertFalse(settings.isLoggingEnabled());
        assertEquals(app, settings.getApplication());
        assertTrue(TURegistration.getTokenFailedLastAttemptPreference(app));
        assertEquals(0, TURegistration.getDeploymentKeyExpirationTimeInSeconds(app));
        assertEquals("any-key", TUConfiguration.getDeploymentKey(app));
    }
}
