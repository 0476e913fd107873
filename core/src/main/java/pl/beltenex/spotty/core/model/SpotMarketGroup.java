/*
 * Read-only collection of spot markets backed by a list, with a shared empty instance and a
 * builder for making new groups from scratch or from an existing one. Changes go through the
 * builder; the collection's own add comes from AbstractCollection, which throws
 * UnsupportedOperationException.
 */
package pl.beltenex.spotty.core.model;

import com.google.common.collect.Lists;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import pl.beltenex.spotty.core.visitor.ItemVisitor;

public class SpotMarketGroup extends AbstractCollection<SpotMarket> {
    /**
     * Shared by every empty() call; its backing list is immutable.
     */
    private static final SpotMarketGroup EMPTY = new SpotMarketGroup(Collections.emptyList());

    private final List<SpotMarket> markets;

    private SpotMarketGroup(List<SpotMarket> markets) {
        this.markets = markets;
    }

    public static SpotMarketGroup empty() {
        return EMPTY;
    }

    @Override
    public Iterator<SpotMarket> iterator() {
        return markets.iterator();
    }

    @Override
    public Stream<SpotMarket> stream() {
        return markets.stream();
    }

    @Override
    public int size() {
        return markets.size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SpotMarketGroup that = (SpotMarketGroup) o;
        // Compares the lists in order using SpotMarket equality, which ignores price and update
        // time.
        return Objects.equals(markets, that.markets);
    }

    @Override
    public int hashCode() {
        return Objects.hash(markets);
    }

    /**
     * Hands this group to the visitor and returns whatever its visit call produces.
     */
    public <T> T accept(ItemVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Starts a builder on a copy of the current markets, so adding to that builder leaves this
     * group unchanged.
     */
    public Builder builder() {
        return new Builder(Lists.newArrayList(markets));
    }

    public static class Builder {
        private List<SpotMarket> markets;

        public Builder() {
            this(Lists.newArrayList());
        }

        private Builder(List<SpotMarket> markets) {
            this.markets = markets;
        }

        public Builder add(SpotMarket market) {
            markets.add(market);
            return this;
        }

        public Builder addAll(Collection<SpotMarket> markets) {
            this.markets.addAll(markets);
            return this;
        }

        public SpotMarketGroup build() {
            return new SpotMarketGroup(markets);
        }
    }
}
