package com.miterix.api.ads.sdk.nativead.response;

/**
 * The "ext" object of a response element; its content is not read.
 */
public class Ext {
}
