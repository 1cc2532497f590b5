package com.tencent.ads.common.dataservice.lives;

/**
 * A live listener that works on the answer's ads before it is told of them (through its
 * LiveRequestListener.validate: it fetches their images or materials off the main thread).
 */
public interface LiveItemProcessor {
}
