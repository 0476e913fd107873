/*
 * Tells whether the bid price is strictly above the spot price of every market in the visited
 * group.
 */
package pl.beltenex.spotty.core.visitor.market;

import java.math.BigDecimal;

import pl.beltenex.spotty.core.model.SpotMarketGroup;
import pl.beltenex.spotty.core.visitor.ItemVisitor;

public class IsAllMarketPriceRightVisitor implements ItemVisitor<Boolean> {

    private BigDecimal bidPrice;

    public IsAllMarketPriceRightVisitor(BigDecimal bidPrice) {
        this.bidPrice = bidPrice;
    }

    @Override
    public Boolean visit(SpotMarketGroup group) {
        // allMatch over an empty group gives true, so an empty group passes.
        return group.stream().allMatch(market -> bidPrice.compareTo(market.getSpotPrice()) > 0);
    }
}
