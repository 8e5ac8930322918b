/*
 * Three punishment modes, one of them warning before blocking.
 */
package com.dralelix.chatguard.model;

public enum PunishmentMode {

    BLOCK,

    CENSOR,

    WARN_THEN_BLOCK
}
