/*
 * Holds the checkout contact details (name, surname, mobile and alternative number) and keeps each
 * in step with its edit text in both directions. A property setter writes the new value into its
 * edit text, and the text watchers added in onViewCreated write typed text back into the
 * properties. The setters read view!!, so they may only run while the fragment's view exists.
 * isDataValid gives a yes/no answer, and showInvalidToast checks the same rules in the same order
 * to report the first field that fails.
 */
package za.co.garnero.onecart.fragments

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfEditText
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.ui.BaseActivity
import zendesk.commonui.TextWatcherAdapter

class ContactDetailsFragment : BaseFragment {

    var name : String = ""
        set(value) {
            field = value
            // Skips setText when the field already shows this text. Without this, typing would
            // loop: a watcher sets name, the setter calls setText, and setText fires the watcher
            // again. For example, after typing "Ann" the watcher sets name = "Ann", this check
            // finds "Ann" already shown, and the setter returns.
            if (view!!.findViewById<TfEditText>(R.id.edtName_ContactDetails).text.toString() == field) return
            view!!.findViewById<TfEditText>(R.id.edtName_ContactDetails).setText(
                field
            )
        }

    var surname : String = ""
        set(value) {
            field = value
            if (view!!.findViewById<TfEditText>(R.id.edtsurname_ContactDetails).text.toString() == field) return
            view!!.findViewById<TfEditText>(R.id.edtsurname_ContactDetails).setText(
                field
            )
        }

    var mobileNumber : String = ""
        set(value) {
            field = value
            if (view!!.findViewById<TfEditText>(R.id.edtMobile_ContactDetails).text.toString() == field) return
            view!!.findViewById<TfEditText>(R.id.edtMobile_ContactDetails).setText(
                field
            )
        }

    var alternativeNumber : String? = ""
        set(value) {
            // A null is stored as "", so alternativeNumber never reads back as null after a set,
            // and the comparison below sees an empty string.
            field = value ?: ""
            if (view!!.findViewById<TfEditText>(R.id.edtAlternativeNo_ContactDetails).text.toString() == field) return
            view!!.findViewById<TfEditText>(R.id.edtAlternativeNo_ContactDetails).setText(
                field
            )
        }

    // The Java-style accessors that the checkout screen calls; they go through the properties
    // above, so a set also fills the edit text.
    @JvmName("nameGetter")
    fun getName(): String = name

    @JvmName("nameSetter")
    fun setName(name: String) {
        this.name = name
    }

    @JvmName("surnameGetter")
    fun getSurname(): String = surname

    @JvmName("surnameSetter")
    fun setSurname(surname: String) {
        this.surname = surname
    }

    @JvmName("mobileNumberGetter")
    fun getMobileNumber(): String = mobileNumber

    @JvmName("mobileNumberSetter")
    fun setMobileNumber(mobileNumber: String) {
        this.mobileNumber = mobileNumber
    }

    @JvmName("alternativeNumberSetter")
    fun setAlternativeNumber(alternativeNumber: String?) {
        this.alternativeNumber = alternativeNumber
    }

    constructor() : super() {
        // Reads activity during construction, before the fragment is attached, so
        // baseActivity may be null here.
        baseActivity = activity as BaseActivity?;
    }

    constructor(activity: BaseActivity) : super() {
        baseActivity = activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_contact_details_checkout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // These fill the fields before any watcher is attached, so the initial setText calls do
        // not write back into the properties or change backgrounds.
        getView()!!.findViewById<TfEditText>(R.id.edtName_ContactDetails).setText(name)
        getView()!!.findViewById<TfEditText>(R.id.edtsurname_ContactDetails).setText(surname)
        getView()!!.findViewById<TfEditText>(R.id.edtMobile_ContactDetails).setText(mobileNumber)
        getView()!!.findViewById<TfEditText>(R.id.edtAlternativeNo_ContactDetails).setText(alternativeNumber)

        // The watcher stores the text first, which goes through the setter and stops at its
        // equality check. It then shows a red outline while the field is empty and the normal
        // outline otherwise. The surname and mobile watchers below follow the same pattern.
        getView()!!.findViewById<TfEditText>(R.id.edtName_ContactDetails).addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                name = s.toString()
                if (name.isEmpty()) {
                    getView()!!.findViewById<TfEditText>(R.id.edtName_ContactDetails)
                        .setBackgroundResource(R.drawable.transparent_rectangle_red)
                } else {
                    getView()!!.findViewById<TfEditText>(R.id.edtName_ContactDetails)
                        .setBackgroundResource(R.drawable.transparent_rectangle)
                }
            }
        })

        getView()!!.findViewById<TfEditText>(R.id.edtsurname_ContactDetails).addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                surname = s.toString()
                if (surname.isEmpty()) {
                    getView()!!.findViewById<TfEditText>(R.id.edtsurname_ContactDetails)
                        .setBackgroundResource(R.drawable.transparent_rectangle_red)
                } else {
                    getView()!!.findViewById<TfEditText>(R.id.edtsurname_ContactDetails)
                        .setBackgroundResource(R.drawable.transparent_rectangle)
                }
            }
        })

        getView()!!.findViewById<TfEditText>(R.id.edtMobile_ContactDetails).addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                mobileNumber = s.toString()
                if (mobileNumber.isEmpty()) {
                    getView()!!.findViewById<TfEditText>(R.id.edtMobile_ContactDetails)
                        .setBackgroundResource(R.drawable.transparent_rectangle_red)
                } else {
                    getView()!!.findViewById<TfEditText>(R.id.edtMobile_ContactDetails)
                        .setBackgroundResource(R.drawable.transparent_rectangle)
                }
            }
        })

        // Only the stored value is updated here, with no outline change, because isDataValid
        // places no rule on the alternative number.
        getView()!!.findViewById<TfEditText>(R.id.edtAlternativeNo_ContactDetails).addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                alternativeNumber = s.toString()
            }
        })

    }


    /**
     * The mobile number must match the whole pattern: a leading 0, or "+" and one to three digits
     * from 1 to 9, followed by at least seven more digits. "0821234567" passes (0 and then nine
     * digits). "082123" fails (0 and then only five digits). "+27821234567" passes ("+27" and then
     * nine digits).
     */
    fun isDataValid() : Boolean {
        return name.isNotEmpty() && surname.isNotEmpty() && mobileNumber.matches("(0|\\+([1-9]{1,3}))[0-9]{7,}".toRegex())
    }

    /**
     * Shows at most one toast, for the first failing check in the order name, surname, mobile.
     * When every check passes, nothing is shown, so callers decide from isDataValid whether to
     * call this.
     */
    fun showInvalidToast() {
        if (name.isEmpty()) {
            Functions.showToast(
                baseActivityInstance!!,
                getString(R.string.please_enter_FirstName),
                MDToast.TYPE_ERROR
            )
        } else if (surname.isEmpty()) {
            Functions.showToast(
                baseActivityInstance!!,
                getString(R.string.please_enter_LastName),
                MDToast.TYPE_ERROR
            )
        } else if (!mobileNumber.matches("(0|\\+([1-9]{1,3}))[0-9]{7,}".toRegex())) {
            Functions.showToast(
                baseActivityInstance!!,
                getString(R.string.please_enter_phone_number),
                MDToast.TYPE_ERROR
            )
        }
    }
}
