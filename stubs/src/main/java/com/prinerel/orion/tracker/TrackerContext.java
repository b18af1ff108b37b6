/*
 * Stand-in for the maker's orion tracker: the call-tracking context that travels with a request.
 */
package com.prinerel.orion.tracker;

import java.io.Serializable;

public class TrackerContext implements Serializable {

    private static final long serialVersionUID = 1L;
}
