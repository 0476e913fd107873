/*
 * Immutable value implementation of InitRequest holding a service name, a spot price, a maximum
 * size and a map of other string settings. equals and hashCode cover all four fields, and equals
 * accepts any InitRequest by comparing through its accessors.
 */
package pl.beltenex.spotty.core.bootstrap;

import java.math.BigDecimal;
import java.util.Map;

final class AutoValue_InitRequest extends InitRequest {

  private final String serviceName;
  private final BigDecimal spotPrice;
  private final int maxSize;
  private final Map<String, String> other;

  /**
   * The checks run in field order, so the first null argument names itself in the exception.
   * maxSize is primitive and needs no check. The map reference is stored as given, so later
   * changes to the caller's map show through other().
   */
  AutoValue_InitRequest(
      String serviceName,
      BigDecimal spotPrice,
      int maxSize,
      Map<String, String> other) {
    if (serviceName == null) {
      throw new NullPointerException("Null serviceName");
    }
    this.serviceName = serviceName;
    if (spotPrice == null) {
      throw new NullPointerException("Null spotPrice");
    }
    this.spotPrice = spotPrice;
    this.maxSize = maxSize;
    if (other == null) {
      throw new NullPointerException("Null other");
    }
    this.other = other;
  }

  @Override
  public String serviceName() {
    return serviceName;
  }

  @Override
  public BigDecimal spotPrice() {
    return spotPrice;
  }

  @Override
  public int maxSize() {
    return maxSize;
  }

  @Override
  public Map<String, String> other() {
    return other;
  }

  @Override
  public String toString() {
    return "InitRequest{"
        + "serviceName=" + serviceName + ", "
        + "spotPrice=" + spotPrice + ", "
        + "maxSize=" + maxSize + ", "
        + "other=" + other
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InitRequest) {
      InitRequest that = (InitRequest) o;
      // spotPrice uses BigDecimal.equals, which also compares scale, so requests with 1.5 and 1.50
      // are not equal.
      return (this.serviceName.equals(that.serviceName()))
           && (this.spotPrice.equals(that.spotPrice()))
           && (this.maxSize == that.maxSize())
           && (this.other.equals(that.other()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in the next field, so field order affects the
    // result. It uses the same fields as equals, including BigDecimal's scale-sensitive hash, so
    // equal requests always hash alike.
    int h = 1;
    h *= 1000003;
    h ^= this.serviceName.hashCode();
    h *= 1000003;
    h ^= this.spotPrice.hashCode();
    h *= 1000003;
    h ^= this.maxSize;
    h *= 1000003;
    h ^= this.other.hashCode();
    return h;
  }

}
