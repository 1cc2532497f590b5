package com.tencent.tads.main;

/**
 * The host app's settings, as AdManager.getAdConfig hands them on.
 */
public interface IAdConfig {
}
