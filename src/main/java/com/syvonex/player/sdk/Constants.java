/*
 * Shared sentinel values: UNDEFINED is -1 for unset integers, plus a text marker for features not
 * implemented.
 */
package com.syvonex.player.sdk;

public class Constants {

    public static final int UNDEFINED = -1;
    public static final String UNIMPLEMENTED = "Unimplmented";
}
