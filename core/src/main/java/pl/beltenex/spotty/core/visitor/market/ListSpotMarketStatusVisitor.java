/*
 * Describes each market of the visited group as zone, price and whether the bid price is strictly
 * above that price.
 */
package pl.beltenex.spotty.core.visitor.market;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import pl.beltenex.spotty.core.model.SpotMarketGroup;
import pl.beltenex.spotty.core.visitor.ItemVisitor;

public class ListSpotMarketStatusVisitor implements ItemVisitor<String> {

    private BigDecimal bidPrice;

    public ListSpotMarketStatusVisitor(BigDecimal bidPrice) {
        this.bidPrice = bidPrice;
    }

    @Override
    public String visit(SpotMarketGroup group) {
        // Example: bid 0.10 and a market priced 0.05 gives "zone=…|price=0.05|OK"; entries are
        // joined by comma and space, and an empty group gives "".
        return group.stream().map(market -> "zone=" + market.getAvailabilityZone() + "|price=" + market.getSpotPrice()
                + "|" + (bidPrice.compareTo(market.getSpotPrice()) > 0 ? "OK" : "NOT")).collect(Collectors.joining(", "));
    }
}
