/*
 * Tests Ec2PriceExtractor on small, hand-built price offers. A price is kept only for a Linux type
 * with no pre-installed software and a single price, and the offer must list its products before
 * its terms. The helpers build the product and term JSON for each sku.
 */
package pl.beltenex.spotty.core.commons;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class Ec2PriceExtractorTest {

    private final Ec2PriceExtractor extractor = new Ec2PriceExtractor("unused");

    @Test
    void keepsLinuxWithoutSoftwareAndLeavesOutTypesWithTwoPrices() throws IOException {
        // Sku B is Windows and sku C has SQL software, so neither counts. D and E both give
        // c5.large a Linux price with no software, so that type has two prices.
        String offer = "{\"products\":{"
                + product("A", "m5.large", "Linux", "NA") + ","
                + product("B", "m5.large", "Windows", "NA") + ","
                + product("C", "m5.large", "Linux", "SQL Web") + ","
                + product("D", "c5.large", "Linux", "NA") + ","
                + product("E", "c5.large", "Linux", "NA")
                + "},\"terms\":{\"OnDemand\":{"
                + term("A", "0.096") + "," + term("B", "0.188") + "," + term("C", "0.2") + ","
                + term("D", "0.085") + "," + term("E", "0.09")
                + "}}}";

        Ec2PriceExtractor.InstancesPricing pricing = extractor.getInstanceTypePricing(stream(offer));

        // Only m5.large survives, priced from sku A.
        assertThat(pricing.getPricing()).containsOnlyKeys("m5.large");
        assertThat(pricing.getPrice("m5.large")).isEqualTo("0.096");
        // c5.large is left out and not resolved to either of its two prices.
        assertThat(pricing.getPrice("c5.large")).isNull();
    }

    @Test
    void refusesTermsBeforeProducts() {
        // "terms" comes before "products" here, the reverse of the order above.
        String offer = "{\"terms\":{\"OnDemand\":{" + term("A", "0.096") + "}},\"products\":{"
                + product("A", "m5.large", "Linux", "NA") + "}}";

        assertThatThrownBy(() -> extractor.getInstanceTypePricing(stream(offer)))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("'products' has to preceded object 'terms'");
    }

    private static String product(String sku, String type, String os, String software) {
        // Each product nests instanceType, operatingSystem and preInstalledSw under attributes,
        // keyed by its sku.
        return String.format("\"%s\":{\"sku\":\"%s\",\"productFamily\":\"Compute Instance\",\"attributes\":"
                + "{\"instanceType\":\"%s\",\"operatingSystem\":\"%s\",\"preInstalledSw\":\"%s\"}}", sku, sku, type, os, software);
    }

    private static String term(String sku, String price) {
        // The price sits at sku, then sku.T, then priceDimensions, then sku.T.R, then
        // pricePerUnit.USD. The description repeats the price.
        return String.format("\"%s\":{\"%s.T\":{\"offerTermCode\":\"T\",\"sku\":\"%s\",\"priceDimensions\":{\"%s.T.R\":"
                + "{\"rateCode\":\"%s.T.R\",\"description\":\"$%s per On Demand Instance Hour\",\"unit\":\"Hrs\","
                + "\"pricePerUnit\":{\"USD\":\"%s\"},\"appliesTo\":[]}},\"termAttributes\":{}}}", sku, sku, sku, sku, sku, price, price);
    }

    private static ByteArrayInputStream stream(String json) {
        // Encodes the JSON as UTF-8 bytes to feed the extractor a stream.
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }
}
