package com.alvotro.tablet.viewmodel

import com.alvotro.tablet.data.SpareDevices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * A spare screen writes its Android ID into the identifier file that getAndroidId reads first;
 * null (the real device) removes the file, so the system ID is used again. The new ID is then
 * shown and its settings are pulled from the admin server.
 */
internal suspend fun applySpareDeviceWork(targetScreenId: String?, viewModel: MainViewModel) {
    val file = File(MainViewModel.DEVICE_ID_FILE)
    val spareId = targetScreenId?.let { SpareDevices.TABLET_DEVICE_IDS[it] }
    withContext(Dispatchers.IO) {
        if (spareId != null) file.writeText(spareId) else file.delete()
    }
    viewModel.updateAndroidId()
    viewModel.resetSettingsFromServer()
}
