package com.tencent.tads.main;

/** A slot that the server filled with an order this client doesn't hold; it is still reported. */
public interface ITadEmptyItem extends ITadOrder {
}
