/*
 * Describes a spot price quote for one market (an availability zone, instance type and product
 * description), together with the price and the time it was last updated. Fields are final and set
 * once through the builder. Equality covers the market only, so quotes taken at different times
 * for the same market compare equal.
 */
package pl.beltenex.spotty.core.model;

import com.amazonaws.services.ec2.model.InstanceType;
import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class SpotMarket {
    private final String availabilityZone;
    private final InstanceType instanceType;
    private final String productDescription;
    private final BigDecimal spotPrice;
    private final Date updateTime;

    private SpotMarket(String availabilityZone,
                       InstanceType instanceType,
                       String productDescription,
                       BigDecimal spotPrice,
                       Date updateTime) {
        this.availabilityZone = availabilityZone;
        this.instanceType = instanceType;
        this.productDescription = productDescription;
        this.spotPrice = spotPrice;
        this.updateTime = updateTime;
    }

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    public InstanceType getInstanceType() {
        return instanceType;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public BigDecimal getSpotPrice() {
        return spotPrice;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SpotMarket that = (SpotMarket) o;
        // Price and update time play no part, so two quotes with different prices for the same
        // zone, type and product are equal and share a hash. The instance type enum is compared by
        // identity.
        return Objects.equal(availabilityZone, that.availabilityZone) &&
                instanceType == that.instanceType &&
                Objects.equal(productDescription, that.productDescription);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(availabilityZone, instanceType, productDescription);
    }

    @Override
    public String toString() {
        // Lists every field by reflection in JSON style.
        return new ReflectionToStringBuilder(this, ToStringStyle.JSON_STYLE).toString();
    }

    public static class Builder {
        private String availabilityZone;
        private InstanceType instanceType;
        private String productDescription;
        private BigDecimal spotPrice;
        private Date updateTime;

        public Builder withAvailabilityZone(String zone) {
            this.availabilityZone = zone;
            return this;
        }

        /**
         * Maps the AWS type name onto the SDK enum, for example "m4.large" to
         * InstanceType.M4Large. A name the enum does not know makes fromValue throw
         * IllegalArgumentException.
         */
        public Builder withInstanceType(String type) {
            this.instanceType = InstanceType.fromValue(type);
            return this;
        }

        public Builder withInstanceType(InstanceType type) {
            this.instanceType = type;
            return this;
        }

        public Builder withProductDescription(String product) {
            this.productDescription = product;
            return this;
        }

        /**
         * Parses the price text exactly and keeps its decimal digits, so "0.0350" keeps scale 4;
         * malformed text throws NumberFormatException.
         */
        public Builder withSpotPrice(String price) {
            this.spotPrice = new BigDecimal(price);
            return this;
        }

        public Builder withUpdateTime(Date time) {
            this.updateTime = time;
            return this;
        }

        /**
         * No field is required, and any field not set stays null.
         */
        public SpotMarket build() {
            return new SpotMarket(availabilityZone, instanceType, productDescription, spotPrice, updateTime);
        }
    }
}
