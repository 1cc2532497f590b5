package com.tencent.ads.data;

/** The ticker of a rich media ad; a splash has none. */
public class AdTickerInfo {
}
