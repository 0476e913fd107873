/*
 * Merges the visited group into the group held by this visitor without repeating markets already
 * held.
 */
package pl.beltenex.spotty.core.visitor.market;

import pl.beltenex.spotty.core.model.SpotMarketGroup;
import pl.beltenex.spotty.core.utils.Collectibles;
import pl.beltenex.spotty.core.visitor.ItemVisitor;

public class MergeSpotMarketsVisitor implements ItemVisitor<SpotMarketGroup> {

    private SpotMarketGroup spotMarkets;

    public MergeSpotMarketsVisitor(SpotMarketGroup spotMarkets) {
        this.spotMarkets = spotMarkets;
    }

    @Override
    public SpotMarketGroup visit(SpotMarketGroup group) {
        // Held markets come first, then visited markets failing contains on the held group.
        return spotMarkets.builder()
                .addAll(group.stream().filter(market -> !spotMarkets.contains(market)).collect(Collectibles.toMarketGroup()))
                .build();
    }
}
