package com.dordavio.blueprint.rewrite.mvi.usage.ui

class UsageTargetIconTapHandler(
  private val handler: InvalidateHandler) : Function1<Int, Unit> {
  /**
   * The index is ignored, so every tap reports the same event.
   */
  override fun invoke(index: Int) {
    handler.fragment.brainStemUsageViewModel.onUsageTargetIconTapped()
  }
}
