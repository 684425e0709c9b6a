/*
 * Renders the form for adding or editing a site held by SiteDetailsViewModel, with name and
 * address fields, a location picker, private and home toggles, and a save button. Each field value
 * is a mutable state collected from the view model, so edits write straight back to the model.
 * Saving calls storeChanges and then shows a dialog whose close action navigates back. Leaving by
 * back on a new site calls remove on it first. CourtDetailsTextField draws both text fields, with
 * a label that changes style when the field is focused or filled.
 */
package com.miletor.basketball.redesign.ui.courts

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import com.miletor.basketball.R
import com.miletor.basketball.redesign.activities.CourtsActivity
import com.miletor.basketball.redesign.base.AsyncContent
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.base.Dialog
import com.miletor.basketball.redesign.base.ToggleSetting
import com.miletor.basketball.redesign.base.collectAsMutableState
import com.miletor.basketball.redesign.base.textFieldColors
import com.miletor.basketball.redesign.ui.components.SiteLocation
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.viewmodels.courts.SiteDetailsViewModel
import com.miletor.shared.model.Court
import com.miletor.shared.modules.LocationTracker
import unnamed.localizedString
import java.util.Locale

@Composable
fun SiteDetailsScreen(model: SiteDetailsViewModel){

    val ctx = LocalContext.current
    // The screen must be hosted in a CourtsActivity, because the cast fails for any other
    // activity.
    val navController = (AppHelper.getActivity(ctx) as CourtsActivity).navController
    val showDialog = remember {mutableStateOf(false)}
    val siteType = remember{model.site.className.lowercase()}
    val mode = remember{if (model.isNew) "add" else "edit"}
    // For a new site whose className is "Court" this gives "add_court", and for an existing one
    // "edit_court".
    val navBarTitle = remember{"${mode}_$siteType"}
    // Appending "ed" to the mode gives "court_added_title" or "court_edited_title", the key passed
    // as the dialog's message after a save.
    val dialogMessage = "${siteType}_${mode}ed_title"

    // Pops the back stack when there is an earlier destination, and otherwise finishes the
    // activity, so backing out of the first destination closes the whole screen.
    fun goBack(){
        if (navController.previousBackStackEntry != null)
            navController.popBackStack()
        else
            (AppHelper.getActivity(ctx) as Activity?)?.finish()
    }

    // System back follows the same rule as the toolbar back button: a new site has remove called
    // on it before the screen leaves.
    BackHandler {
        if (model.isNew) model.site.remove()
        goBack()
    }

    // The dialog appears only after a save, and its close action both hides it and calls goBack,
    // so the screen exits once the user dismisses it.
    if (showDialog.value)
        Dialog(dialogMessage,"",null, "close".localizedString(), { showDialog.value = false; goBack() }, null, null)

    DefaultScreen(
        toolbar = {
            BackToolbar( navBarTitle
                ,onBackPressed = { if (model.isNew) model.site.remove(); goBack() })
            }
    ) {
        // Inside this block, it is the site loaded by the model, and every comparison and
        // editability check below reads from it.
        AsyncContent(source = model) {

            // A Court that belongs to a venue gets a toggle label naming that venue, and any other
            // site gets a "make_home_<type>" key filled with "this". The label is remembered once
            // and is not rebuilt on recomposition.
            val makeHomeText = remember {
                if (it is Court && !it.standalone)
                    "make_home_venue".localizedString(it.venue.name)
                else
                    "make_home_${siteType}".localizedString("this")
            }
            val name = model.name.collectAsMutableState()
            val address = model.address.collectAsMutableState()
            val location = model.siteLocation.collectAsMutableState()
            val isPrivateState = model.isPrivate.collectAsMutableState()
            val isHomeCourtState = model.isHomeCourt.collectAsMutableState()

            // Recomputed on every recomposition so the save button follows the edits
            val changeMade =
                it.displayName != name.value || it.displayAddress != address.value
                        || ((LocationTracker.distanceBetween(it.location,location.value)
                        ?: 0.0) > 5.0) || it.private != isPrivateState.value
                        || it.isHomeCourt != isHomeCourtState.value
            val displayNameError = remember{mutableStateOf(false)}
            val isDisplayNameFocused = remember{mutableStateOf(false)}
            val hasNameBeenFocused = remember{mutableStateOf(false)}
            // The name is invalid when its trimmed length is under 3, so "  ab " (length 2) is an
            // error. This is re-evaluated on every recomposition.
            displayNameError.value = name.value.trim().length < 3
            // Once the name field gains focus, hasNameBeenFocused becomes true and nothing here
            // sets it back to false.
            if (isDisplayNameFocused.value)
                hasNameBeenFocused.value = true

            Column(modifier = Modifier
                .weight(1f).padding(15.dp), verticalArrangement = Arrangement.spacedBy(15.dp), horizontalAlignment = Alignment.CenterHorizontally )
            {
                val isAddressFocused = remember{mutableStateOf(false)}
                if (model.isNew)
                    Text("add_${siteType}_subtitle".localizedString(), modifier = Modifier, color = colorResource(R.color.textColor), fontSize = 14.sp, fontFamily = FontFamily(Font(R.font.arco_pro_regular)) )

                // The name field is editable only when the site is editable.
                NameField(name, enabled = it.isEditable, displayNameError.value, isDisplayNameFocused)
                // The address field is always read-only. It is also disabled when the site isn't
                // editable.
                AddressField(address,it.isEditable,isAddressFocused)
                // The second argument to onLocationChange is true only until the name field has
                // first been focused.
                SiteLocation(Modifier.fillMaxWidth().weight(1f),it) { newLocation -> model.onLocationChange(newLocation,!hasNameBeenFocused.value) }
                ToggleSetting( title = "make_${siteType}_private", enabled = it.isEditable, checked = isPrivateState.value) { isPrivateState.value = it }
                ToggleSetting( title = makeHomeText, checked = isHomeCourtState.value) { isHomeCourtState.value = it }
            }
            // Saving is allowed for a new site or when changeMade is true, and only while the name
            // is valid. A new site named "ab" therefore stays disabled. changeMade counts the
            // location as changed only when distanceBetween gives more than 5.0, and a null
            // distance counts as 0.0, meaning unchanged.
            BottomButton( text = "save_changes", enabled = (changeMade || model.isNew) && !displayNameError.value) {
                model.storeChanges()
                showDialog.value = true
            }
        }
    }
}

