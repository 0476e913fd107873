/*
 * Concrete immutable Entry. The constructor rejects a null in any field, equals compares all three
 * fields by value against any ActionLogger.Entry, and hashCode mixes the three hashes in a fixed
 * order.
 */
package pl.beltenex.spotty.core.logging;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;

final class AutoValue_ActionLogger_Entry extends ActionLogger.Entry {

  private final String service;

  private final Instant createdAt;

  private final Action action;

  /**
   * Fields are checked in declaration order, so with several nulls the message names the first
   * one.
   */
  AutoValue_ActionLogger_Entry(
      String service,
      Instant createdAt,
      Action action) {
    if (service == null) {
      throw new NullPointerException("Null service");
    }
    this.service = service;
    if (createdAt == null) {
      throw new NullPointerException("Null createdAt");
    }
    this.createdAt = createdAt;
    if (action == null) {
      throw new NullPointerException("Null action");
    }
    this.action = action;
  }

  @Override
  String service() {
    return service;
  }

  /**
   * The Utils serializer pair is declared here as well as on ActionLogger.Entry's abstract
   * accessor.
   */
  @JsonSerialize(using = Utils.InstantToStringSerializer.class)
  @JsonDeserialize(using = Utils.InstantFromStringDeserializer.class)
  @Override
  Instant createdAt() {
    return createdAt;
  }

  @Override
  Action action() {
    return action;
  }

  @Override
  public String toString() {
    return "Entry{"
        + "service=" + service + ", "
        + "createdAt=" + createdAt + ", "
        + "action=" + action
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The comparison goes through the other object's accessors, so it works with any Entry, not
    // only this class.
    if (o instanceof ActionLogger.Entry) {
      ActionLogger.Entry that = (ActionLogger.Entry) o;
      return (this.service.equals(that.service()))
           && (this.createdAt.equals(that.createdAt()))
           && (this.action.equals(that.action()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in one field's hash, so swapping field values
    // changes the result while equal entries always hash alike.
    int h = 1;
    h *= 1000003;
    h ^= this.service.hashCode();
    h *= 1000003;
    h ^= this.createdAt.hashCode();
    h *= 1000003;
    h ^= this.action.hashCode();
    return h;
  }

}
