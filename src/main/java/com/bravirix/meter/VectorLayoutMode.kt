package com.bravirix.meter

/** Layout mode for the vector view. */
enum class VectorLayoutMode { SURROUND5_1, SURROUND7_1, ATMOS }
