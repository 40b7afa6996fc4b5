/*
 * Defines the three composer modes: normal, recording and reviewing.
 */
package com.evmevik.app.ui.chat

enum class ComposerMode { NORMAL, RECORDING, REVIEWING }
