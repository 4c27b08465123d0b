package com.alvotro.tablet.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvotro.tablet.R
import com.alvotro.tablet.ui.theme.BrandGold as brandGold
import com.alvotro.tablet.ui.theme.CardBackground as cardBackground
import com.alvotro.tablet.ui.theme.rememberDimensions
import com.alvotro.tablet.ui.theme.StatusGray as statusGray
import com.alvotro.tablet.ui.theme.StatusGreen as statusGreen
import com.alvotro.tablet.ui.theme.StatusRed as statusRed
import com.alvotro.tablet.ui.theme.SurfaceDark as surfaceDark
import com.alvotro.tablet.ui.theme.TextPrimary as textPrimary
import com.alvotro.tablet.ui.theme.TextSecondary as textSecondary
import com.alvotro.tablet.ui.theme.TextSubtle as textSubtle
import com.alvotro.tablet.ui.theme.ZoneEasy as zoneEasy
import com.alvotro.tablet.ui.theme.ZoneHard as zoneHard
import com.alvotro.tablet.ui.theme.ZoneLight as zoneLight
import com.alvotro.tablet.ui.theme.ZoneMaximum as zoneMaximum
import com.alvotro.tablet.ui.theme.ZoneModerate as zoneModerate
import com.alvotro.tablet.ui.theme.ZoneVeryHard as zoneVeryHard

/**
 * Common reusable UI components for the tablet app.
 */

// ==================== Logo ====================

/**
 * Bodyform logo display with rounded corners.
 *
 * @param size The size of the logo.
 * @param modifier Optional modifier.
 */
@Composable
fun Logo(
    size: Dp,
    modifier: Modifier = Modifier
) {
    val dims = rememberDimensions()

    Image(
        painter = painterResource(id = R.drawable.logo_bf),
        contentDescription = "Bodyform Logo",
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(dims.cornerM)),
        contentScale = ContentScale.Fit
    )
}

// ==================== Buttons ====================

/**
 * Primary button with brand gold color.
 *
 * @param text The button text.
 * @param onClick Click callback.
 * @param modifier Optional modifier.
 * @param enabled Whether the button is enabled.
 * @param isLoading Whether to show a loading spinner.
 * @param width Optional fixed width.
 * @param height Optional fixed height.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    width: Dp? = null,
    height: Dp? = null
) {
    val dims = rememberDimensions()

    // A fixed width wins over the minimum width; without one, the button is at least
    // dims.buttonWidth wide and can grow to fit its label. When no height is given, it falls back
    // to dims.buttonHeight.
    Button(
        onClick = onClick,
        modifier = modifier
            .then(
                if (width != null) Modifier.width(width)
                else Modifier.widthIn(min = dims.buttonWidth)
            )
            .height(height ?: dims.buttonHeight),
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(dims.cornerM),
        colors = ButtonDefaults.buttonColors(
            containerColor = brandGold,
            contentColor = Color.Black,
            disabledContainerColor = brandGold.copy(alpha = 0.5f)
        )
    ) {
        // While loading, the spinner replaces the label entirely, so the button keeps its size but
        // shows no text. Taps are also ignored, because enabled is forced to false whenever
        // isLoading is true.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(dims.iconMedium),
                color = Color.Black,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = text,
                fontSize = dims.fontL,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Secondary button with outline style.
 *
 * @param text The button text.
 * @param onClick Click callback.
 * @param modifier Optional modifier.
 * @param enabled Whether the button is enabled.
 * @param width Optional fixed width.
 * @param height Optional fixed height.
 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    width: Dp? = null,
    height: Dp? = null
) {
    val dims = rememberDimensions()

    // This has the same sizing rules as PrimaryButton, but no loading state; enabled is passed
    // through unchanged.
    androidx.compose.material3.OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .then(
                if (width != null) Modifier.width(width)
                else Modifier.widthIn(min = dims.buttonWidth)
            )
            .height(height ?: dims.buttonHeight),
        enabled = enabled,
        shape = RoundedCornerShape(dims.cornerM),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = textPrimary
        )
    ) {
        Text(
            text = text,
            fontSize = dims.fontL
        )
    }
}

/**
 * Text button style used in dialogs.
 *
 * @param text The button text.
 * @param onClick Click callback.
 * @param modifier Optional modifier.
 */
@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dims = rememberDimensions()

    // With indication set to null, a tap shows no ripple or press feedback; only the callback
    // runs.
    Text(
        text = text,
        modifier = modifier.clickable(
            interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
            indication = null,
            onClick = { onClick() }
        ),
        color = textSecondary,
        fontSize = dims.fontM
    )
}

