package com.renravik.vrxt.databinding

/** The view binding that MainActivity declares; the app has no layout, so it binds no views. */
class ActivityMainBinding
