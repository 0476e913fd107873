/*
 * Holds an action's type, description and reason, each of which must be non-null. The constructor
 * checks the fields in declaration order and throws on the first null. Because of that check,
 * equals and hashCode can use every field without null checks.
 */
package pl.beltenex.spotty.core.logging;

/**
 * Immutable Action; all three values are required.
 */
final class AutoValue_Action extends Action {

  private final ActionType type;
  private final String description;
  private final String reason;

  /**
   * A null description with a valid type throws "Null description"; the reason is never checked in
   * that case.
   */
  AutoValue_Action(
      ActionType type,
      String description,
      String reason) {
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (description == null) {
      throw new NullPointerException("Null description");
    }
    this.description = description;
    if (reason == null) {
      throw new NullPointerException("Null reason");
    }
    this.reason = reason;
  }

  @Override
  ActionType type() {
    return type;
  }

  @Override
  String description() {
    return description;
  }

  @Override
  String reason() {
    return reason;
  }

  @Override
  public String toString() {
    return "Action{"
        + "type=" + type + ", "
        + "description=" + description + ", "
        + "reason=" + reason
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any Action is accepted and compared through its accessors, so an instance of another Action
    // subclass with the same three values is equal to this one.
    if (o instanceof Action) {
      Action that = (Action) o;
      return (this.type.equals(that.type()))
           && (this.description.equals(that.description()))
           && (this.reason.equals(that.reason()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts from 1 and, for each field in the order equals uses, multiplies by a fixed constant
    // and XORs in the field's hash. Equal actions therefore get equal hashes.
    int h = 1;
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= this.description.hashCode();
    h *= 1000003;
    h ^= this.reason.hashCode();
    return h;
  }

}