// ==================== Input Fields ====================

/**
 * Text input field with label.
 *
 * @param value Current text value.
 * @param onValueChange Callback when text changes.
 * @param hint Label text shown above the field.
 * @param modifier Optional modifier.
 * @param isPassword Whether to obscure the text.
 * @param keyboardType Keyboard type to use.
 * @param singleLine Whether to allow only single line input.
 * @param placeholder Placeholder text shown when empty.
 */
@Composable
fun InputField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    placeholder: String = ""
) {
    val dims = rememberDimensions()

    Column(modifier = modifier) {
        Text(
            text = hint,
            modifier = Modifier.padding(bottom = dims.spacingXs),
            color = textSecondary,
            fontSize = dims.fontS
        )

        // Custom-styled text field with placeholder
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(dims.inputHeight)
                .clip(RoundedCornerShape(dims.cornerS))
                .background(cardBackground)
                .padding(horizontal = dims.spacingM),
            textStyle = TextStyle(
                color = textPrimary,
                fontSize = dims.fontM
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = singleLine,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = androidx.compose.ui.graphics.SolidColor(brandGold)
        ) { innerTextField ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder shows only while the value is empty, so it disappears on the
                // first typed character. An empty placeholder string draws nothing.
                if (value.isEmpty() && placeholder.isNotEmpty()) {
                    Text(
                        text = placeholder,
                        color = textSubtle,
                        fontSize = dims.fontM
                    )
                }
                // innerTextField is emitted after the placeholder, so the cursor and text are
                // drawn on top of it in the same start-aligned box.
                innerTextField()
            }
        }
    }
}

// ==================== PIN Input ====================

/**
 * 4-digit PIN input component.
 * Shows hidden input with dark styled boxes.
 *
 * @param value Current PIN value.
 * @param onValueChange Callback when PIN changes.
 * @param modifier Optional modifier.
 */
@Composable
fun PinInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val dims = rememberDimensions()
    val focusRequester = remember { FocusRequester() }

    // A tap on the boxes focuses the hidden field below, which opens the keyboard.
    Row(
        modifier = modifier.clickable { focusRequester.requestFocus() },
        horizontalArrangement = Arrangement.spacedBy(dims.spacingM),
        verticalAlignment = Alignment.Top
    ) {
        // Show styled boxes with dots
        repeat(4) { index ->
            Box(
                modifier = Modifier
                    .size(dims.inputHeight)
                    .clip(RoundedCornerShape(dims.cornerS))
                    .background(cardBackground),
                contentAlignment = Alignment.Center
            ) {
                // Each box shows a dot once the value has at least index+1 characters. For
                // example, a value of "12" fills boxes 0 and 1 and leaves 2 and 3 empty; the
                // digits themselves are never shown.
                Text(
                    text = if (index < value.length) "●" else "",
                    color = brandGold,
                    fontSize = dims.fontXl
                )
            }
        }
    }

    // Hidden text field to capture input
    BasicTextField(
        value = value,
        onValueChange = { newValue ->
            if (newValue.length <= 4 && newValue.all { it.isDigit() }) {
                // An edit is forwarded only if the whole new value is at most four characters and
                // all digits. A paste that contains any non-digit, or that makes the value longer
                // than four, is dropped entirely rather than trimmed.
                onValueChange(newValue)
            }
        },
        modifier = Modifier.size(1.dp).focusRequester(focusRequester),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
    )
}

// ==================== Stat Card ====================

/**
 * Card displaying a statistic with icon, value, and label.
 *
 * @param icon Icon emoji or text.
 * @param value Main value to display.
 * @param label Label below the value.
 * @param modifier Optional modifier.
 * @param valueColor Color for the value text.
 */
@Composable
fun StatCard(
    icon: String,
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    valueColor: Color = textPrimary
) {
    val dims = rememberDimensions()

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(dims.cornerM))
            .background(cardBackground)
            .padding(dims.spacingM),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = icon,
                fontSize = dims.fontXxl
            )

            Spacer(modifier = Modifier.height(dims.spacingS))

            Text(
                text = value,
                color = valueColor,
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

// ==================== Status Indicator ====================

/**
 * Small status indicator showing connection state.
 *
 * @param label Label text.
 * @param isConnected Whether connected (green) or not (gray).
 * @param modifier Optional modifier.
 */
@Composable
fun StatusIndicator(
    label: String,
    isConnected: Boolean,
    modifier: Modifier = Modifier
) {
    val dims = rememberDimensions()

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(dims.spacingXs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "●",
            color = if (isConnected) statusGreen else statusGray,
            fontSize = dims.fontS
        )

        Text(
            text = label,
            color = textSubtle,
            fontSize = dims.fontXs
        )
    }
}

