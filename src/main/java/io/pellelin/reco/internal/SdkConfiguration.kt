/*
 * Holds the container id read from the application's manifest metadata.
 */
package io.pellelin.reco.internal

internal class SdkConfiguration(val containerId: String)
