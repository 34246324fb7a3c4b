/*
 * Answers every path of the onboarding host with error code 1 and a message that names the path.
 */
package app.ble

import io.flutter.plugin.common.MethodChannel.Result

/** The "onboarding" host of the Matter channel: no operation of it is handled here, each path gets the plugin's error. */
object OnboardingHandler {
  fun handleMethodCall(path: String, argsJson: String, result: Result) {
    result.error("1", "Unable handle onboarding$path", "")
  }
}
