/*
 * Checks that ManagedConfiguration.getConfiguration answers with the app restrictions as a JSON
 * object. It answers "{}" before any restrictions exist. After restrictions are set, it returns
 * their string, integer and boolean values with each type kept.
 */
package com.oracle.ofsc;

import static com.oracle.ofsc.MobileTest.value;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagedConfigurationTest {

    @Test
    public void configurationIsTheAppRestrictions() throws Exception {
        AppHost host = new AppHost().start(null);
        assertEquals("{}", value(host.exec("ManagedConfiguration", "getConfiguration", "[]", 0)).toString());
        // Restrictions set after start are picked up by the next call, with no restart.
        host.restrictions(new JSONObject("{\"instance\":\"https://inst\",\"retries\":3,\"kiosk\":true}"));
        JSONObject config = (JSONObject) value(host.exec("ManagedConfiguration", "getConfiguration", "[]", 0));
        assertEquals("https://inst", config.getString("instance"));
        assertEquals(3, config.getInt("retries"));
        assertEquals(true, config.getBoolean("kiosk"));
    }
}
