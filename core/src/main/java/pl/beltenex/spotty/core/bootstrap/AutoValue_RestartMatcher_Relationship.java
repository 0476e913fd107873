/*
 * Immutable parent/child pair of strings implementing RestartMatcher.Relationship. Both values are
 * required and compared by value.
 */
package pl.beltenex.spotty.core.bootstrap;

final class AutoValue_RestartMatcher_Relationship extends RestartMatcher.Relationship {

  private final String parent;
  private final String child;

  AutoValue_RestartMatcher_Relationship(
      String parent,
      String child) {
    if (parent == null) {
      throw new NullPointerException("Null parent");
    }
    this.parent = parent;
    if (child == null) {
      throw new NullPointerException("Null child");
    }
    this.child = child;
  }

  @Override
  String parent() {
    return parent;
  }

  @Override
  String child() {
    return child;
  }

  @Override
  public String toString() {
    return "Relationship{"
        + "parent=" + parent + ", "
        + "child=" + child
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RestartMatcher.Relationship) {
      RestartMatcher.Relationship that = (RestartMatcher.Relationship) o;
      // Order matters: (a, b) and (b, a) are different relationships because parent is compared
      // only with parent and child only with child.
      return (this.parent.equals(that.parent()))
           && (this.child.equals(that.child()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash is order-dependent as well, so a swapped pair usually lands in a different bucket.
    int h = 1;
    h *= 1000003;
    h ^= this.parent.hashCode();
    h *= 1000003;
    h ^= this.child.hashCode();
    return h;
  }

}
