/*
 * Declares an empty interface that other types may implement as a marker.
 */
package com.taptap.sdk.core

interface TapTapSdkBaseOptions
