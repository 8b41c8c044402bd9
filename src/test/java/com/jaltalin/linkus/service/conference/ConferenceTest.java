/*
 * Checks YlsConferenceManager's conference status map as 3001 events arrive, and again after a
 * cached login.
 */
package com.jaltalin.linkus.service.conference;

import static org.junit.Assert.assertEquals;

import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.utils.SdkFixture;

import java.util.Map;

import org.junit.Test;

public class ConferenceTest extends SdkFixture {

    @Test
    public void statusIsKeptForThisExtensionAndSettledAfterAReconnect() {
        login("secret");
        YlsConferenceManager conferences = YlsConferenceManager.getInstance();
        YlsBase.onSdkEventCode(app, 3001, 0, "{\"conferenceId\":\"c1\",\"number\":\"1001\",\"status\":1}");
        YlsBase.onSdkEventCode(app, 3001, 0, "{\"conferenceId\":\"c2\",\"number\":\"1002\",\"status\":1}");
        // Only c1 is kept, because its number 1001 is the logged-in extension; c2 for 1002 is
        // dropped.
        assertEquals(Map.of("c1", 1), conferences.conferenceStatus);

        YlsLoginManager.getInstance().cacheLogin(4);
        idle();
        // The map is cleared asynchronously after cacheLogin(4), so the test polls until it is
        // empty.
        await(conferences.conferenceStatus::isEmpty);
    }
}
