/*
 * Renders the figures of a finished session from uiState.summary as one centred column: logo and
 * user name, a row of five equal stat cards, the heart-rate chart, then the DONE button. The
 * screen only reads state. DONE calls viewModel.finishSummary(), so the view model decides where
 * the app goes next. Fixed spacers keep the gaps around the header and footer, while two weighted
 * spacers take up whatever height is left.
 */
package com.alvotro.tablet.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.alvotro.tablet.ui.components.ChartDataPoint
import com.alvotro.tablet.ui.components.Logo
import com.alvotro.tablet.ui.components.PrimaryButton
import com.alvotro.tablet.ui.components.SessionChart
import com.alvotro.tablet.ui.components.StatCard
import com.alvotro.tablet.ui.theme.BackgroundDark
import com.alvotro.tablet.ui.theme.TextPrimary
import com.alvotro.tablet.ui.theme.effortColor
import com.alvotro.tablet.ui.theme.rememberDimensions
import com.alvotro.tablet.viewmodel.MainViewModel
import com.alvotro.tablet.viewmodel.UiState

/**
 * Summary Screen — figures of the workout just ended.
 * Shows: user name, duration (minutes), average and maximum HR, calories, average effort, the
 * session chart and DONE, which returns home.
 */
@Composable
fun SummaryScreen(
    uiState: UiState,
    viewModel: MainViewModel
) {
    val dims = rememberDimensions()
    // summary is read without a null check, so UiState always holds a non-null summary, even
    // before any session has ended.
    val summary = uiState.summary

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .padding(dims.spacingXl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Logo(size = dims.logoSmall)

        Spacer(modifier = Modifier.height(dims.spacingL))

        // A missing name renders as empty text instead of dropping the Text, so the layout below
        // does not shift.
        Text(
            text = uiState.userName ?: "",
            color = TextPrimary,
            fontSize = dims.fontUserName,
            fontWeight = FontWeight.Bold
        )

        // This spacer and the one above DONE have equal 0.1 weights, so they split the leftover
        // height evenly and keep the cards and chart midway between the name and the button.
        Spacer(modifier = Modifier.weight(0.1f))

        // Each card has weight 1f, so the five cards share the row width equally after the
        // spacingM gaps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(dims.spacingM),
            verticalAlignment = Alignment.Top
        ) {
            // Values are printed with toString, so no rounding or units are applied here; the
            // duration appears as whole minutes under its label.
            StatCard(icon = "⏱", value = summary.duration.toString(), label = "Minutes", modifier = Modifier.weight(1f))
            StatCard(icon = "♥", value = summary.avgHR.toString(), label = "Avg HR", modifier = Modifier.weight(1f))
            StatCard(icon = "♥", value = summary.maxHR.toString(), label = "Max HR", modifier = Modifier.weight(1f))
            StatCard(icon = "🔥", value = summary.calories.toString(), label = "Calories", modifier = Modifier.weight(1f))
            // The colour comes from effortColor's bands: for example, an average of 83 shows as
            // "83%" in the very-hard colour for 80 to 89.
            StatCard(
                icon = "⚡",
                value = "${summary.avgEffort}%",
                label = "Avg Effort",
                modifier = Modifier.weight(1f),
                valueColor = effortColor(summary.avgEffort)
            )
        }

        Spacer(modifier = Modifier.height(dims.spacingL))

        // Each recorded point keeps its t and hr, and userAge is passed to the chart unchanged.
        SessionChart(
            data = summary.hrHistory.map { ChartDataPoint(it.t, it.hr) },
            userAge = uiState.userAge
        )

        Spacer(modifier = Modifier.weight(0.1f))

        // The button is 1.2 times the standard button height.
        PrimaryButton(
            text = "DONE",
            onClick = { viewModel.finishSummary() },
            width = dims.buttonWidthLarge,
            height = dims.buttonHeight * 1.2f
        )

        Spacer(modifier = Modifier.height(dims.spacingL))
    }
}
