/*
 * Empty base class extended by the playback and real-video start-up acknowledgements.
 */
package com.zw.common.domain.t809.body.module;

public class MainModule {
}