@Composable
internal fun NameField(name: MutableState<String>, enabled: Boolean, isError: Boolean, isFocused: MutableState<Boolean>){
    // The same flag is passed as both enabled and editable, so a disabled name field is also
    // read-only.
    CourtDetailsTextField("Name", name, enabled, enabled, isError, isFocused = isFocused)
}

@Composable
internal fun AddressField(address: MutableState<String>, enabled: Boolean, isFocused: MutableState<Boolean>){
    // Passing false for editable makes the address read-only, so its text changes only through the
    // shared state, never by typing.
    CourtDetailsTextField("Location", address, enabled, false, isFocused = isFocused)
}

@Composable
private fun CourtDetailsTextField(title: String, text: MutableState<String>, enabled: Boolean, editable: Boolean, isError: Boolean = false, isFocused: MutableState<Boolean> ){

    val keyboardController = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // When the field is focused or holds non-blank text, the label is the uppercased title at
    // 10sp, for example "NAME", at alpha 0.56 when disabled. Otherwise it is the title with its
    // first letter capitalized at 16sp. The Done action hides the keyboard and clears focus, which
    // sets isFocused to false through onFocusChanged.
    TextField(
        value = text.value,
        onValueChange = { text.value = it },
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).onFocusChanged{ isFocused.value = it.isFocused },
        enabled = enabled,
        readOnly = !editable,
        label = { if (isFocused.value || text.value.isNotBlank())
            Text(title.uppercase(),color = colorResource(R.color.textColor).copy(alpha = if (enabled) 1f else .56f), fontSize = 10.sp, fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)) )
            else Text(title.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() },color = colorResource(R.color.lightBlack),fontSize = 16.sp, fontFamily = FontFamily(Font(R.font.arco_pro_regular)))
                  },
        isError = isError,
        placeholder = { Text(title,color = colorResource(R.color.lightBlack),fontSize = 16.sp, fontFamily = FontFamily(Font(R.font.arco_pro_regular))) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { keyboardController?.hide(); focusManager.clearFocus() }),
        singleLine = true,
        colors = if (enabled) textFieldColors() else customTextFieldColors(),
    )
}

/**
 * These colors are used only for disabled fields. Disabled text, labels and indicators use
 * textColor so read-only values keep the normal text color, while the error indicator and error
 * label are transparent.
 */
@Composable
private fun customTextFieldColors(): TextFieldColors {
    return TextFieldDefaults.textFieldColors(
        textColor = colorResource( R.color.textColor ),
        disabledTextColor = colorResource( R.color.textColor ),
        backgroundColor = colorResource( R.color.backgroundColor ),
        focusedIndicatorColor = colorResource( R.color.textColor ),
        unfocusedIndicatorColor = colorResource( R.color.textColor ),
        disabledIndicatorColor = colorResource( R.color.textColor ),
        errorIndicatorColor = Color.Transparent,
        focusedLabelColor = colorResource( R.color.textColor ),
        unfocusedLabelColor = colorResource( R.color.lightBlack ),
        disabledLabelColor = colorResource( R.color.textColor ),
        errorLabelColor = Color.Transparent,
        cursorColor = colorResource( R.color.textColor ),
        placeholderColor = colorResource( R.color.lightBlack ),
        disabledPlaceholderColor = colorResource( R.color.lightBlack ),
    )
}
