/*
 * Base fragment that keeps a reference to its host BaseActivity and an attached flag for
 * subclasses. onAttach records the host only if it is a BaseActivity, and onDetach sets the flag
 * back. The baseActivity property and its JVM-named accessors read or inject the reference, and
 * injecting it also marks the fragment attached.
 */
package za.co.garnero.onecart.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.fragment.app.Fragment

import za.co.garnero.onecart.ui.BaseActivity

open class BaseFragment : Fragment() {

    /**
     * Not cleared on detach, so it may still point at the previous activity after onDetach.
     */
    var baseActivityInstance: BaseActivity? = null

    /** The Java-style getter of baseActivityInstance that the fragments call. */
    @JvmName("baseActivityInstanceGetter")
    fun getBaseActivityInstance(): BaseActivity? = baseActivityInstance

    /**
     * Starts true and becomes false only on attach to a BaseActivity or when baseActivity is set.
     */
    var detached = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BaseActivity) {
            baseActivityInstance = context
            detached = false
            Log.i("[FRAGMENT_ATTACHED]", "$this attached to $context")
        }
    }

    fun onFragmentBackPress(): Boolean {
        return false
    }

    override fun onDetach() {
        super.onDetach()
        detached = true
        Log.i("[FRAGMENT_DETACHED]", "$this safe-detached from $context")
    }

    var baseActivity: BaseActivity?
        get() = baseActivityInstance
        set(value) {
            baseActivityInstance = value
            detached = false
        }

    /** The Java-style getter of baseActivity that the fragments call. */
    @JvmName("baseActivityGetter")
    fun getBaseActivity(): BaseActivity? = baseActivity

    /** The Java-style setter of baseActivity that the fragments call; it marks them attached too. */
    @JvmName("baseActivitySetter")
    fun setBaseActivity(baseActivity: BaseActivity?) {
        this.baseActivity = baseActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("[BASE_FRAGMENT]", "onCreate called for fragment: $this")
    }

}
