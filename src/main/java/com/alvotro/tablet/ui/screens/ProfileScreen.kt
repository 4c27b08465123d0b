/*
 * Shows the stored profiles as a selectable list with edit and delete buttons on each row, above a
 * form that builds a Profile from five text fields. The list only reads uiState: selecting,
 * deleting, adding and updating all go through MainViewModel, and the rows redraw when uiState
 * changes. The form's fields are remembered local state, so they last across recompositions but
 * are dropped when the screen leaves composition. EDIT copies a profile into those fields and sets
 * editingId, which decides both the form's title and whether the main button adds or updates.
 */
package com.alvotro.tablet.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.alvotro.tablet.data.repository.Profile
import com.alvotro.tablet.ui.components.InputField
import com.alvotro.tablet.ui.components.PrimaryButton
import com.alvotro.tablet.ui.components.SecondaryButton
import com.alvotro.tablet.ui.components.SectionHeader
import com.alvotro.tablet.ui.theme.BackgroundDark
import com.alvotro.tablet.ui.theme.BrandGold
import com.alvotro.tablet.ui.theme.SurfaceDark
import com.alvotro.tablet.ui.theme.TextPrimary
import com.alvotro.tablet.ui.theme.TextSecondary
import com.alvotro.tablet.ui.theme.TextSubtle
import com.alvotro.tablet.ui.theme.rememberDimensions
import com.alvotro.tablet.viewmodel.MainViewModel
import com.alvotro.tablet.viewmodel.UiState
import java.util.UUID

/**
 * Local-mode profiles: a tap selects a profile, EDIT loads it into the form below and DELETE
 * removes it. The form adds a new profile, or saves the one being edited.
 */
