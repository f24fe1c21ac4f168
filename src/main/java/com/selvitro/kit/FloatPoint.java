/*
 * Mutable pair of float coordinates, x and y, held in public fields.
 */
package com.selvitro.kit;

public class FloatPoint {
    public FloatPoint(){

    }
    public FloatPoint(float x, float y){
        this.x=x;
        this.y=y;
    }
    public float x;
    public float y;
}
