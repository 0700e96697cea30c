package com.soldenex

import com.facebook.react.ReactActivity

/** The parent app's one screen; React Native draws it, and alerts open it at soldenex://alerts. */
class MainActivity : ReactActivity()
