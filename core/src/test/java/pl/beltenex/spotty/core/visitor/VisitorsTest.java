/*
 * Tests the market visitors on small SpotMarketGroups: merging, selecting, keeping priced markets,
 * keeping newer markets, and checking a bid. Markets differ only in zone, price and update time,
 * and the checks read zone order and prices back out.
 */
package pl.beltenex.spotty.core.visitor;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import pl.beltenex.spotty.core.model.SpotMarket;
import pl.beltenex.spotty.core.model.SpotMarketGroup;

import static org.assertj.core.api.Assertions.assertThat;

class VisitorsTest {

    /**
     * The two times are one and two seconds after the epoch; only their order matters.
     */
    private static final Date EARLIER = new Date(1_000);
    private static final Date LATER = new Date(2_000);

    @Test
    void mergeKeepsHeldMarketsAndAddsOnlyNewOnes() {
        SpotMarketGroup held = group(market("a", "0.01", EARLIER));
        SpotMarketGroup visited = group(market("a", "0.02", LATER), market("b", null, null));

        // The held "a" at 0.01 wins over the visited "a" at 0.02, and "b" is added after it.
        SpotMarketGroup merged = visited.accept(Visitors.Market.merge(held));

        assertThat(merged).extracting(SpotMarket::getAvailabilityZone).containsExactly("a", "b");
        assertThat(merged.iterator().next().getSpotPrice()).isEqualByComparingTo("0.01");
    }

    @Test
    void selectionFollowsVisitedOrderAndKeepsOnlyPricedMarkets() {
        SpotMarketGroup held = group(market("c", "0.03", LATER), market("a", "0.01", EARLIER), market("b", null, null));
        SpotMarketGroup wanted = group(market("a", null, null), market("b", null, null), market("c", null, null));

        // The result keeps the held group's order, c then a. "b" is selected but then dropped
        // because it has no price.
        SpotMarketGroup prices = held.accept(Visitors.Market.selected(wanted)).accept(Visitors.Market.withPrice());

        assertThat(prices).extracting(SpotMarket::getAvailabilityZone).containsExactly("c", "a");
    }

    @Test
    void updatedKeepsOnlyNewerTimes() {
        // "a" moves from EARLIER to LATER, "b" keeps the same time, and "c" goes from no time to
        // EARLIER.
        SpotMarketGroup old = group(market("a", "0.01", EARLIER), market("b", "0.01", LATER), market("c", null, null));
        SpotMarketGroup fresh = group(market("a", "0.02", LATER), market("b", "0.02", LATER), market("c", "0.02", EARLIER),
                market("d", "0.02", LATER));

        // Only "a" and "c" remain. "b" is not newer, and "d" is absent from the old group.
        assertThat(old.accept(Visitors.Market.updated(fresh))).extracting(SpotMarket::getAvailabilityZone)
                .containsExactly("a", "c");
    }

    @Test
    void bidMustBeAboveEveryPrice() {
        BigDecimal bid = new BigDecimal("0.05");

        // A price of 0.04 is below the bid of 0.05.
        assertThat(group(market("a", "0.04", LATER)).accept(Visitors.Market.allBelowBidPrice(bid))).isTrue();
        // A price equal to the bid of 0.05 fails, so it must be strictly below.
        assertThat(group(market("a", "0.04", LATER), market("b", "0.05", LATER)).accept(Visitors.Market.allBelowBidPrice(bid)))
                .isFalse();
        // An empty group passes, since no price fails the test.
        assertThat(SpotMarketGroup.empty().accept(Visitors.Market.allBelowBidPrice(bid))).isTrue();
        // Each market reads zone, price and OK or NOT against the bid, joined by ", " in group
        // order.
        assertThat(group(market("a", "0.04", LATER), market("b", "0.06", LATER)).accept(Visitors.Market.marketStatuses(bid)))
                .isEqualTo("zone=a|price=0.04|OK, zone=b|price=0.06|NOT");
    }

    private static SpotMarketGroup group(SpotMarket... markets) {
        SpotMarketGroup.Builder builder = new SpotMarketGroup.Builder();
        for (SpotMarket market : markets) {
            builder.add(market);
        }
        return builder.build();
    }

    private static SpotMarket market(String zone, String price, Date time) {
        SpotMarket.Builder builder = new SpotMarket.Builder()
                .withAvailabilityZone(zone)
                .withInstanceType("m5.large")
                .withProductDescription("Linux/UNIX")
                .withUpdateTime(time);
        // A null price leaves the spot price unset; withSpotPrice takes the price as a string.
        return price != null ? builder.withSpotPrice(price).build() : builder.build();
    }
}
