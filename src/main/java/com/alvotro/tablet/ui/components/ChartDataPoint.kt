package com.alvotro.tablet.ui.components

// Chart data point for heart rate chart
data class ChartDataPoint(val t: Int, val hr: Int)
