/*
 * The kinds of recorded action; AWS marks scaling activities reported by Auto Scaling itself.
 */
package pl.beltenex.spotty.core.logging;

enum ActionType {
    FREEZE,
    BALANCE_BETWEEN_ZONES,
    INSTANCE_MIGRATION_TO_SPOTS,
    SHRINK_ON_DEMANDS,
    INSTANCE_RETURN_TO_ON_DEMANDS,
    SHRINK_SPOTS,
    MAX_SIZE_UPDATE,
    UNFREEZE,
    AWS
}