// ==================== Section Header ====================

/**
 * Section header with divider line.
 *
 * @param title Header text.
 * @param modifier Optional modifier.
 */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier
) {
    val dims = rememberDimensions()

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        HorizontalDivider(
            modifier = Modifier.width(dims.spacingL),
            color = textSubtle
        )

        Text(
            text = title,
            modifier = Modifier.padding(horizontal = dims.spacingS),
            color = textSubtle,
            fontSize = dims.fontS
        )

        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = textSubtle
        )
    }
}

// ==================== Hidden Settings Button ====================

/**
 * Small settings icon button.
 *
 * @param onClick Click callback.
 * @param modifier Optional modifier.
 */
@Composable
fun HiddenSettingsButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dims = rememberDimensions()

    IconButton(
        onClick = onClick,
        modifier = modifier.padding(dims.spacingS)
    ) {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Settings",
            modifier = Modifier.size(dims.iconMedium),
            tint = textSubtle
        )
    }
}

// ==================== Loading Spinner ====================

/**
 * Static loading indicator component.
 *
 * @param modifier Optional modifier.
 */
@Composable
fun LoadingSpinner(modifier: Modifier = Modifier) {
    val dims = rememberDimensions()

    // Three arc glyphs in a row
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(dims.spacingS),
        verticalAlignment = Alignment.CenterVertically
    ) {
        repeat(3) {
            Text(
                text = "◠",
                color = brandGold,
                fontSize = dims.fontXxl
            )
        }
    }
}

// ==================== Welcome Text ====================

/**
 * Welcome text with user's name.
 * Displays "Welcome back, [Name]" with appropriate styling.
 *
 * @param name User's nickname/name.
 * @param modifier Optional modifier.
 */
@Composable
fun WelcomeText(
    name: String?,
    modifier: Modifier = Modifier
) {
    val dims = rememberDimensions()

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Welcome back,",
            color = textSecondary,
            fontSize = dims.font3xl,
            fontStyle = FontStyle.Italic
        )
        // A null name renders as an empty line, so the layout height stays the same as when a name
        // is present.
        Text(
            text = name ?: "",
            color = textPrimary,
            fontSize = dims.fontUserName,
            fontWeight = FontWeight.Bold
        )
    }
}

// ==================== PIN Dialog ====================

/**
 * Dialog for entering PIN to access settings.
 *
 * @param onPinEntered Callback with entered PIN when confirmed.
 * @param onDismiss Callback when dialog is dismissed.
 * @param isError Whether to show an error state.
 */
@Composable
fun PinDialog(
    onPinEntered: (String) -> Unit,
    onDismiss: () -> Unit,
    isError: Boolean = false
) {
    val dims = rememberDimensions()
    // The PIN is kept in remembered local state, so it survives recomposition but starts empty
    // again whenever the dialog leaves and re-enters composition.
    var pin by remember { mutableStateOf("") }

    // Confirm is enabled only when the PIN has exactly four characters, and it passes the current
    // pin string to onPinEntered.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryButton(
                text = "OK",
                onClick = { onPinEntered(pin) },
                enabled = pin.length == 4
            )
        },
        dismissButton = {
            TextButton("Cancel", onDismiss)
        },
        title = { Text("Enter Settings PIN") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This field caps the length at four but does not restrict input to digits, unlike
                // PinInput.
                androidx.compose.material3.OutlinedTextField(
                    value = pin,
                    onValueChange = {
                        if (it.length <= 4) pin = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("PIN") },
                    singleLine = true,
                    colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedBorderColor = brandGold,
                        unfocusedBorderColor = textSubtle,
                        focusedLabelColor = brandGold,
                        unfocusedLabelColor = textSubtle
                    )
                )

                // The error text depends only on the isError flag from the caller; the dialog
                // never checks the PIN itself.
                if (isError) {
                    Text(
                        text = "Incorrect PIN",
                        modifier = Modifier.padding(top = dims.spacingS),
                        color = statusRed,
                        fontSize = dims.fontS
                    )
                }
            }
        },
        containerColor = surfaceDark
    )
}

// ==================== Session Chart ====================

