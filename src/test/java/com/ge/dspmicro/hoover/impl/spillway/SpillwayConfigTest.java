/*
 * Checks that SpillwayConfig, built from a Hashtable of component properties, rejects a missing or
 * empty required property with a SpillwayException whose message equals the HooverResources text
 * for that case. It also checks that subscription lists are split and trimmed and that the send
 * timeout is clamped. properties() returns a valid baseline, and each test changes one key of it
 * at a time; SpillwayImplTest starts from the same baseline.
 */
package com.ge.dspmicro.hoover.impl.spillway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ge.dspmicro.hoover.api.spillway.SpillwayException;
import com.ge.dspmicro.hoover.impl.util.HooverResources;

import java.util.Hashtable;

import org.junit.Test;

public class SpillwayConfigTest {

    /**
     * A fresh table on each call, so one test's changes never reach another; service.pid is set by
     * its literal key because no constant for it is used here.
     */
    static Hashtable<String, Object> properties() {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("service.pid", "com.ge.dspmicro.hoover.spillway~test");
        properties.put(SpillwayConfig.SPILLWAY_NAME, "spillway1");
        properties.put(SpillwayConfig.SPILLWAY_DATA_SUBSCRIPTIONS, "temps|pressures");
        properties.put(SpillwayConfig.SPILLWAY_EDGE_DATA_SUBSCRIPTIONS, "vibration");
        properties.put(SpillwayConfig.SPILLWAY_DESTINATION, "cloud");
        return properties;
    }

    /**
     * A null value stands for "key absent", so one helper covers both the missing and the empty
     * cases. fail() throws an AssertionError, which the catch below does not match, so a
     * configuration that is wrongly accepted fails the test instead of being swallowed.
     */
    private static void assertFails(String key, Object value, String messageKey) {
        Hashtable<String, Object> properties = properties();
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
        try {
            new SpillwayConfig(properties);
            fail(key + "=" + value + " was accepted");
        } catch (SpillwayException e) {
            // The expected text is the resource formatted with no arguments, so the exception
            // message must carry no filled-in placeholders.
            assertEquals(HooverResources.getInstance().getString(messageKey), e.getMessage());
        }
    }

    @Test
    public void missingOrEmptyRequiredPropertiesFailWithTheirMessage() {
        assertFails("service.pid", null, "SpillwayProperties.service.pid.not.found");
        assertFails(SpillwayConfig.SPILLWAY_NAME, null, "SpillwayProperties.name.invalid");
        assertFails(SpillwayConfig.SPILLWAY_NAME, "", "SpillwayProperties.name.invalid");
        assertFails(SpillwayConfig.SPILLWAY_DESTINATION, null, "SpillwayProperties.destination.invalid");
        assertFails(SpillwayConfig.SPILLWAY_DATA_SUBSCRIPTIONS, null, "SpillwayProperties.dataSubscriptions.invalid");
        assertFails(SpillwayConfig.SPILLWAY_DATA_SUBSCRIPTIONS, "", "SpillwayProperties.dataSubscriptions.invalid");
        // An empty String array is refused just like an empty string, because the property may
        // arrive either as text or as an array.
        assertFails(SpillwayConfig.SPILLWAY_DATA_SUBSCRIPTIONS, new String[0], "SpillwayProperties.dataSubscriptions.invalid");
    }

    @Test
    public void subscriptionsAreSplitOnTheBarAndTrimmedOrTakenAsArrays() {
        Hashtable<String, Object> properties = properties();
        // Spaces around each name and around the bar are trimmed, so " temps | pressures " gives
        // exactly {"temps", "pressures"}; the edge list is given ready-split as a String[].
        properties.put(SpillwayConfig.SPILLWAY_DATA_SUBSCRIPTIONS, " temps | pressures ");
        properties.put(SpillwayConfig.SPILLWAY_EDGE_DATA_SUBSCRIPTIONS, new String[] {"vibration", "shock"});
        SpillwayConfig config = new SpillwayConfig(properties);
        assertArrayEquals(new String[] {"temps", "pressures"}, config.getDataSubscriptions());
        assertArrayEquals(new String[] {"vibration", "shock"}, config.getEdgeDataSubscriptions());

        // Unlike data subscriptions, which must be present and non-empty, edge subscriptions are
        // optional: both an absent key and "" give an empty array rather than an error.
        properties.remove(SpillwayConfig.SPILLWAY_EDGE_DATA_SUBSCRIPTIONS);
        assertArrayEquals(new String[0], new SpillwayConfig(properties).getEdgeDataSubscriptions());
        properties.put(SpillwayConfig.SPILLWAY_EDGE_DATA_SUBSCRIPTIONS, "");
        assertArrayEquals(new String[0], new SpillwayConfig(properties).getEdgeDataSubscriptions());
    }

    @Test
    public void sendTimeoutDefaultsTo10AndIsClampedTo10To120() {
        Hashtable<String, Object> properties = properties();
        // With no timeout in the baseline, the default is 10; "30" shows that text is parsed, and
        // the Integer 5 shows that numbers are accepted too; 5 is raised to the floor of 10, and
        // 500 is lowered to the ceiling of 120.
        assertEquals(10, new SpillwayConfig(properties).getSpillwaySendTimeoutSecs());
        properties.put(SpillwayConfig.SPILLWAY_SEND_TIMEOUT, "30");
        assertEquals(30, new SpillwayConfig(properties).getSpillwaySendTimeoutSecs());
        properties.put(SpillwayConfig.SPILLWAY_SEND_TIMEOUT, 5);
        assertEquals(10, new SpillwayConfig(properties).getSpillwaySendTimeoutSecs());
        properties.put(SpillwayConfig.SPILLWAY_SEND_TIMEOUT, 500);
        assertEquals(120, new SpillwayConfig(properties).getSpillwaySendTimeoutSecs());
    }
}
