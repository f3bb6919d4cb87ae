package com.bravirix.meter

/** Values and set-up shared by the previews. */
object SharedConstants {
    /**
     * Runs a fixed sample level through a channel's update chain (UDP peak and RMS, then the
     * buffered peak and hold) and sets a mid phase, so a preview shows lit segments and a readout.
     */
    fun configureChannelChain(data: ChannelData) {
        // Follows the channel's update order: the UDP peak and RMS first, then the buffered peak
        // that drives the hold.
        data.updatePeakUDP(-12.0)
        data.updateRMSUDP(-18.0)
        data.updatePeak(-12.0)
        data.phase = 128
    }
}
