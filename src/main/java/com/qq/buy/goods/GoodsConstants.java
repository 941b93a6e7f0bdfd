/*
 * Declares a class whose body is empty, holding no constants or members.
 */
package com.qq.buy.goods;

public class GoodsConstants {
}
