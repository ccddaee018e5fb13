package com.neusoft.kora.data.order;

import java.io.Serializable;

/**
 * One off-peak price entry of an order. No code reads its contents, so it keeps none; it is
 * Serializable because it travels inside an Order.
 */
public class CheaperList implements Serializable {

}
