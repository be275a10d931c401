/*
 * Supplies the Bundle saved in a SavedStateRegistry in one of two modes set by the constructor.
 * Kind 0 lets MainActivity's delegate fill a Bundle. Kind 1 registers itself under the Restarter
 * key and saves its string set as "classes_to_restore".
 */
package savedstate

import android.os.Bundle
import androidx.savedstate.SavedStateRegistry
import com.obrivik.app.MainActivity

/**
 * Proveedor del Bundle que se guarda en el SavedStateRegistry.
 */
internal class StateBundleProvider private constructor(
    private val kind: Int,
    private val source: Any,
) : SavedStateRegistry.SavedStateProvider {
    // Para cuando la activity se reinicia
    constructor(registry: SavedStateRegistry) : this(
        kind = 1,
        source = LinkedHashSet<String>()
    ) {
        // Creating the instance registers it, and registering the same key twice in one registry
        // throws.
        registry.registerSavedStateProvider("androidx.savedstate.Restarter", this)
    }

    // Para la activity principal
    constructor(activity: MainActivity) : this(
        kind = 0,
        source = activity,
    )

    override fun saveState(): Bundle {
        when (kind) {
            0 -> {
                val activity = source as MainActivity
                val bundle = Bundle()
                activity.delegate.onSaveInstanceState(bundle)
                return bundle
            }
            else -> {
                // LinkedHashSet keeps insertion order, and the ArrayList copy keeps that order
                // too.
                val source = source as LinkedHashSet<String>

                return Bundle().apply {
                    putStringArrayList("classes_to_restore", ArrayList(source))
                }
            }
        }
    }

}
