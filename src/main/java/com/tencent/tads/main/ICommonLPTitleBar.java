package com.tencent.tads.main;

/**
 * The landing page's title bar, as AdManager.getCommonLPTitleBar hands it on.
 */
public interface ICommonLPTitleBar {
}
