/*
 * Accepts MOMLError reports, drops suppressed ones, and holds at most one pending error at a time.
 * A kept error gets a description from ErrorDescriptionMap when it has none, is added to errors
 * and logged, and an ErrorDisplayTask is posted to the handler after 500 ms. ErrorDialogListener
 * later empties the list.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.util.MOMLMisc;

public final class ErrorReporter {
MOMLContext momlContext;
/**
 * Filled on first use from the application's suppress filter split on '|', so later changes to
 * that setting are not seen.
 */
private String suppressFilters[];
private boolean suppressed;
String logTag = "MOMLError";
ArrayList errors = new ArrayList();
private Handler handler = new Handler();
private Runnable clearTask = new ErrorDisplayTask(this);

public ErrorReporter(final MOMLContext momlContext) {
  this.momlContext = momlContext;
}

private boolean isSuppressed(final String errorCode) {
  if (this.suppressed) {
    return true;
  }

  if (this.suppressFilters == null) {
    this.suppressFilters = this.momlContext.getApplicationInfo().getSuppressErrorFilter().split("\\|");
  }

  for (int i = 0; i < this.suppressFilters.length; i++) {
    // "all" suppresses every code; other entries must equal the code exactly, e.g.
    // "network|script" suppresses "network" but not "script.syntax".
    if (this.suppressFilters[i].equals("all")) {
      return true;
    }

    if (this.suppressFilters[i].equals(errorCode)) {
      return true;
    }
  }

  return false;
}

private static String localizeError(final String errorcode) {
  String r = null;
  r = (String) ErrorDescriptionMap.getInstance().get(errorcode);
  if (r == null) {
    r = errorcode;
  }
  return r;
}

public final int reportDeprecated(final String method, final String replace) {
  return this.reportError(new MOMLError("deprecated", null, "\"" + method + "\" is deprecated, use \"" + replace + "\"."));
}

/**
 * Queues the error for display unless it is suppressed or another error is pending.
 */
public final int reportError(final MOMLError error) {
  if (isSuppressed(error.getErrorCode())) {
    return 0;
  }

  if (this.errors.size() > 0) { // keep the pending error until it is displayed
    return 0;
  }

  if (!MOMLMisc.isNotEmpty(error.getErrorDesc())) {
    error.setErrorDesc(localizeError(error.getErrorCode()));
  }

  this.errors.add(error);

  this.handler.postDelayed(this.clearTask, 500);

  Log2.log(this.logTag, "setError: errorCode:" + error.getErrorCode() + ", errorDesc:" + error.getErrorDesc() + ", errorDetail:" + error.getErrorDetail() + " , size: " + this.errors.size());

  // 1 means the error was queued; both drop paths return 0.
  return 1;
}

/**
 * Returns the previous flag so a caller can restore it afterwards.
 */
public final boolean setSuppressed(final boolean suppressed) {
  final boolean ret = this.suppressed;
  this.suppressed = suppressed;
  return ret;
}
}
