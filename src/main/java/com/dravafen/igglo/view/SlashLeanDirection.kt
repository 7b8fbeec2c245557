package com.dravafen.igglo.view

/** Slash leans toward given directionality. */
enum class SlashLeanDirection {
	// absolute directionality
	LEFT, RIGHT,
	// RTL/LTR-based directionality
	START, END
}
