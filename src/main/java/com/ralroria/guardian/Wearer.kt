package com.ralroria.guardian

/** Who is wearing a shared device during a shift. */
data class Wearer(val staffId: String, val name: String)
