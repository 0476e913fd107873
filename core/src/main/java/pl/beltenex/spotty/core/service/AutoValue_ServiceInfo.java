/*
 * Immutable value implementation of ServiceInfo, holding a name, optional group names, a size
 * limit, a frozen flag and a list of child infos. Instances come only through the nested Builder,
 * whose build checks that name and subServices are set; the other fields may be null. equals and
 * hashCode cover all six fields, so two infos match only when their whole child lists match too.
 */
package pl.beltenex.spotty.core.service;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_ServiceInfo extends ServiceInfo {

  private final String name;

  private final String onDemandGroup;

  private final String spotGroup;

  private final Integer maxSize;

  private final Boolean frozen;

  /**
   * Kept exactly as passed in; the constructor makes no copy, so the caller's list and this
   * instance share it.
   */
  private final List<ServiceInfo> subServices;

  private AutoValue_ServiceInfo(
      String name,
      @Nullable String onDemandGroup,
      @Nullable String spotGroup,
      @Nullable Integer maxSize,
      @Nullable Boolean frozen,
      List<ServiceInfo> subServices) {
    this.name = name;
    this.onDemandGroup = onDemandGroup;
    this.spotGroup = spotGroup;
    this.maxSize = maxSize;
    this.frozen = frozen;
    this.subServices = subServices;
  }

  @Override
  public String name() {
    return name;
  }

  @Nullable
  @Override
  public String onDemandGroup() {
    return onDemandGroup;
  }

  @Nullable
  @Override
  public String spotGroup() {
    return spotGroup;
  }

  @Nullable
  @Override
  public Integer maxSize() {
    return maxSize;
  }

  @Nullable
  @Override
  public Boolean frozen() {
    return frozen;
  }

  @Override
  public List<ServiceInfo> subServices() {
    return subServices;
  }

  @Override
  public String toString() {
    return "ServiceInfo{"
        + "name=" + name + ", "
        + "onDemandGroup=" + onDemandGroup + ", "
        + "spotGroup=" + spotGroup + ", "
        + "maxSize=" + maxSize + ", "
        + "frozen=" + frozen + ", "
        + "subServices=" + subServices
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ServiceInfo, not only this class, by comparing through the accessors.
    if (o instanceof ServiceInfo) {
      ServiceInfo that = (ServiceInfo) o;
      // name and subServices are dereferenced without null checks, relying on build having
      // rejected nulls. The optional fields count as equal only when both are null or both are
      // equal.
      return this.name.equals(that.name())
          && (this.onDemandGroup == null ? that.onDemandGroup() == null : this.onDemandGroup.equals(that.onDemandGroup()))
          && (this.spotGroup == null ? that.spotGroup() == null : this.spotGroup.equals(that.spotGroup()))
          && (this.maxSize == null ? that.maxSize() == null : this.maxSize.equals(that.maxSize()))
          && (this.frozen == null ? that.frozen() == null : this.frozen.equals(that.frozen()))
          && this.subServices.equals(that.subServices());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field in declaration order multiplies by the constant and XORs in
    // that field's hash, with null optional fields contributing 0. The field order therefore
    // affects the result.
    int h = 1;
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= (onDemandGroup == null) ? 0 : this.onDemandGroup.hashCode();
    h *= 1000003;
    h ^= (spotGroup == null) ? 0 : this.spotGroup.hashCode();
    h *= 1000003;
    h ^= (maxSize == null) ? 0 : this.maxSize.hashCode();
    h *= 1000003;
    h ^= (frozen == null) ? 0 : this.frozen.hashCode();
    h *= 1000003;
    h ^= this.subServices.hashCode();
    return h;
  }

  /**
   * Mutable and unchecked until build, so setters may be called in any order and repeated, with
   * the last value winning.
   */
  static final class Builder extends ServiceInfo.Builder {
    private String name;
    private String onDemandGroup;
    private String spotGroup;
    private Integer maxSize;
    private Boolean frozen;
    private List<ServiceInfo> subServices;
    Builder() {
    }
    /**
     * Seeds every field from an existing info so callers can change a few and rebuild. The child
     * list is shared with the source, not copied.
     */
    Builder(ServiceInfo source) {
      this.name = source.name();
      this.onDemandGroup = source.onDemandGroup();
      this.spotGroup = source.spotGroup();
      this.maxSize = source.maxSize();
      this.frozen = source.frozen();
      this.subServices = source.subServices();
    }
    @Override
    public ServiceInfo.Builder name(String name) {
      this.name = name;
      return this;
    }
    @Override
    public ServiceInfo.Builder onDemandGroup(@Nullable String onDemandGroup) {
      this.onDemandGroup = onDemandGroup;
      return this;
    }
    @Override
    public ServiceInfo.Builder spotGroup(@Nullable String spotGroup) {
      this.spotGroup = spotGroup;
      return this;
    }
    @Override
    public ServiceInfo.Builder maxSize(@Nullable Integer maxSize) {
      this.maxSize = maxSize;
      return this;
    }
    @Override
    public ServiceInfo.Builder frozen(@Nullable Boolean frozen) {
      this.frozen = frozen;
      return this;
    }
    @Override
    public ServiceInfo.Builder subServices(List<ServiceInfo> subServices) {
      this.subServices = subServices;
      return this;
    }
    @Override
    public ServiceInfo build() {
      // Collects the names of all absent required fields before failing, so one exception reports
      // them together. For example, with both unset the message reads "Missing required
      // properties: name subServices".
      String missing = "";
      if (this.name == null) {
        missing += " name";
      }
      if (this.subServices == null) {
        missing += " subServices";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ServiceInfo(
          this.name,
          this.onDemandGroup,
          this.spotGroup,
          this.maxSize,
          this.frozen,
          this.subServices);
    }
  }

}
