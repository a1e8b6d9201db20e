package com.example.chessapp.settings

import android.content.Context

/** Sync settings of the app; the About screen only constructs it. */
class SyncSettings(context: Context)
