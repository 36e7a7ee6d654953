package com.lorrara.android.mct

const val PREF_NAME = "MCT"
