/*
 * Operation applied to a spot market group, producing a result of type T.
 */
package pl.beltenex.spotty.core.visitor;

import pl.beltenex.spotty.core.model.SpotMarketGroup;

public interface ItemVisitor<T> {
    T visit(SpotMarketGroup group);
}
