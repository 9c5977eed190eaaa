/*
 * Mutable holder for an x/y text start point, filled and returned by the watch face's centering
 * calculation.
 */
package com.garvero.weekly.model;

public class OriginPosition {

    public float startX;
    public float startY;

}
