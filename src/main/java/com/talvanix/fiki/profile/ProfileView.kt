/*
 * A profile form page that inflates a layout of name, user name, birthday, gender and biography
 * fields, fills them from a ProfileViewPresenter when bound, and re-validates through that
 * presenter whenever a field changes, is cleared or a gender button toggles. Everything after
 * construction depends on viewPresenter, which only bind assigns, so no listener is attached until
 * bind succeeds. Finishing a field moves focus to the next one only when the presenter allows it;
 * otherwise an error is shown through the hosting BaseActivity, and finishing the biography saves.
 * The birthday text is also masked by a TextWatcher that passes each edit to the presenter and
 * writes back the presenter's text and cursor position.
 */
package com.talvanix.fiki.profile

import android.content.Context
import android.graphics.Point
import android.support.constraint.ConstraintLayout
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.RadioButton

import com.talvanix.fiki.R
import com.talvanix.fiki.common.BaseActivity
import com.talvanix.fiki.common.FikiPageAdapterExtension
import com.talvanix.fiki.common.FikiViewPresentationMarker
import com.talvanix.fiki.common.type.GenderType
import com.talvanix.fiki.common.ui.FikiEditText

class ProfileView : ConstraintLayout, FikiPageAdapterExtension {

    override var presenter: FikiViewPresentationMarker? = null

    override var size: Point? = null
    override var callback: ((Any, Any) -> Unit)? = null

    private var firstNameEditText: FikiEditText
    private var lastNameEditText: FikiEditText
    private var userNameEditText: FikiEditText
    internal lateinit var birthdayEditText: FikiEditText
    private var radioMale: RadioButton
    private var radioFemale: RadioButton
    private var biographyEditText: FikiEditText

    override fun bind(fikiViewPresenter: FikiViewPresentationMarker?,
                      size: Point?,
                      initialValue: Any?,
                      callback: ((Any, Any) -> Unit)?) {
        super.bind(fikiViewPresenter, size, initialValue, callback)
        // When the presenter is of any other type, the method returns after the super call,
        // leaving viewPresenter unset and no listeners attached.
        if (fikiViewPresenter !is ProfileViewPresenter) {
            return
        }
        // Fields are filled before listeners are attached, so the radio changes made in
        // setInitialValues do not call validate; validate then runs once over the filled-in
        // values.
        viewPresenter = fikiViewPresenter
        viewPresenter.postValidate()
        setInitialValues()
        setCallbacks()
        validate()
    }

    internal lateinit var viewPresenter: ProfileViewPresenter

