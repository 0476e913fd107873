/*
 * Collects SpotMarket streams into a SpotMarketGroup through its builder.
 */
package pl.beltenex.spotty.core.utils;

import java.util.stream.Collector;

import pl.beltenex.spotty.core.model.SpotMarket;
import pl.beltenex.spotty.core.model.SpotMarketGroup;

public final class Collectibles {

    private Collectibles() {
    }

    public static Collector<SpotMarket, SpotMarketGroup.Builder, SpotMarketGroup> toMarketGroup() {
        // The combiner builds the right builder and adds its markets to the left one. It is used
        // only when the stream runs in parallel.
        return Collector.of(SpotMarketGroup.Builder::new, SpotMarketGroup.Builder::add,
                (left, right) -> left.addAll(right.build()), SpotMarketGroup.Builder::build);
    }
}
