/*
 * Lets an object decide whether its debug messages are written; Logger's debug overloads that take
 * a Logable check shouldLog first.
 */
package com.syvonex.player.sdk;

interface Logable {

    boolean shouldLog();

}
