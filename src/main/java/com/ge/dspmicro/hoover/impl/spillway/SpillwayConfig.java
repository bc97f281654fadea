/*
 * Reads the OSGi configuration dictionary of one spillway once, in the constructor, and keeps the
 * values for the getters. The service PID, name, data subscriptions and destination are read
 * straight from the dictionary and must be present. When one is missing, the constructor logs a
 * localized message and throws SpillwayException. Description, process type, store-forward name
 * and send timeout come from a typed Configurable view of the same dictionary. Subscriptions may
 * arrive as a String[] or as one string separated by vertical bars, and the timeout is clamped
 * into a fixed range.
 */
package com.ge.dspmicro.hoover.impl.spillway;

import aQute.bnd.annotation.metatype.Configurable;

import com.ge.dspmicro.hoover.api.spillway.SpillwayException;
import com.ge.dspmicro.hoover.impl.util.HooverResources;

import java.util.Arrays;
import java.util.Dictionary;

import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SpillwayConfig contains the configuration info for a Spillway
 *
 */
public class SpillwayConfig {

    /**
     * Localized message lookup; the keys passed to getString select the text that is logged and
     * thrown.
     */
    private static HooverResources _resources = HooverResources.getInstance();
    private static Logger _logger = LoggerFactory.getLogger(SpillwayConfig.class);
    
    // For subscription values, we use vertical bar "|" instead of comma "," as the separator.
    public static final String SPLIT_PATTERN = "\\s*\\|\\s*";
    
    // OSGI property names
    public static final String SPILLWAY_NAME = "com.ge.dspmicro.hoover.spillway.name";
	public static final String SPILLWAY_DESCRIPTION = "com.ge.dspmicro.hoover.spillway.description";
    /**
     * Key for the send timeout in seconds; the constructor clamps whatever value it yields into
     * MIN_TIMEOUT_SECS to MAX_TIMEOUT_SECS.
     */
    public static final String SPILLWAY_SEND_TIMEOUT = "com.ge.dspmicro.hoover.spillway.sendTimeoutSecs";
	/**
	 * Required key; its value may be a String[] or a single string split on SPLIT_PATTERN.
	 */
	public static final String SPILLWAY_DATA_SUBSCRIPTIONS = "com.ge.dspmicro.hoover.spillway.dataSubscriptions";
    /**
     * Optional key that accepts the same value formats as SPILLWAY_DATA_SUBSCRIPTIONS; a missing
     * or blank value yields an empty array.
     */
    public static final String SPILLWAY_EDGE_DATA_SUBSCRIPTIONS = "com.ge.dspmicro.hoover.spillway.edgeDataSubscriptions";

	public static final String SPILLWAY_DESTINATION = "com.ge.dspmicro.hoover.spillway.destination";
	public static final String SPILLWAY_PROCESS_TYPE = "com.ge.dspmicro.hoover.spillway.processType";
	public static final String STOREFORWARD_NAME = "com.ge.dspmicro.hoover.spillway.storeforward";
    
	/**
	 * Taken from the OSGi service.pid property; it is never null or empty once construction
	 * succeeds.
	 */
	private String spillwayServiceId;
	private String name;
	private String description;
	/**
	 * Never null or empty after construction; when the property was given as a String[], this
	 * holds that same array, untrimmed.
	 */
	private String[] dataSubscriptions;
    /**
     * An empty array, not null, when the property is missing or blank.
     */
    private String[] edgeDataSubscriptions;

	private String destination;
	private String processType;
	private String storeForwardName;
    /**
     * Between 10 and 120 after construction; the setter below can later store any value.
     */
    private int spillwaySendTimeoutSecs;

    /**
     * Inclusive bounds for the send timeout, exposed through getMinTimeoutSecs and
     * getMaxTimeoutSecs.
     */
    private final int MIN_TIMEOUT_SECS = 10;
    private final int MAX_TIMEOUT_SECS = 120;


	/**
	 * Initialize a SpillwayConfig object with an OSGI configuration properties
	 * 
	 * @param configProperties -
	 *            the initial configuration properties
	 */
	public SpillwayConfig(Dictionary<?,?> configProperties) {
        
		// Typed view over the same dictionary, used for the optional values; the required values
		// below are read and checked directly.
		SpillwayImpl.Configuration config = Configurable.createConfigurable(SpillwayImpl.Configuration.class, configProperties);

        // Required values are checked in the order PID, name, data subscriptions, destination, so
        // the first missing one decides which message is thrown.
        spillwayServiceId = setSpillwayServiceId(configProperties);
        name = setName(configProperties);
		description = config.description();
		dataSubscriptions = setSubscriptions(configProperties.get(SPILLWAY_DATA_SUBSCRIPTIONS));
        edgeDataSubscriptions = setEdgeDataSubscriptions(configProperties.get(SPILLWAY_EDGE_DATA_SUBSCRIPTIONS));
		destination = setDestination(configProperties);
		processType = config.processType();
		storeForwardName = config.storeforward();
        // For example, 5 becomes 10, 300 becomes 120, and 60 passes unchanged.
        spillwaySendTimeoutSecs = config.spillwaySendTimeoutSecs();

        if (spillwaySendTimeoutSecs < getMinTimeoutSecs()) {
            spillwaySendTimeoutSecs = getMinTimeoutSecs();
        }

        if (spillwaySendTimeoutSecs > getMaxTimeoutSecs()) {
            spillwaySendTimeoutSecs = getMaxTimeoutSecs();
        }

        // Logged after clamping, so the message shows the value in effect.
        if (_logger.isInfoEnabled()){
            String msg = _resources.getString("SpillwayProperties.timeoutValue", spillwaySendTimeoutSecs);
            _logger.info(msg);
        }

        if (_logger.isDebugEnabled()) {
			_logger.debug(toString());
		}
	}