/**
 * HR Effort data point for the session chart.
 *
 * @param t Time in seconds since session start.
 * @param hr Heart rate in BPM.
 */
data class ChartDataPoint(
    val t: Int,
    val hr: Int
)

/**
 * Canvas-based chart showing HR effort during a session.
 * Uses color-coded filled areas.
 *
 * @param data List of chart data points.
 * @param userAge User's age for calculating max HR.
 * @param modifier Optional modifier.
 */
@Composable
fun SessionChart(
    data: List<ChartDataPoint>,
    userAge: Int,
    modifier: Modifier = Modifier
) {
    val dims = rememberDimensions()
    val textMeasurer = rememberTextMeasurer()

    /**
     * With no data, a placeholder box is shown and the function returns early, so the age-based
     * maximum and the canvas are never computed.
     */
    if (data.isEmpty()) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(200.dp)
                .clip(RoundedCornerShape(dims.cornerM))
                .background(cardBackground),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "No data available",
                color = textSubtle,
                fontSize = dims.fontM
            )
        }
        return
    }

    // Estimate HR max from age
    val hrMax = (205.8 - 0.685 * userAge).toInt()

    // Convert HR to effort percentage
    fun hrToEffort(hr: Int): Int = ((hr.toFloat() / hrMax) * 100).toInt().coerceIn(0, 100)

    // Get effort zone color
    fun effortColor(effort: Int): Color = when {
        // The zone bands are lower-inclusive, each 10 wide from 50 up: 49 is easy, 50 is light, 84
        // is very hard, and 90 or above is maximum.
        effort < 50 -> zoneEasy
        effort < 60 -> zoneLight
        effort < 70 -> zoneModerate
        effort < 80 -> zoneHard
        effort < 90 -> zoneVeryHard
        else -> zoneMaximum
    }

    // Prepare data
    val effortData = data.map { hrToEffort(it.hr) }
    /**
     * Effort is heart rate as a percentage of an age-based maximum, truncated and clamped to
     * 0–100; this range of 100 matches that clamp. For example, at age 40 the maximum is 205.8 −
     * 27.4 = 178.4, truncated to 178. A heart rate of 150 then gives 150 / 178 ≈ 0.843, so the
     * effort is 84.
     */
    val effortRange = 100 // Always 0-100%
    /**
     * The fallbacks of 0 and 1 cannot be reached here because data is non-empty at this point.
     */
    val minTime = data.minOfOrNull { it.t } ?: 0
    val maxTime = data.maxOfOrNull { it.t } ?: 1
    /**
     * Forcing the range to at least 1 avoids division by zero when all points share the same t,
     * for example when there is only one point.
     */
    val timeRange = (maxTime - minTime).coerceAtLeast(1)
    /**
     * Two neighbouring points more than 10 seconds apart are not joined, so a pause in the
     * readings shows as an empty stretch in the chart.
     */
    val gapThreshold = 10 // 10 seconds gap threshold

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(dims.cornerM))
            .background(cardBackground)
            .padding(dims.spacingS)
    ) {
        // The plot area is 80 px narrower than the canvas, but it starts 65 px in, leaving a 15 px
        // right margin. For example, on a 600 px wide canvas the x values run from 65 to 585.
        val chartWidth = size.width - 80f  // Left margin for Y axis labels
        // The plot starts 10 px down and leaves 45 px below it for the time labels. For example,
        // on a 200 px tall canvas, chartHeight is 145 and the baseline is at y = 155.
        val chartHeight = size.height - 55f // Bottom margin for X axis labels
        val leftPadding = 65f
        val topPadding = 10f

        // Draw Y-axis grid lines and labels (effort %)
        val effortGridValues = listOf(0, 50, 100)
        // Only the 0, 50 and 100 percent lines are drawn. Effort maps linearly to y; for example,
        // with chartHeight 145, 50 percent sits at 10 + 145 − 72.5 = 82.5.
        effortGridValues.forEach { effort ->
            val y = topPadding + chartHeight - (effort.toFloat() / effortRange) * chartHeight
            // The dashed line spans exactly the plot width, matching the x range used by the data.
            drawLine(
                color = textSubtle.copy(alpha = 0.3f),
                start = Offset(leftPadding, y),
                end = Offset(leftPadding + chartWidth, y),
                strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f))
            )
            // Y-axis label
            drawText(
                textMeasurer = textMeasurer,
                text = "$effort%",
                topLeft = Offset(8f, y - 8f),
                style = TextStyle(color = textSubtle, fontSize = 10.sp)
            )
        }

        // Draw X-axis labels (time in minutes)
        val timeLabels = if (timeRange > 600) {
            // Spans longer than 600 seconds get a midpoint label as well as the two end labels.
            listOf(0, timeRange / 2, timeRange)
        } else {
            listOf(0, timeRange)
        }
        timeLabels.forEach { t ->
            val x = leftPadding + (t.toFloat() / timeRange) * chartWidth
            // The label shows absolute minutes, counted from minTime, with integer division. For
            // example, with minTime 30 and t 570, the label is 600 / 60 = 10m.
            val minutes = (minTime + t) / 60
            val label = "${minutes}m"
            // Shifting the label left by 10 px roughly centres the short text on its tick.
            drawText(
                textMeasurer = textMeasurer,
                text = label,
                topLeft = Offset(x - 10f, topPadding + chartHeight + 8f),
                style = TextStyle(color = textSubtle, fontSize = 10.sp)
            )
        }

        // The baseline is the 0 percent line, and the filled areas reach down to it.
        val bottomY = topPadding + chartHeight

        // The fills and lines are drawn in two separate passes, so every line segment is painted
        // over all fills. Merging the passes would let a later fill cover an earlier line.
        if (data.size >= 2) {
            // Draw semi-transparent filled areas under the curve
            for (i in 0 until data.size - 1) {
                // Each segment uses the difference between neighbouring t values in list order, so
                // the points are expected in time order.
                val timeDiff = data[i + 1].t - data[i].t

                // Skip segments that span a time gap
                if (timeDiff <= gapThreshold) {
                    val effort1 = effortData[i]
                    val effort2 = effortData[i + 1]

                    val x1 = leftPadding + ((data[i].t - minTime).toFloat() / timeRange) * chartWidth
                    val y1 = topPadding + chartHeight - (effort1.toFloat() / effortRange) * chartHeight
                    val x2 = leftPadding + ((data[i + 1].t - minTime).toFloat() / timeRange) * chartWidth
                    val y2 = topPadding + chartHeight - (effort2.toFloat() / effortRange) * chartHeight

                    // A segment's colour comes from the integer average of its two ends. For
                    // example, efforts 84 and 91 give 87, which is very hard.
                    val color = effortColor((effort1 + effort2) / 2)

                    // Draw filled area from curve to bottom
                    val fillPath = Path().apply {
                        // This quad runs from the curve down to the baseline, so each segment
                        // fills a trapezoid.
                        moveTo(x1, y1)
                        lineTo(x2, y2)
                        lineTo(x2, bottomY)
                        lineTo(x1, bottomY)
                        close()
                    }

                    // Semi-transparent fill
                    drawPath(
                        path = fillPath,
                        color = color.copy(alpha = 0.4f)
                    )
                }
            }

            // Draw the line (HR effort curve)
            for (i in 0 until data.size - 1) {
                // The gap rule here is the same as in the fill pass, so lines and fills appear and
                // disappear together.
                val timeDiff = data[i + 1].t - data[i].t

                if (timeDiff <= gapThreshold) {
                    val effort1 = effortData[i]
                    val effort2 = effortData[i + 1]

                    val x1 = leftPadding + ((data[i].t - minTime).toFloat() / timeRange) * chartWidth
                    val y1 = topPadding + chartHeight - (effort1.toFloat() / effortRange) * chartHeight
                    val x2 = leftPadding + ((data[i + 1].t - minTime).toFloat() / timeRange) * chartWidth
                    val y2 = topPadding + chartHeight - (effort2.toFloat() / effortRange) * chartHeight

                    val color = effortColor((effort1 + effort2) / 2)

                    // This draws a 3 px line over the 0.4-alpha fill of the same colour, so the
                    // curve edge stands out.
                    drawLine(
                        color = color,
                        start = Offset(x1, y1),
                        end = Offset(x2, y2),
                        strokeWidth = 3f
                    )
                }
            }
        } else if (data.size == 1) {
            // Single point
            val effort = effortData[0]
            // With a single point, t − minTime is 0, so the dot always sits at the left edge, at
            // leftPadding.
            val x = leftPadding + ((data[0].t - minTime).toFloat() / timeRange) * chartWidth
            val y = topPadding + chartHeight - (effort.toFloat() / effortRange) * chartHeight
            val color = effortColor(effort)

            // A lone point would otherwise draw nothing, because the segment loops need two
            // points.
            drawCircle(
                color = color,
                radius = 5f,
                center = Offset(x, y)
            )
        }
    }
}