@Composable
fun ProfileScreen(
    uiState: UiState,
    viewModel: MainViewModel,
    onBack: () -> Unit
) {
    val dims = rememberDimensions()
    // Lets the whole column scroll once the profile rows and the form together are taller than the
    // screen.
    val scrollState = rememberScrollState()

    // Null while adding; the id of the profile being edited otherwise. The number fields start
    // at UiState's local-user defaults.
    var editingId by remember { mutableStateOf<String?>(null) }
    // The name starts empty, so a fresh form stays invalid, and ADD disabled, until a name is
    // typed.
    var name by remember { mutableStateOf("") }
    var age by remember { mutableStateOf("30") }
    var height by remember { mutableStateOf("170") }
    var weight by remember { mutableStateOf("70") }
    var gender by remember { mutableStateOf("male") }
    // A name needs at least one non-space character, and age, height and weight must each parse as
    // Int. "30" and "-5" pass, while "", "30.5" and "abc" fail. This check is what keeps the toInt
    // calls in the ADD/SAVE handler from throwing. Gender is not checked, so a blank one can be
    // saved.
    val isValid = name.isNotBlank() && listOf(age, height, weight).all { it.toIntOrNull() != null }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .padding(dims.spacingXl)
    ) {
        // The width is capped at 60% of the screen and centred in the Box; with a screen width of
        // 1000 the column is at most 600 wide.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = dims.screenWidth * 0.6f)
                .align(Alignment.Center)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Profiles",
                color = TextPrimary,
                fontSize = dims.fontXxl,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(dims.spacingL))

            // One row per profile, in the order uiState holds them; with an empty list only the
            // title and the form are shown.
            uiState.profiles.forEach { profile ->
                val isSelected = profile.id == uiState.selectedProfileId
                // Tapping anywhere on the row and tapping its radio button both call
                // selectProfile. The highlight follows uiState.selectedProfileId, not any local
                // state, so it changes only once the view model publishes the new selection.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(dims.cornerS))
                        .background(if (isSelected) BrandGold.copy(alpha = 0.2f) else SurfaceDark)
                        .clickable { viewModel.selectProfile(profile.id) }
                        .padding(dims.spacingS),
                    horizontalArrangement = Arrangement.spacedBy(dims.spacingS),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = isSelected,
                        onClick = { viewModel.selectProfile(profile.id) },
                        colors = RadioButtonDefaults.colors(
                            selectedColor = BrandGold,
                            unselectedColor = TextSubtle
                        )
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = profile.name,
                            color = if (isSelected) TextPrimary else TextSecondary,
                            fontSize = dims.fontL,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                        )
                        // Gender is shown exactly as stored, because the form accepts any text for
                        // it.
                        Text(
                            text = "${profile.age} years · ${profile.height} cm · ${profile.weight} kg · ${profile.gender}",
                            color = TextSubtle,
                            fontSize = dims.fontS
                        )
                    }
                    // Copies the profile into the form as text and records its id. Nothing is
                    // written until SAVE is pressed, and pressing EDIT on another row overwrites
                    // any unsaved changes in the form.
                    SecondaryButton(
                        text = "EDIT",
                        onClick = {
                            editingId = profile.id
                            name = profile.name
                            age = profile.age.toString()
                            height = profile.height.toString()
                            weight = profile.weight.toString()
                            gender = profile.gender
                        },
                        width = dims.buttonWidth * 0.4f,
                        height = dims.inputHeight
                    )
                    // Deletes at once, with no confirmation. editingId is not cleared here, so if
                    // this row is the one being edited, the form stays in Edit mode holding that
                    // id.
                    SecondaryButton(
                        text = "DELETE",
                        onClick = { viewModel.deleteProfile(profile.id) },
                        width = dims.buttonWidth * 0.4f,
                        height = dims.inputHeight
                    )
                }
                Spacer(modifier = Modifier.height(dims.spacingS))
            }

            Spacer(modifier = Modifier.height(dims.spacingL))

            // The title depends on editingId alone. Edit mode ends only after SAVE, or when the
            // screen is left and its remembered state is dropped.
            SectionHeader(title = if (editingId == null) "New Profile" else "Edit Profile")

            Spacer(modifier = Modifier.height(dims.spacingM))

            InputField(
                value = name,
                onValueChange = { name = it },
                hint = "Name",
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(dims.spacingM))

            // The three number fields share the row equally through weight(1f).
            // KeyboardType.Number only asks for a numeric keyboard and does not filter the text,
            // so isValid does the checking.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dims.spacingM),
                verticalAlignment = Alignment.Top
            ) {
                InputField(
                    value = age,
                    onValueChange = { age = it },
                    hint = "Age",
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Number
                )
                InputField(
                    value = height,
                    onValueChange = { height = it },
                    hint = "Height (cm)",
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Number
                )
                InputField(
                    value = weight,
                    onValueChange = { weight = it },
                    hint = "Weight (kg)",
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Number
                )
            }

            Spacer(modifier = Modifier.height(dims.spacingM))

            // Free text with no fixed choices; the placeholder only suggests values, and whatever
            // is typed is trimmed before it is stored.
            InputField(
                value = gender,
                onValueChange = { gender = it },
                hint = "Gender",
                modifier = Modifier.fillMaxWidth(),
                placeholder = "male / female"
            )

            // The handler reads the fields at the moment of the click and only then resets
            // editingId and name. Trimming stores "  Ann " as "Ann", while an all-blank name never
            // reaches this point because isValid disables the button.
            Spacer(modifier = Modifier.height(dims.spacingL))

            // ADD gives the profile a new id; SAVE keeps the edited one's. Either way the form
            // returns to adding, with the name cleared and the other fields kept.
            PrimaryButton(
                text = if (editingId == null) "ADD" else "SAVE",
                onClick = {
                    val profile = Profile(
                        id = editingId ?: UUID.randomUUID().toString(),
                        name = name.trim(),
                        age = age.toInt(),
                        height = height.toInt(),
                        weight = weight.toInt(),
                        gender = gender.trim()
                    )
                    if (editingId == null) viewModel.addProfile(profile) else viewModel.updateProfile(profile)
                    editingId = null
                    name = ""
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = isValid
            )

            Spacer(modifier = Modifier.height(dims.spacingM))

            // Leaves through onBack without saving the form, so anything typed but not added or
            // saved is not kept.
            SecondaryButton(
                text = "BACK",
                onClick = onBack,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(dims.spacingXl))
        }
    }
}
