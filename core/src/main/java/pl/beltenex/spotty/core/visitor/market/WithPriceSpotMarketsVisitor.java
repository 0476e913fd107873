/*
 * Filters the visited group to markets whose update time is set, dropping those never updated.
 */
package pl.beltenex.spotty.core.visitor.market;

import java.util.Objects;

import pl.beltenex.spotty.core.model.SpotMarketGroup;
import pl.beltenex.spotty.core.utils.Collectibles;
import pl.beltenex.spotty.core.visitor.ItemVisitor;

public class WithPriceSpotMarketsVisitor implements ItemVisitor<SpotMarketGroup> {

    @Override
    public SpotMarketGroup visit(SpotMarketGroup group) {
        // Only the update time is checked here; the spot price itself is not examined.
        return group.stream().filter(market -> Objects.nonNull(market.getUpdateTime())).collect(Collectibles.toMarketGroup());
    }
}
