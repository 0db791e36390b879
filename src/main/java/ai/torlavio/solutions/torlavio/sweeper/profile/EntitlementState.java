package ai.torlavio.solutions.torlavio.sweeper.profile;

import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;

import lombok.extern.slf4j.Slf4j;

/**
 * What is switched on at startup, worked out from a decoded {@link Entitlements}.
 *
 * @param historyGranted whether the history is on.
 * @param projectListGranted whether the project list is on.
 */
@Slf4j
public record EntitlementState(boolean historyGranted, boolean projectListGranted) {

  public static EntitlementState fromEntitlements(Entitlements entitlements) {
    EntitlementState state = compute(entitlements);
    log.info(
        "Startup: licence grants {} {}, {} {}.",
        Entitlement.HISTORY.token(),
        onOff(state.historyGranted()),
        Entitlement.PROJECT_LIST.token(),
        onOff(state.projectListGranted()));
    return state;
  }

  static EntitlementState compute(Entitlements entitlements) {
    // No entitlements leaves everything off.
    if (entitlements == null) {
      return new EntitlementState(false, false);
    }
    boolean projectList = entitlements.has(Entitlement.PROJECT_LIST);
    boolean history = entitlements.has(Entitlement.HISTORY);
    // The project list implies the history, so the state is never project list on with history
    // off.
    if (projectList && !history) {
      // The project list brings the history with it.
      log.info(
          "{} is granted, so {} comes with it \u2014 a project is where the history lives.",
          Entitlement.PROJECT_LIST.token(),
          Entitlement.HISTORY.token());
      history = true;
    }
    return new EntitlementState(history, projectList);
  }

  private static String onOff(boolean value) {
    return value ? "on" : "off";
  }
}
