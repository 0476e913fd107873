/*
 * Selects the markets of the held group whose update time has advanced relative to the same market
 * in the visited group.
 */
package pl.beltenex.spotty.core.visitor.market;

import java.util.function.Predicate;

import pl.beltenex.spotty.core.model.SpotMarket;
import pl.beltenex.spotty.core.model.SpotMarketGroup;
import pl.beltenex.spotty.core.utils.Collectibles;
import pl.beltenex.spotty.core.visitor.ItemVisitor;

public class NewPriceSpotMarketsVisitor implements ItemVisitor<SpotMarketGroup> {

    private SpotMarketGroup spotMarkets;

    public NewPriceSpotMarketsVisitor(SpotMarketGroup spotMarkets) {
        this.spotMarkets = spotMarkets;
    }

    @Override
    public SpotMarketGroup visit(SpotMarketGroup group) {
        // Markets are taken from the held group, not the visited one.
        return spotMarkets.stream().filter(isSpotMarketPriceUpdated(group)).collect(Collectibles.toMarketGroup());
    }

    // A market counts as updated when its update time is later than the matching market's in the given group
    private Predicate<SpotMarket> isSpotMarketPriceUpdated(SpotMarketGroup group) {
        return market -> {
            // Falling back to the market itself makes an unmatched market compare against its own
            // time, so it is never kept.
            SpotMarket compareOldMarket = group.stream().filter(existMarket -> existMarket.equals(market))
                    .findFirst().orElse(market);
            // Example: old time 10:00, new 10:05 passes; equal times or a null new time fail.
            if (compareOldMarket.getUpdateTime() != null) {
                return market.getUpdateTime() != null && market.getUpdateTime().after(compareOldMarket.getUpdateTime());
            } else {
                // With no old time, any set new time counts as an update.
                return market.getUpdateTime() != null;
            }
        };
    }

}
