package com.dratatro.dragonforce

import com.dratatro.dragonforce.tls.KeyChainCertificateProvider
import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  // Held while shown, so the KeyChain grant and chooser have an activity to run in.
  override fun onResume() {
    super.onResume()
    KeyChainCertificateProvider.setActivity(this)
  }

  override fun onPause() {
    KeyChainCertificateProvider.setActivity(null)
    super.onPause()
  }
}
