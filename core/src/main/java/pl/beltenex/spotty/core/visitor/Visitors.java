/*
 * Static factories that create the spot market group visitors, so callers need only this class and
 * ItemVisitor. Visitors built with a group hold it as the reference group and then run against the
 * group passed to visit, so the order of the two groups matters.
 */
package pl.beltenex.spotty.core.visitor;

import java.math.BigDecimal;

import pl.beltenex.spotty.core.model.SpotMarketGroup;
import pl.beltenex.spotty.core.visitor.market.IsAllMarketPriceRightVisitor;
import pl.beltenex.spotty.core.visitor.market.ListSpotMarketStatusVisitor;
import pl.beltenex.spotty.core.visitor.market.MergeSpotMarketsVisitor;
import pl.beltenex.spotty.core.visitor.market.NewPriceSpotMarketsVisitor;
import pl.beltenex.spotty.core.visitor.market.SelectedSpotMarketsVisitor;
import pl.beltenex.spotty.core.visitor.market.WithPriceSpotMarketsVisitor;

public final class Visitors {

    private Visitors() {
    }

    public static class Market {

        private Market() {
        }

        /**
         * Result keeps only the visited group's markets that the given group contains.
         */
        public static ItemVisitor<SpotMarketGroup> selected(SpotMarketGroup group) {
            return new SelectedSpotMarketsVisitor(group);
        }

        /**
         * Result is the given group plus the visited group's markets it lacks.
         */
        public static ItemVisitor<SpotMarketGroup> merge(SpotMarketGroup group) {
            return new MergeSpotMarketsVisitor(group);
        }

        /**
         * Keeps markets whose update time is set.
         */
        public static ItemVisitor<SpotMarketGroup> withPrice() {
            return new WithPriceSpotMarketsVisitor();
        }

        /**
         * Keeps the given group's markets whose update time is later than their match in the
         * visited group.
         */
        public static ItemVisitor<SpotMarketGroup> updated(SpotMarketGroup group) {
            return new NewPriceSpotMarketsVisitor(group);
        }

        public static ItemVisitor<String> marketStatuses(BigDecimal bidPrice) {
            return new ListSpotMarketStatusVisitor(bidPrice);
        }

        /**
         * Comparison is strict, so a price equal to the bid makes the result false.
         */
        public static ItemVisitor<Boolean> allBelowBidPrice(BigDecimal bidPrice) {
            return new IsAllMarketPriceRightVisitor(bidPrice);
        }
    }
}
