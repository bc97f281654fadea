package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the gateway's API (stubs/): data that a store can keep.
 */
public interface IPersistable {

    InputStream getData();

    Map<String, String> getProperties();
}
