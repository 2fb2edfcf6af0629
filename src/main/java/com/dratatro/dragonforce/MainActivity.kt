package com.dratatro.dragonforce

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  /** Name of the main component registered from JavaScript. */
  override fun getMainComponentName(): String = "DragonForce"
}
