package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

/** Build the nav back-stack in saveable state. See [NavStack]. */
@Composable
fun rememberNavStack(): NavStack =
    rememberSaveable(saver = NavStack.saver) { NavStack() }
