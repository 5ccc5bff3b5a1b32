// Stand-in for Compose for Android's @Preview annotation (not served here; desktop Compose's
// preview annotation lives in another package and takes no arguments). Only the arguments the
// code passes; nothing reads them outside an IDE.
package androidx.compose.ui.tooling.preview

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class Preview(
    val name: String = "",
    val showBackground: Boolean = false,
    val backgroundColor: Long = 0,
    val widthDp: Int = -1,
)
