/*
 * Concrete immutable LogEntry that pairs a source label with an ActionLogger.Entry, with null
 * checks, value equality and a hash over both fields.
 */
package pl.beltenex.spotty.core.logging;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

final class AutoValue_LogEntry extends LogEntry {

  private final String source;

  private final ActionLogger.Entry entry;

  AutoValue_LogEntry(
      String source,
      ActionLogger.Entry entry) {
    // Both fields are required; a null source or entry throws NullPointerException with that
    // field's name.
    if (source == null) {
      throw new NullPointerException("Null source");
    }
    this.source = source;
    if (entry == null) {
      throw new NullPointerException("Null entry");
    }
    this.entry = entry;
  }

  @Override
  String source() {
    return source;
  }

  @JsonUnwrapped
  @Override
  ActionLogger.Entry entry() {
    return entry;
  }

  @Override
  public String toString() {
    return "LogEntry{"
        + "source=" + source + ", "
        + "entry=" + entry
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LogEntry) {
      LogEntry that = (LogEntry) o;
      return (this.source.equals(that.source()))
           && (this.entry.equals(that.entry()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same multiply-by-1000003 and XOR scheme as the Entry hash, applied to source and then to
    // entry.
    int h = 1;
    h *= 1000003;
    h ^= this.source.hashCode();
    h *= 1000003;
    h ^= this.entry.hashCode();
    return h;
  }

}
