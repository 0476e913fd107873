/*
 * Keeps the visited group's markets that the held group contains, an intersection built from the
 * visited side.
 */
package pl.beltenex.spotty.core.visitor.market;

import pl.beltenex.spotty.core.model.SpotMarketGroup;
import pl.beltenex.spotty.core.utils.Collectibles;
import pl.beltenex.spotty.core.visitor.ItemVisitor;

public class SelectedSpotMarketsVisitor implements ItemVisitor<SpotMarketGroup> {

    private SpotMarketGroup spotMarkets;

    public SelectedSpotMarketsVisitor(SpotMarketGroup spotMarkets) {
        this.spotMarkets = spotMarkets;
    }

    @Override
    public SpotMarketGroup visit(SpotMarketGroup group) {
        // Matching goes through the held group's contains, so kept markets carry the visited
        // group's data.
        return group.stream().filter(market -> spotMarkets.contains(market)).collect(Collectibles.toMarketGroup());
    }
}
