/*
 * Stream-parses an EC2 pricing offer document (JSON) into Product records and reduces them to a
 * price per instance type. getProducts walks the top-level object with a Jackson token parser:
 * 'products' must come before 'terms', because terms are attached by SKU to products already read
 * and filtered. Only Linux products with no pre-installed software are kept, and only price
 * dimensions whose description mentions On Demand. InstancesPricing then keeps a USD price only
 * for instance types with exactly one distinct price, and getInstanceTypePricing(region) downloads
 * and caches that result per region.
 */
package pl.beltenex.spotty.core.commons;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ec2PriceExtractor {

    private static final Logger log = LoggerFactory.getLogger(Ec2PriceExtractor.class);

    private final JsonFactory jsonFactory = new JsonFactory();
    private final String pricingUrl;
    /**
     * Keyed by pricingKey(region); an entry expires 60 minutes after it is written, and the next
     * request then downloads the offer file again.
     */
    private final Cache<String, InstancesPricing> cache = CacheBuilder.newBuilder()
        .expireAfterWrite(60, TimeUnit.MINUTES)
        .build();

    /**
     * The URL holds %s where the region goes.
     */
    public Ec2PriceExtractor(String pricingUrl) {
        this.pricingUrl = pricingUrl;
    }

    public List<Product> getProducts(InputStream in) throws IOException {
        List<Product> products = null;

        log.info("Reading product list form input stream");
        Stopwatch stopWatch = Stopwatch.createStarted();

        try (JsonParser jParser = jsonFactory.createParser(in)) {
            // getCurrentName is set on the field name token itself, so a match here fires before
            // the nested object is entered, which is where the read methods expect to start.
            while (jParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jParser.getCurrentName();
                if ("products".equals(fieldName)) {
                    products = readProducts(jParser, productFilter());
                } else if ("terms".equals(fieldName)) {
                    // Terms can only be attached to products that were already read, so a document
                    // with 'terms' first is rejected.
                    if (products == null) {
                        throw new IllegalStateException("Invalid json: object 'products' has to preceded object 'terms'");
                    }
                    readTermsForProducts(products, jParser);
                }
            }
        }

        if (products == null) {
            throw new IllegalStateException("Invalid json: missing object 'products'");
        }

        log.info("Product list processed in: {}", stopWatch.stop());

        return products;
    }

    /**
     * A product passes only when operatingSystem is linux and preInstalledSw is NA, both compared
     * case-insensitively; a product lacking either attribute is dropped, since
     * equalsIgnoreCase(null) is false.
     */
    private Predicate<Product> productFilter() {
        return product -> {
            String operatingSystem = product.getAttributes().get("operatingSystem");
            String preInstalledSw = product.getAttributes().get("preInstalledSw");

            return "linux".equalsIgnoreCase(operatingSystem) &&
                "NA".equalsIgnoreCase(preInstalledSw);
        };
    }


    public InstancesPricing getInstanceTypePricing(String region) throws IOException {

        // Holding the cache lock makes concurrent callers wait while one of them downloads and
        // parses, so a region is fetched at most once while its entry lives; the lock is shared by
        // all regions, so different regions also load one at a time.
        synchronized (cache) {
            InstancesPricing pricing = cache.getIfPresent(pricingKey(region));

            if (pricing != null) {
                return pricing;
            }

            // The offer stream is closed even when parsing throws; a failure leaves the cache
            // unchanged and the exception reaches the caller.
            try (InputStream in = latestOfferFile(region)) {
                cache.put(pricingKey(region), getInstanceTypePricing(in));
            }
        }

        return cache.getIfPresent(pricingKey(region));
    }


    /**
     * Parses the given stream directly, without reading or filling the cache.
     */
    public InstancesPricing getInstanceTypePricing(InputStream in) throws IOException {
        return new InstancesPricing(getProducts(in));
    }

    private static String pricingKey(String region) {
        return "pricing_" + region;
    }

    /**
     * The region is placed into the URL path unchanged. Each call opens a new stream, and
     * the caller must close it.
     */
    public InputStream latestOfferFile(String region) throws IOException {
        // pricingUrl must contain one %s; with region eu-west-1 and a path containing /%s/, for
        // example, the requested path contains /eu-west-1/.
        return new URL(
            String.format(pricingUrl, region)
        ).openStream();
    }

    /**
     * Keeps only string-valued members. On a FIELD_NAME token skipChildren does nothing, while on
     * a nested object or array it skips to the matching end, so numbers, booleans and nested
     * values are dropped.
     */
    private Map<String, String> readAttributes(JsonParser jParser) throws IOException {
        Map<String, String> map = Maps.newHashMap();

        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            if (jParser.getCurrentToken() == JsonToken.VALUE_STRING) {
                map.put(jParser.getCurrentName(), jParser.getText());
            } else {
                jParser.skipChildren();
            }
        }

        return map;
    }

    /**
     * Starts on the product's START_OBJECT and returns on its END_OBJECT. On the sku field it
     * steps onto the value; on attributes it steps onto the object and lets readAttributes consume
     * it whole. A product missing either field throws and ends the whole parse.
     */
    private Product readProduct(JsonParser jParser) throws IOException {
        String sku = null;
        Map<String, String> attributes = null;


        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            if ("sku".equals(jParser.getCurrentName())) {
                jParser.nextToken();
                sku = jParser.getText();
            }
            if ("attributes".equals(jParser.getCurrentName())) {
                jParser.nextToken();
                attributes = readAttributes(jParser);
            }
        }

        if (sku == null) {
            throw new IllegalStateException("Invalid json: no 'sku' attribute present in Product");
        }

        if (attributes == null) {
            throw new IllegalStateException("Invalid json: no 'attributes' object present in Product");
        }

        // Terms start as an empty mutable list that readTermsForProducts appends to later.
        return new Product(sku, attributes, Lists.newArrayList());
    }

    /**
     * The first nextToken moves from the 'products' field name onto its START_OBJECT. Each loop
     * pass then lands on a SKU key, and the inner nextToken steps onto that product's object
     * before readProduct reads it.
     */
    private List<Product> readProducts(JsonParser jParser, Predicate<Product> filter) throws IOException {
        List<Product> products = Lists.newArrayList();

        jParser.nextToken();

        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            jParser.nextToken();

            Product product = readProduct(jParser);
            // Filtered-out products are still parsed in full, which keeps the parser aligned with
            // the next SKU.
            if (filter.test(product)) {
                products.add(product);
            }
        }

        return products;
    }

    /**
     * Keeps string entries as text, e.g. USD mapped to 0.0116; values are not parsed as numbers.
     */
    private Map<String, String> readPricePerUnit(JsonParser jParser) throws IOException {
        Map<String, String> result = Maps.newHashMap();

        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            if (jParser.getCurrentToken() == JsonToken.VALUE_STRING) {
                result.put(jParser.getCurrentName(), jParser.getText());
            }
        }

        return result;
    }

    /**
     * Field names are matched case-insensitively and other members are skipped; unit, description
     * and pricePerUnit are all required, and a dimension missing one throws and ends the parse.
     */
    private Term.PriceDimension readPriceDimension(JsonParser jParser) throws IOException {
        String unit = null;
        String description = null;
        Map<String, String> pricePerUnit = null;

        jParser.nextToken();


        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            if (jParser.getCurrentToken() == JsonToken.FIELD_NAME) {

                if ("unit".equalsIgnoreCase(jParser.getCurrentName())) {
                    jParser.nextToken();
                    unit = jParser.getText();
                } else if ("description".equalsIgnoreCase(jParser.getCurrentName())) {
                    jParser.nextToken();
                    description = jParser.getText();
                } else if ("pricePerUnit".equalsIgnoreCase(jParser.getCurrentName())) {
                    jParser.nextToken();
                    pricePerUnit = readPricePerUnit(jParser);
                }

            } else {
                jParser.skipChildren();
            }
        }

        if (unit == null) {
            throw new IllegalStateException("Invalid json: no 'unit' attribute present in priceDescription's Term");
        }

        if (description == null) {
            throw new IllegalStateException("Invalid json: no 'description' attribute present in priceDescription's Term");
        }

        if (pricePerUnit == null) {
            throw new IllegalStateException("Invalid json: no 'pricePerUnit' object present in priceDescription's Term");
        }

        return new Term.PriceDimension(unit, description, pricePerUnit);
    }


    /**
     * Starts on the priceDimensions field name: the first nextToken reaches its START_OBJECT, then
     * each pass lands on a dimension key and steps onto that dimension's object.
     */
    private List<Term.PriceDimension> readPriceDimensions(JsonParser jParser) throws IOException {
        List<Term.PriceDimension> result = Lists.newArrayList();

        jParser.nextToken();

        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            jParser.nextToken();
            Term.PriceDimension pd = readPriceDimension(jParser);
            // The test is case-sensitive, and dimensions without On Demand are still fully parsed,
            // so a term can end up with an empty list.
            if (pd.getDescription().contains("On Demand")) {
                result.add(pd);
            }
        }

        return result;
    }

    /**
     * Starts on an offer-term key and steps onto its object. sku is taken from its string value
     * and priceDimensions from readPriceDimensions; other string members are ignored and nested
     * objects are skipped whole.
     */
    private Term readSubTerm(JsonParser jParser) throws IOException {
        String sku = null;
        List<Term.PriceDimension> priceDimensions = null;

        jParser.nextToken();

        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            if (jParser.getCurrentToken() == JsonToken.VALUE_STRING) {
                if ("sku".equals(jParser.getCurrentName())) {
                    sku = jParser.getText();
                }
            } else if (jParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                if ("priceDimensions".equals(jParser.getCurrentName())) {

                    priceDimensions = readPriceDimensions(jParser);
                }
            } else {
                jParser.skipChildren();
            }
        }


        if (sku == null) {
            throw new IllegalStateException("Invalid json: no 'sku' attribute present in Term");
        }

        if (priceDimensions == null) {
            throw new IllegalStateException("Invalid json: no 'priceDimensions' object present in Term");
        }

        return new Term(sku, priceDimensions);
    }

    /**
     * Indexes products by SKU; if two products share a SKU, the one later in the list receives the
     * terms.
     */
    private void readTermsForProducts(List<Product> products, JsonParser jParser) throws IOException {
        Map<String, Product> productMap = new HashMap<String, Product>();
        for (Product product : products) {
            productMap.put(product.getSku(), product);
        }


        // Enter the 'terms' object and the object of its first term type
        jParser.nextToken();
        jParser.nextToken();
        jParser.nextToken();


        // Outer loop: one pass per SKU key in the term-type object, stepping onto that SKU's
        // object. Inner loop: one pass per offer-term key, each read by readSubTerm. Only this
        // first term-type object is walked.
        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            jParser.nextToken();

            while (jParser.nextToken() != JsonToken.END_OBJECT) {

                Term term = readSubTerm(jParser);

                // A term is kept only if at least one On Demand dimension survived and its SKU
                // belongs to a product that passed the filter; other terms are parsed and dropped.
                if (!term.getPriceDimensions().isEmpty() && productMap.containsKey(term.getSku())) {
                    productMap.get(term.getSku()).getTerms().add(term);
                }

            }

        }

    }


    /**
     * Map from instance type to a single USD price kept as text; getPrice returns null for any
     * type without exactly one price.
     */
    public static class InstancesPricing {
        private final Map<String, String> pricing;

        /**
         * Stores the given map as passed, without copying; used by fromMap and empty.
         */
        private InstancesPricing(Map<String, String> pricing) {
            this.pricing = pricing;
        }

        /**
         * Example: two t2.micro products both priced 0.0116 collapse to one price, which is kept.
         * Priced 0.0116 and 0.0120, they give two, and the type is left out with a log line. A
         * type whose products have no terms has an empty set and is left out silently.
         */
        public InstancesPricing(List<Product> products) {
            pricing = Maps.newHashMap();

            for (Map.Entry<String, Set<String>> entry : asMap(products).entrySet()) {
                Set<String> prices = entry.getValue();
                if (prices.size() == 1) {
                    pricing.put(entry.getKey(), prices.iterator().next());
                }

                if (prices.size() > 1) {
                    log.info("More than one pricing: {} for instanceType: {}, pricing won't be available", prices, entry.getKey());
                }
            }
        }

        /**
         * Groups USD prices by the instanceType attribute, which may be null and then forms a null
         * key. computeIfAbsent ensures compute always receives a set to union with. A product
         * without terms registers an empty set only when its type has no entry yet, so it never
         * hides prices from other products.
         */
        private Map<String, Set<String>> asMap(List<Product> products) {
            Map<String, Set<String>> result = Maps.newHashMap();

            for (Product product : products) {
                String instanceType = product.getAttributes().get("instanceType");

                if (!product.getTerms().isEmpty()) {
                    result.computeIfAbsent(instanceType, k -> Sets.newHashSet());
                    result.compute(instanceType, (k, v) -> Sets.union(v, product.priceDescription()));
                } else {
                    log.debug("No pricing for product: {}", product.getSku());
                    if (!result.containsKey(instanceType)) {
                        result.put(instanceType, Collections.emptySet());
                    }
                }
            }

            return result;
        }

        public Map<String, String> getPricing() {
            return pricing;
        }

        public String getPrice(String instanceType) {
            return pricing.get(instanceType);
        }

        public static InstancesPricing empty() {
            return fromMap(Collections.emptyMap());
        }

        public static InstancesPricing fromMap(Map<String, String> pricing) {
            return new InstancesPricing(pricing);
        }
    }


    /**
     * Prices of one product SKU as read from one offer term.
     */
    public static class Term {
        private final String sku;
        private final List<PriceDimension> priceDimensions;

        /**
         * One rate within a term: its unit, its description and its price per currency code, kept
         * as text.
         */
        static class PriceDimension {
            private final String unit;
            private final String description;
            private final Map<String, String> pricePerUnit;

            public PriceDimension(String unit, String description, Map<String, String> pricePerUnit) {
                this.unit = unit;
                this.description = description;
                this.pricePerUnit = pricePerUnit;
            }

            public String getUnit() {
                return unit;
            }

            public String getDescription() {
                return description;
            }

            public Map<String, String> getPricePerUnit() {
                return pricePerUnit;
            }

            @Override
            public String toString() {
                return ReflectionToStringBuilder.toString(this);
            }
        }

        public Term(String sku, List<PriceDimension> priceDimensions) {
            this.sku = sku;
            this.priceDimensions = priceDimensions;
        }

        public List<PriceDimension> getPriceDimensions() {
            return priceDimensions;
        }

        public String getSku() {
            return sku;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }
    }

    public static class Product {
        private final String sku;
        private final Map<String, String> attributes;
        private final List<Term> terms;

        public Product(String sku, Map<String, String> attributes, List<Term> terms) {
            this.sku = sku;
            this.attributes = attributes;
            this.terms = terms;
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }

        public String getSku() {
            return sku;
        }

        public List<Term> getTerms() {
            return terms;
        }

        /**
         * Collects the USD entry of every price dimension in every term, dropping dimensions
         * without one; equal prices collapse because the result is a set.
         */
        public Set<String> priceDescription() {
            return terms.stream()
                .flatMap(t -> t.getPriceDimensions().stream())
                .map(pd -> pd.getPricePerUnit().getOrDefault("USD", null))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }
    }

}