	@Override
	public String toString() {
		return "Spillway Config: \n" + "\t spillwayId=" + spillwayServiceId + "\n" + "\t name=" + name + "\n"
				+ "\t description=" + description + "\n" + "\t dataSubscriptions=" + Arrays.toString(dataSubscriptions)
                + "\n" + "\t sendTimeoutSecs=" + spillwaySendTimeoutSecs
                + "\n" + "\t edgeDataSubscriptions=" + Arrays.toString(edgeDataSubscriptions)
                + "\n" + "\t destination=" + destination + "\n" + "\t processType=" + processType + "\n" + "\t storeforward=" + storeForwardName;
	}

    /**
     * Returns the PID, or logs and throws SpillwayException when it is null or empty; the cast
     * expects the property to hold a String.
     */
    private String setSpillwayServiceId(Dictionary<?,?> props) {
        String value = (String) props.get(Constants.SERVICE_PID);
        if (value == null || value.length() == 0) {
            String msg = _resources.getString("SpillwayProperties.service.pid.not.found");
            _logger.error(msg);
            throw new SpillwayException(msg);
        }
        return value;
    }

    public String getSpillwayServiceId() {
        return spillwayServiceId;
    }

    /**
     * Same check as for the PID: a null or empty name is logged and thrown as SpillwayException.
     */
    private String setName(Dictionary<?,?> props) {
        String value = (String) props.get(SPILLWAY_NAME);
        if (value == null || value.isEmpty()) {
            String msg = _resources.getString("SpillwayProperties.name.invalid");
            _logger.error(msg);
            throw new SpillwayException(msg);
        }
        return value;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

	/**
	 * Turns the required subscription property into an array. A String[] is returned as is, with
	 * no trimming, unless it is empty. Any other object is converted with toString and split on
	 * SPLIT_PATTERN. Null, an empty array or an empty string makes invalidDataSubscription throw.
	 */
	private String[] setSubscriptions(Object objectValue) {
        
		if (objectValue == null) {
			invalidDataSubscription();
		}
		if (objectValue instanceof String[]) {
			if (((String[]) objectValue).length == 0) {
				invalidDataSubscription();
			}
			return (String[]) objectValue;
		} else {
			String stringValue = objectValue.toString();
			if (stringValue.length() > 0) {
				// Example: " a | b|c " splits into " a", "b" and "c ", and the loop trims these to
				// "a", "b" and "c".
				String[] subs = stringValue.split(SPLIT_PATTERN);
				// trim the individual subscription
				for (int i = 0; i < subs.length; i++) {
					subs[i] = subs[i].trim();
				}
				return subs;
			} else {
				invalidDataSubscription();
			}
		}
		// this should never be reached
		return new String[] {};
	}

    /**
     * Lenient twin of setSubscriptions with the same parsing, but null, an empty array or an empty
     * string yields an empty array instead of an exception.
     */
    private String[] setEdgeDataSubscriptions(Object objectValue) {
        String[] blank = new String[0];
        if (objectValue == null)
            return blank;
        if (objectValue instanceof String[]) {
            if (((String[]) objectValue).length == 0) {
                return blank;
            }
            return (String[]) objectValue;
        } else {
            String stringValue = objectValue.toString();
            if (stringValue.length() > 0) {
                String[] subs = stringValue.split(SPLIT_PATTERN);
                // trim the individual subscription
                for (int i = 0; i < subs.length; i++) {
                    subs[i] = subs[i].trim();
                }
                return subs;
            } else {
                return blank;
            }
        }
    }

	public String[] getDataSubscriptions() {
		return dataSubscriptions;
	}
    
    public String[] getEdgeDataSubscriptions() { return edgeDataSubscriptions; }

	public String getDestination() {
		return destination;
	}

    /**
     * Required like the name: a null or empty destination is logged and thrown as
     * SpillwayException.
     */
    private String setDestination(Dictionary<?,?> props) {
        String value = (String) props.get(SPILLWAY_DESTINATION);
        if (value == null || value.isEmpty()) {
            String msg = _resources.getString("SpillwayProperties.destination.invalid");
            _logger.error(msg);
            throw new SpillwayException(msg);
        }
        return value;
    }

	public String getProcessType() {
		return processType;
	}

	/**
	 * Always throws, so the branches in setSubscriptions that call it never fall through to their
	 * return.
	 */
	private void invalidDataSubscription() {
		String msg = _resources.getString("SpillwayProperties.dataSubscriptions.invalid");
		_logger.error(msg);
		throw new SpillwayException(msg);
	}

	public String getStoreForwardName() {
		return storeForwardName;
	}

    /**
     * Replaces the store-forward name after construction, without checking the value.
     */
    public void setStoreForwardName(String storeforward) {
        this.storeForwardName = storeforward;
    }

    public int getSpillwaySendTimeoutSecs() {
        return spillwaySendTimeoutSecs;
    }

    /**
     * Stores the value as given, without the clamp the constructor applies.
     */
    public void setSpillwaySendTimeoutSecs(int spillwaySendTimeoutSecs) {
        this.spillwaySendTimeoutSecs = spillwaySendTimeoutSecs;
    }

    public int getMinTimeoutSecs() {
        return MIN_TIMEOUT_SECS;
    }

    public int getMaxTimeoutSecs() {
        return MAX_TIMEOUT_SECS;
    }
}
