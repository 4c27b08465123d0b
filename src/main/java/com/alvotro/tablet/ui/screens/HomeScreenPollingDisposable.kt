/*
 * Ends MainViewModel polling when the Compose disposable effect that returned this object is
 * disposed.
 */
package com.alvotro.tablet.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.alvotro.tablet.viewmodel.MainViewModel

class HomeScreenPollingDisposable(
    private val viewModel: MainViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopPolling()
    }
}
