/*
 * Immutable, value-compared implementation of GroupSizes that stores the three sizes, plus the
 * builder that GroupSizes hands out for creating and copying them.
 */
package pl.beltenex.spotty.core.model;

final class AutoValue_GroupSizes extends GroupSizes {

  private final int min;
  private final int desired;
  private final int max;

  private AutoValue_GroupSizes(
      int min,
      int desired,
      int max) {
    this.min = min;
    this.desired = desired;
    this.max = max;
  }

  @Override
  public int min() {
    return min;
  }

  @Override
  public int desired() {
    return desired;
  }

  @Override
  public int max() {
    return max;
  }

  @Override
  public String toString() {
    return "GroupSizes{"
        + "min=" + min + ", "
        + "desired=" + desired + ", "
        + "max=" + max
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any GroupSizes with the same min, desired and max is equal, not only an instance of this
    // class.
    if (o instanceof GroupSizes) {
      GroupSizes that = (GroupSizes) o;
      return (this.min == that.min())
           && (this.desired == that.desired())
           && (this.max == that.max());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in each field in order, so the same numbers in another order,
    // such as 1,2,3 versus 3,2,1, usually hash differently; overflow simply wraps.
    int h = 1;
    h *= 1000003;
    h ^= min;
    h *= 1000003;
    h ^= desired;
    h *= 1000003;
    h ^= max;
    return h;
  }

  @Override
  public GroupSizes.Builder toBuilder() {
    return new AutoValue_GroupSizes.Builder(this);
  }

  /**
   * The boxed Integer fields stay null until set, which is how build tells a missing size from a
   * zero.
   */
  static final class Builder extends GroupSizes.Builder {
    private Integer min;
    private Integer desired;
    private Integer max;
    Builder() {
    }
    /**
     * Copies every size, so a builder from toBuilder can always be built after one value is
     * changed.
     */
    Builder(GroupSizes source) {
      this.min = source.min();
      this.desired = source.desired();
      this.max = source.max();
    }
    @Override
    public GroupSizes.Builder min(int min) {
      this.min = min;
      return this;
    }
    @Override
    public GroupSizes.Builder desired(int desired) {
      this.desired = desired;
      return this;
    }
    @Override
    public GroupSizes.Builder max(int max) {
      this.max = max;
      return this;
    }
    @Override
    public GroupSizes build() {
      // Collects every missing name before failing; with only min set, the message reads "Missing
      // required properties: desired max".
      String missing = "";
      if (min == null) {
        missing += " min";
      }
      if (desired == null) {
        missing += " desired";
      }
      if (max == null) {
        missing += " max";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GroupSizes(
          this.min,
          this.desired,
          this.max);
    }
  }

}
