package com.facebook.ads;

/**
 * Stand-in for the facebook ads SDK (see StandInNetwork): an ad of the network.
 */
public interface Ad {
}
