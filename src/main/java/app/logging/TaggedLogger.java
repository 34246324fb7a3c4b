/*
 * Logs to one tag through android.util.Log, putting a prefix built in the constructor before each
 * message. Arguments are applied with String.format in Locale.US, but only when some are given.
 * The constructor caches the lowest level Log.isLoggable accepts for the tag, and isLoggable
 * compares against that cached value. Only debug and verbose check it; info, warn, error and wtf
 * always call Log.
 */
package app.logging;

import android.util.Log;

import com.google.android.gms.common.internal.GmsLogger;

import java.util.Locale;

/**
 * Logs to one tag, with an optional "[a,b] " prefix before each message.
 * <p/>
 * The lowest loggable level of the tag is read once, when the logger is created.
 */
public class TaggedLogger {

  private final String tag;
  private final String prefix;
  private final int level;
  private final GmsLogger delegate;

  public TaggedLogger(String tag, String... prefixes) {
    String nullableLogPrefix;
    if (prefixes.length == 0) {
      nullableLogPrefix = "";
    } else {
      StringBuilder logPrefix = new StringBuilder();
      logPrefix.append('[');
      for (String prefix : prefixes) {
        // A length above 1 means something follows the '[', so every prefix but the first gets a
        // comma: ("a","b") gives "[a,b] ". An empty first prefix suppresses the next comma:
        // ("","b") gives "[b] ".
        if (logPrefix.length() > 1) {
          logPrefix.append(",");
        }
        logPrefix.append(prefix);
      }
      logPrefix.append("] ");
      nullableLogPrefix = logPrefix.toString();
    }
    this.prefix = nullableLogPrefix;

    this.tag = tag;
    this.delegate = new GmsLogger(tag);
    int finalLevel;
    // If no level is loggable, the loop exits with ASSERT + 1, so isLoggable is false for every
    // severity.
    for (finalLevel = Log.VERBOSE; finalLevel <= Log.ASSERT; finalLevel++) {
      if (Log.isLoggable(this.tag, finalLevel)) break;
    }
    this.level = finalLevel;
  }

  public void debug(String message, Object... args) {
    if (isLoggable(Log.DEBUG)) {
      Log.d(tag, format(message, args));
    }
  }

  public void errorWithCause(String message, Throwable reason, Object... args) {
    Log.e(tag, format(message, args), reason);
  }

  public void error(String message, Object... args) {
    Log.e(tag, format(message, args));
  }

  protected String format(String rawMessage, Object... args) {
    String message = rawMessage;
    // With no args the message is used verbatim, so a literal '%' in it is never parsed as a
    // format specifier.
    if (args != null && args.length > 0) {
      message = String.format(Locale.US, rawMessage, args);
    }
    // With no prefixes the prefix is "", so the message comes back unchanged.
    return prefix.concat(message);
  }

  public void info(String message, Object... args) {
    Log.i(tag, format(message, args));
  }

  public boolean isLoggable(int severity) {
    // Example: a cached level of DEBUG (3) rejects VERBOSE (2) and accepts INFO (4).
    return this.level <= severity;
  }

  public void verbose(String message, Object... args) {
    if (isLoggable(Log.VERBOSE)) {
      Log.v(tag, format(message, args));
    }
  }

  public void warn(String message, Object... args) {
    Log.w(tag, format(message, args));
  }

  public void wtfWithCause(String message, Throwable reason, Object... args) {
    Log.wtf(tag, format(message, args), reason);
  }

  public void wtf(Throwable reason) {
    Log.wtf(tag, reason);
  }
}
