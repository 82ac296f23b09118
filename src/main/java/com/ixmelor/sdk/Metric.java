/*
 * Common base of buffered metrics: serializable for the cache file and rendered as JSON for
 * upload.
 */
package com.ixmelor.sdk;

import java.io.Serializable;

import org.json.JSONObject;

abstract class Metric implements Serializable {
    abstract JSONObject toJson();
}
