/*
 * Renders the active-workout view of the tablet UI in Jetpack Compose from a UiState snapshot, and
 * sends button taps back to MainViewModel. WorkoutScreen stacks a greeting header, the effort
 * percentage, two stat cards, the action buttons and a connection line in one centred column over
 * a dark background. WorkoutStatCard draws each stat card. The screen keeps no state of its own:
 * it redraws when the caller passes a new UiState, and reconnecting the sensor or ending the
 * workout goes through the view model.
 */
package com.alvotro.tablet.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.alvotro.tablet.ui.components.HiddenSettingsButton
import com.alvotro.tablet.ui.components.Logo
import com.alvotro.tablet.ui.components.PrimaryButton
import com.alvotro.tablet.ui.components.SecondaryButton
import com.alvotro.tablet.ui.theme.Dimensions
import com.alvotro.tablet.ui.theme.BackgroundDark as backgroundDark
import com.alvotro.tablet.ui.theme.CardBackground as cardBackground
import com.alvotro.tablet.ui.theme.effortColor
import com.alvotro.tablet.ui.theme.rememberDimensions
import com.alvotro.tablet.ui.theme.StatusGreen as statusGreen
import com.alvotro.tablet.ui.theme.StatusRed as statusRed
import com.alvotro.tablet.ui.theme.TextPrimary as textPrimary
import com.alvotro.tablet.ui.theme.TextSecondary as textSecondary
import com.alvotro.tablet.ui.theme.TextSubtle as textSubtle
import com.alvotro.tablet.ui.theme.ZoneHard as zoneHard
import com.alvotro.tablet.viewmodel.MainViewModel
import com.alvotro.tablet.viewmodel.UiState

/**
 * Workout Screen — active workout session.
 * Shows: Welcome (top), Effort %, HR + Calories cards, End Workout button, sensor status.
 */
@Composable
fun WorkoutScreen(
    uiState: UiState,
    viewModel: MainViewModel,
    onSettingsClick: () -> Unit
) {
    // Sizes are read once here and passed down, so WorkoutStatCard takes them as a parameter
    // instead of reading them again.
    val dims = rememberDimensions()
    // The colour is derived from the effort value and is used only to tint the large percentage
    // below.
    val effortTint = effortColor(uiState.effort)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundDark),
        contentAlignment = Alignment.TopStart
    ) {
        // It comes first in the Box, so the Column is drawn over it. It is pinned to the top-end
        // corner, outside the Column's padding, which only insets the Column's own content.
        HiddenSettingsButton(onClick = onSettingsClick, modifier = Modifier.align(Alignment.TopEnd))

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(dims.spacingL),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top: Welcome back, [Name]
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Logo(size = dims.logoSmall)
                Spacer(modifier = Modifier.width(dims.spacingM))
                Column {
                    Text(
                        text = "Welcome back,",
                        color = textSecondary,
                        fontSize = dims.fontXxl,
                        fontStyle = FontStyle.Italic
                    )
                    // A null userName becomes an empty string, so the second line still takes its
                    // place but shows nothing.
                    Text(
                        text = uiState.userName ?: "",
                        color = textPrimary,
                        fontSize = dims.font3xl,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // The weighted spacers share the column's leftover height as 0.1 : 0.1 : 0.05. With
            // 500 px left over, they get 200, 200 and 100 px. The fixed-height spacer further down
            // takes no share.
            Spacer(modifier = Modifier.weight(0.1f))

            // Center: Effort label and large percentage
            Text(
                text = "Effort",
                color = textPrimary,
                fontSize = dims.fontEffortLabel,
                fontWeight = FontWeight.Light
            )

            // The effort value is shown as given, with no clamping here, so effort 72 shows as
            // "72%".
            Text(
                text = "${uiState.effort}%",
                color = effortTint,
                fontSize = dims.fontEffortValue,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.weight(0.1f))

            // Stat cards: Heart Rate | Calories
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights give each card half the row width. The end padding here and the
                // start padding on the second card sit inside each half, which leaves a gap of
                // twice spacingM between the cards.
                WorkoutStatCard(
                    icon = "♥",
                    iconColor = statusRed,
                    value = uiState.heartRate.toString(),
                    label = "Heart Rate",
                    dims = dims,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = dims.spacingM)
                )
                WorkoutStatCard(
                    icon = "🔥",
                    iconColor = zoneHard,
                    value = uiState.calories.toString(),
                    label = "Calories",
                    dims = dims,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = dims.spacingM)
                )
            }

            Spacer(modifier = Modifier.weight(0.05f))

            // Bottom: Reconnect Sensor + End Workout
            Row(
                horizontalArrangement = Arrangement.spacedBy(dims.spacingM),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SecondaryButton(
                    text = "Reconnect Sensor",
                    onClick = { viewModel.reconnectSensor() },
                    width = dims.buttonWidthSmall,
                    height = dims.buttonHeightSmall
                )
                // The end button is scaled from the same base size as the reconnect button. A 200
                // by 60 base becomes 230 by 72.
                PrimaryButton(
                    text = "END WORKOUT",
                    onClick = { viewModel.endWorkout() },
                    width = dims.buttonWidthSmall * 1.15f,
                    height = dims.buttonHeightSmall * 1.2f
                )
            }

            Spacer(modifier = Modifier.height(dims.spacingL))

            // Connection status indicator
            Row(
                horizontalArrangement = Arrangement.spacedBy(dims.spacingXs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dot is green in every case. Only the text beside it changes with
                // isServerFallback.
                Text("●", color = statusGreen, fontSize = dims.fontS)
                Text(
                    text = if (uiState.isServerFallback) "Server" else "Connected",
                    color = textSubtle,
                    fontSize = dims.fontS
                )
            }
        }
    }
}

/**
 * Draws one rounded card with an icon, a large bold value and a label. The caller's modifier sets
 * its width and outer spacing.
 */
@Composable
private fun WorkoutStatCard(
    icon: String,
    iconColor: Color,
    value: String,
    label: String,
    dims: Dimensions,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, so its padding falls outside the card. Clip comes
    // before background, so the fill takes the rounded shape. The trailing padding insets the
    // content inside the coloured area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(dims.cornerL))
            .background(cardBackground)
            .padding(dims.spacingL),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = icon,
                color = iconColor,
                fontSize = dims.fontXxl
            )
            // A gap is left only between the icon and the value. The value and label sit directly
            // on top of each other.
            Spacer(modifier = Modifier.height(dims.spacingS))
            Text(
                text = value,
                color = textPrimary,
                fontSize = dims.fontStatValue,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = label,
                color = textSecondary,
                fontSize = dims.fontStatLabel
            )
        }
    }
}
