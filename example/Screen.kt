// A small screen of composables that print the modifier they receive. No Compose compiler runs here,
// so the example declares its own composables instead of Compose's UI functions.
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

data class Padding(val dp: Int) : Modifier.Element

@Composable
fun Text(text: String, modifier: Modifier = Modifier) = println("Text(\"$text\") got $modifier")

@Composable
fun Button(modifier: Modifier = Modifier, content: () -> Unit) {
    println("Button got $modifier")
    content()
}

@Composable
fun LoginScreen(user: String) {
    Text(text = "Hello, $user")
    // Padding is a Modifier.Element, so it can be passed as the modifier directly.
    Text("Welcome back", modifier = Padding(8))
    Button {
        Text("Log in")
    }
}

/**
 * A plain function calling a composable builds only because no Compose compiler checks it here.
 */
fun plainLog() = Text("not in a composable")

fun main() {
    LoginScreen("Ada")
    plainLog()
}