    /**
     * All three constructors inflate the same layout and look up the same children, so every id
     * used here must exist in view_profile.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_profile, this)
        firstNameEditText = findViewById(R.id.firstNameEditText)
        lastNameEditText = findViewById(R.id.lastNameEditText)
        userNameEditText = findViewById(R.id.userNameEditText)
        birthdayEditText = findViewById(R.id.birthdayEditText)
        radioMale = findViewById(R.id.radioMale)
        radioFemale = findViewById(R.id.radioFemale)
        biographyEditText = findViewById(R.id.biographyEditText)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_profile, this)
        firstNameEditText = findViewById(R.id.firstNameEditText)
        lastNameEditText = findViewById(R.id.lastNameEditText)
        userNameEditText = findViewById(R.id.userNameEditText)
        birthdayEditText = findViewById(R.id.birthdayEditText)
        radioMale = findViewById(R.id.radioMale)
        radioFemale = findViewById(R.id.radioFemale)
        biographyEditText = findViewById(R.id.biographyEditText)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_profile, this)
        firstNameEditText = findViewById(R.id.firstNameEditText)
        lastNameEditText = findViewById(R.id.lastNameEditText)
        userNameEditText = findViewById(R.id.userNameEditText)
        birthdayEditText = findViewById(R.id.birthdayEditText)
        radioMale = findViewById(R.id.radioMale)
        radioFemale = findViewById(R.id.radioFemale)
        biographyEditText = findViewById(R.id.biographyEditText)
    }

    /**
     * Each text field calls validate on both clearing and changing, which keeps the presenter's
     * flags and the enabled state of birthday and biography current.
     */
    private fun setCallbacks() {
        firstNameEditText.setCallbackForTextCleared {
            validate()
        }
        lastNameEditText.setCallbackForTextCleared {
            validate()
        }
        userNameEditText.setCallbackForTextCleared {
            validate()
        }
        birthdayEditText.setCallbackForTextCleared {
            validate()
        }
        biographyEditText.setCallbackForTextCleared {
            validate()
        }
        firstNameEditText.setCallbackForTextChanged {
            validate()
        }
        lastNameEditText.setCallbackForTextChanged {
            validate()
        }
        userNameEditText.setCallbackForTextChanged {
            validate()
        }
        birthdayEditText.setCallbackForTextChanged {
            validate()
        }
        biographyEditText.setCallbackForTextChanged {
            validate()
        }
        // Done-editing forms a chain from first name to biography, where each step is gated by the
        // presenter flag for the next field, e.g. leaving first name checks canProvideLastName.
        firstNameEditText.setCallbackForDoneEditing {
            if (viewPresenter.canProvideLastName) {
                lastNameEditText.setFocus()
            } else {
                showError(context.getString(R.string.first_name_required))
            }
        }
        lastNameEditText.setCallbackForDoneEditing {
            if (viewPresenter.canProvideUserName) {
                userNameEditText.setFocus()
            } else {
                showError(context.getString(R.string.last_name_required))
            }
        }
        userNameEditText.setCallbackForDoneEditing {
            if (viewPresenter.canProvideBirthday) {
                birthdayEditText.setFocus()
            } else {
                showError(context.getString(R.string.user_name_required))
            }
        }
        birthdayEditText.setCallbackForDoneEditing {
            if (viewPresenter.canProvideBiography) {
                biographyEditText.setFocus()
            } else {
                showError(context.getString(R.string.birthday_required))
            }
        }
        // validate runs first so that didProvideProfile reflects the values currently on screen
        // before deciding between save and an error.
        biographyEditText.setCallbackForDoneEditing {
            validate()
            if (viewPresenter.didProvideProfile) {
                viewPresenter.save()
            } else {
                showError(context.getString(R.string.biography_required))
            }
        }
        // This listener runs validate when the button becomes checked and also when it becomes
        // unchecked.
        radioMale.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                validate()
            }
        })
        radioFemale.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                validate()
            }
        })
        // The watcher goes only on the birthday's inner editText, and only if that is non-null.
        birthdayEditText.editText?.addTextChangedListener(textWatcher)
    }

    /**
     * Edits run through onTextChanged, which hands the raw text to the presenter, and then
     * afterTextChanged, which replaces the field with the presenter's masked birthday and cursor
     * position.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // Detach while rewriting the masked birthday so setText doesn't retrigger this watcher
            removeTextWatcher()
            // The watcher was removed just before this setText, so the rewrite does not call
            // maskBirthdayInput again.
            birthdayEditText.editText?.setText(viewPresenter.providedBirthday())
            birthdayEditText.editText?.setSelection(viewPresenter.selectionForBirthday())
            addTextWatcher()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            viewPresenter.maskBirthdayInput(s)
        }
    }

    /**
     * Called only from afterTextChanged to reattach the same watcher instance once the rewrite is
     * done.
     */
    internal fun addTextWatcher() {
        birthdayEditText.editText?.addTextChangedListener(textWatcher)
    }

    /**
     * removeTextChangedListener needs the same textWatcher instance that was added, which is why
     * it is a single property.
     */
    internal fun removeTextWatcher() {
        birthdayEditText.editText?.removeTextChangedListener(textWatcher)
    }

    /**
     * A null message is ignored; otherwise the context is cast to BaseActivity, so hosting this
     * view in any other context throws ClassCastException.
     */
    private fun showError(message: String?) {
        if (message != null) {
            (context as BaseActivity).showError(message)
        }
    }

    private fun setInitialValues() {
        firstNameEditText.setText(viewPresenter.firstName)
        lastNameEditText.setText(viewPresenter.lastName)
        userNameEditText.setText(viewPresenter.userName)
        birthdayEditText.setText(viewPresenter.birthday)
        val genderType = viewPresenter.genderType
        // Gender is matched by identity; when it is neither Male nor Female, including null, both
        // buttons start unchecked and the block below falls back to Male.
        radioMale.isChecked = genderType === GenderType.Male
        radioFemale.isChecked = viewPresenter.genderType === GenderType.Female
        if (!radioMale.isChecked && !radioFemale.isChecked) {
            radioMale.isChecked = true
        }
        biographyEditText.setText(viewPresenter.biography)
    }

    /**
     * Gender is derived from radioMale alone, so any state where it is unchecked is reported as
     * Female. After validation, birthday and biography are enabled only when the presenter allows
     * them, so those fields stay locked until the ones before them pass.
     */
    private fun validate() {
        val firstName = firstNameEditText.text
        val lastName = lastNameEditText.text
        val userName = userNameEditText.text
        val birthday = birthdayEditText.text
        val biography = biographyEditText.text
        val genderType = if (radioMale.isChecked) GenderType.Male else GenderType.Female
        viewPresenter.validate(firstName, lastName, userName, birthday, genderType, biography)
        birthdayEditText.enable(viewPresenter.canProvideBirthday)
        biographyEditText.enable(viewPresenter.canProvideBiography)
    }
}
