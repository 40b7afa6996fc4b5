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
object ComposableSingletons_MainActivityKt {
    // Cache lambdas as Compose singletons
    internal val `lambda$_1578710626`: @Composable RowScope.() -> Unit = {
            Text("Send crash report")
        }
    internal val `lambda$_767991125`: @Composable RowScope.() -> Unit = {
            Text("Continue without sending")
        }
    internal val `lambda$91548729`: @Composable RowScope.() -> Unit = {
            Text("[DEBUG] Copy raw text")
        }
    internal val `lambda$_221924313`: @Composable RowScope.() -> Unit = {
            Text("Update")
        }
    internal val `lambda$1483363038`: @Composable RowScope.() -> Unit = {
            Text("Retry")
        }
    internal val `lambda$603888101`: @Composable RowScope.() -> Unit = {
            Text("Later")
        }
    /**
     * Entries with no receiver use the (Composer, Int) -> Unit shape. Assigning one to a slot that
     * expects a RowScope receiver, or the reverse, fails at invocation rather than at the
     * assignment.
     */
    internal val `lambda$1745760763`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1745760763, false, @Composable {
            Text("Update available")
        }) as Function2<Composer, Int, Unit>
    internal val `lambda$843664382`: @Composable RowScope.() -> Unit = {
            Text("[DEBUG] Skip to chat list")
        }
    internal val `lambda$_23975115`: @Composable RowScope.() -> Unit = {
            Text("Verify my number")
        }
    internal val `lambda$_227083100`: @Composable RowScope.() -> Unit = {
            Text("Allow")
        }
    internal val `lambda$155590370`: @Composable RowScope.() -> Unit = {
            Text("Skip")
        }
    internal val `lambda$1809225725`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1809225725, false, @Composable {
            Text("One more step")
        }) as Function2<Composer, Int, Unit>
    internal val `lambda$_146921188`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-146921188, false, @Composable {
            Text("To make sure you never miss a message, please allow Hala to run in the background on the next screen.")
        }) as Function2<Composer, Int, Unit>
    internal val `lambda$1941677659`: @Composable RowScope.() -> Unit = {
            Text("Open Settings")
        }
    internal val `lambda$323694873`: @Composable RowScope.() -> Unit = {
            Text("Done")
        }
    internal val `lambda$329371508`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(329371508, false, @Composable {
            Text("Almost done")
        }) as Function2<Composer, Int, Unit>
    internal val `lambda$1667863763`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1667863763, false, @Composable {
            Text("Some phones have an extra \"Autostart\" setting. If you'd like, you can also check Settings > Apps > Hala for an \"Autostart\" or \"Auto-launch\" option and turn it on. This is optional.")
        }) as Function2<Composer, Int, Unit>
    internal val `lambda$1695155874`: @Composable RowScope.() -> Unit = {
            Text("Show debug info")
        }
    internal val `lambda$_1911182232`: @Composable RowScope.() -> Unit = {
            Text("Close")
        }
    internal val `lambda$2014680066`: @Composable RowScope.() -> Unit = {
            Text("Reset onboarding")
        }
    internal val `lambda$1142578219`: @Composable RowScope.() -> Unit = {
            Text("View FCM log")
        }
    internal val `lambda$763273601`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(763273601, false, @Composable {
            Text("Debug info")
        }) as Function2<Composer, Int, Unit>
    internal val `lambda$_1816036532`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1816036532, false, @Composable {
            // The second argument is the icon's content description for accessibility. It repeats
            // the label held by the next entry, so renaming one without the other leaves the
            // spoken and visible text out of step.
            Icon(Icons.AutoMirrored.Filled.Chat, "Chats")
        }) as Function2<Composer, Int, Unit>
    internal val `lambda$_263601687`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-263601687, false, @Composable {
            Text("Chats")
        }) as Function2<Composer, Int, Unit>
    internal val `lambda$1896985475`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1896985475, false, @Composable {
            Icon(Icons.Filled.Info, "Business")
        }) as Function2<Composer, Int, Unit>
    internal val `lambda$_861747488`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-861747488, false, @Composable {
            Text("Business")
        }) as Function2<Composer, Int, Unit>
    internal val `lambda$_915958396`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-915958396, false, @Composable {
            // Icon and label are separate entries because an icon slot and a label slot are each
            // given their own lambda. The "Settings" text also appears in both.
            Icon(Icons.Filled.Settings, "Settings")
        }) as Function2<Composer, Int, Unit>
    internal val `lambda$620275937`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(620275937, false, @Composable {
            Text("Settings")
        }) as Function2<Composer, Int, Unit>
    internal val `lambda$209728964`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(209728964, false, @Composable {
            Icon(Icons.Filled.Add, "New chat")
        }) as Function2<Composer, Int, Unit>
    internal val `lambda$_756645641`: @Composable RowScope.() -> Unit = {
            Text("Got it")
        }
    internal val `lambda$_1056712642`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1056712642, false, @Composable {
            Text("Hala Support")
        }) as Function2<Composer, Int, Unit>
}
