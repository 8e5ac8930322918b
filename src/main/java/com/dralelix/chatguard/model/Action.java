/*
 * Lists the three outcomes a FilterResult can carry.
 */
package com.dralelix.chatguard.model;

public enum Action {
    ALLOW,
    CENSOR,
    BLOCK
}
