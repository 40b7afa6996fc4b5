/*
 * Holds the fixed texts and icons that MainActivity draws in its dialogs, buttons and navigation
 * bar, each built once when the object first loads and reused from then on. Entries come in two
 * shapes. Button contents are composable RowScope lambdas, handed as the content argument of
 * TextButton or Button. Titles, dialog bodies and navigation items are wrapped by
 * composableLambdaInstance and cast to Function2<Composer, Int, Unit>, which MainActivity invokes
 * itself with currentComposer and 0. Each wrapped entry passes its own integer key and false as
 * the first two arguments. Nothing here reads state, so the same object serves every screen.
 */
package com.evmevik.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// The RowScope entries (button contents) are plain composable lambdas: cast from
// composableLambdaInstance to Function3 they fail Kotlin's arity check when this object loads.
// The name has no '$': the Compose compiler makes a class ComposableSingletons$MainActivityKt
// of MainActivity.kt's own lambdas.
/**
 * Each lambda here captures nothing, so one instance per object can serve every composition. The
 * suppression covers the casts below, whose target types are not checked at runtime.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsMainActivity {
    // Cache lambdas as Compose singletons
    internal val sendCrashReportLabel: @Composable RowScope.() -> Unit = {
            Text("Send crash report")
        }
    /**
     * Its button, like the one for sendCrashReportLabel, deletes the stored crash file, so the
     * crash prompt appears once whichever is chosen.
     */
    internal val continueWithoutSendingLabel: @Composable RowScope.() -> Unit = {
            Text("Continue without sending")
        }
    /**
     * Shown only in debuggable builds, and only when the Error state carries debug info.
     */
    internal val debugCopyRawTextLabel: @Composable RowScope.() -> Unit = {
            Text("[DEBUG] Copy raw text")
        }
    internal val updateLabel: @Composable RowScope.() -> Unit = {
            Text("Update")
        }
    /**
     * Replaces updateLabel in the update dialog's confirm button while the download state is
     * Failed; both start the same download.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
            Text("Retry")
        }
    /**
     * Dismiss button of the update dialog: it only hides the dialog and leaves the offered update
     * held.
     */
    internal val laterLabel: @Composable RowScope.() -> Unit = {
            Text("Later")
        }
    /**
     * Entries with no receiver use the (Composer, Int) -> Unit shape. Assigning one to a slot that
     * expects a RowScope receiver, or the reverse, fails at invocation rather than at the
     * assignment.
     */
    internal val updateAvailableTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1745760763, false, @Composable {
            Text("Update available")
        }) as Function2<Composer, Int, Unit>
    /**
     * Drawn only when PhoneEntry receives a non-null skip, which MainActivity passes for
     * debuggable builds; pressing it shows the signed-in screens without verification.
     */
    internal val debugSkipToChatListLabel: @Composable RowScope.() -> Unit = {
            Text("[DEBUG] Skip to chat list")
        }
    internal val verifyMyNumberLabel: @Composable RowScope.() -> Unit = {
            Text("Verify my number")
        }
    internal val allowLabel: @Composable RowScope.() -> Unit = {
            Text("Allow")
        }
    internal val skipLabel: @Composable RowScope.() -> Unit = {
            Text("Skip")
        }
    internal val oneMoreStepTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1809225725, false, @Composable {
            Text("One more step")
        }) as Function2<Composer, Int, Unit>
    /**
     * Body of onboarding step 2, whose single button opens the battery settings screen; the result
     * of that screen moves onboarding to step 3.
     */
    internal val runInBackgroundText: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-146921188, false, @Composable {
            Text("To make sure you never miss a message, please allow Hala to run in the background on the next screen.")
        }) as Function2<Composer, Int, Unit>
    internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
            Text("Open Settings")
        }
    internal val doneLabel: @Composable RowScope.() -> Unit = {
            Text("Done")
        }
    internal val almostDoneTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(329371508, false, @Composable {
            Text("Almost done")
        }) as Function2<Composer, Int, Unit>
    /**
     * Body of the last onboarding step; its only button, doneLabel, records that onboarding is
     * finished.
     */
    internal val autostartText: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1667863763, false, @Composable {
            Text("Some phones have an extra \"Autostart\" setting. If you'd like, you can also check Settings > Apps > Hala for an \"Autostart\" or \"Auto-launch\" option and turn it on. This is optional.")
        }) as Function2<Composer, Int, Unit>
    internal val showDebugInfoLabel: @Composable RowScope.() -> Unit = {
            Text("Show debug info")
        }
    internal val closeLabel: @Composable RowScope.() -> Unit = {
            Text("Close")
        }
    /**
     * Its button clears the stored onboarding flag and restarts onboarding at step 1.
     */
    internal val resetOnboardingLabel: @Composable RowScope.() -> Unit = {
            Text("Reset onboarding")
        }
    /**
     * Its button reads the push log that HalaMessagingService appends to, or shows a placeholder
     * when the file does not exist.
     */
    internal val viewFcmLogLabel: @Composable RowScope.() -> Unit = {
            Text("View FCM log")
        }
    internal val debugInfoTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(763273601, false, @Composable {
            Text("Debug info")
        }) as Function2<Composer, Int, Unit>
    internal val chatsTabIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1816036532, false, @Composable {
            // The second argument is the icon's content description for accessibility. It repeats
            // the label held by the next entry, so renaming one without the other leaves the
            // spoken and visible text out of step.
            Icon(Icons.AutoMirrored.Filled.Chat, "Chats")
        }) as Function2<Composer, Int, Unit>
    internal val chatsTabLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-263601687, false, @Composable {
            Text("Chats")
        }) as Function2<Composer, Int, Unit>
    internal val businessTabIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1896985475, false, @Composable {
            Icon(Icons.Filled.Info, "Business")
        }) as Function2<Composer, Int, Unit>
    internal val businessTabLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-861747488, false, @Composable {
            Text("Business")
        }) as Function2<Composer, Int, Unit>
    internal val settingsTabIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-915958396, false, @Composable {
            // Icon and label are separate entries because an icon slot and a label slot are each
            // given their own lambda. The "Settings" text also appears in both.
            Icon(Icons.Filled.Settings, "Settings")
        }) as Function2<Composer, Int, Unit>
    internal val settingsTabLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(620275937, false, @Composable {
            Text("Settings")
        }) as Function2<Composer, Int, Unit>
    internal val newChatIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(209728964, false, @Composable {
            // Drawn in the floating action button, which appears only on the Chats tab and opens
            // the contact picker.
            Icon(Icons.Filled.Add, "New chat")
        }) as Function2<Composer, Int, Unit>
    internal val gotItLabel: @Composable RowScope.() -> Unit = {
            Text("Got it")
        }
    /**
     * Title of the announcement dialog, which ignores outside taps and back, so the gotItLabel
     * button is the only way to close it.
     */
    internal val halaSupportTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1056712642, false, @Composable {
            Text("Hala Support")
        }) as Function2<Composer, Int, Unit>
}
