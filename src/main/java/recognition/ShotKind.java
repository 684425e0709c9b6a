/*
 * Enumerates three shot kinds in declaration order: bank shot, swish and rim shot.
 */
package recognition;

public enum ShotKind {

    BANK_SHOT, SWISH, RIM_SHOT
}
