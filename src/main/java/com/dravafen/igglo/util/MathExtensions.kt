/*
 * Float and Double maths helpers and clamped colour and float interpolation. Float overloads go
 * through the java.lang.Math Double functions and convert back to Float.
 */
package com.dravafen.igglo.util

import android.animation.ArgbEvaluator
import android.animation.FloatEvaluator
import android.graphics.Point

fun atan2(x: Double, y: Double) = Math.atan2(x, y)
fun atan2(x: Float, y: Float) = atan2(x.toDouble(), y.toDouble()).toFloat()
fun cos(value: Double) = Math.cos(value)
fun cos(value: Float) = cos(value.toDouble()).toFloat()
/**
 * The Int differences are squared in Int arithmetic before the sum is converted to Double.
 */
fun distance(p1: Point, p2: Point) = Math.sqrt((square(p1.x - p2.x) + square(p1.y - p2.y)).toDouble())
fun distance(x1: Float, y1: Float, x2: Float, y2: Float) = sqrt(square(x1 - x2) + square(y1 - y2))
fun hypot(x: Float, y: Float) = Math.hypot(x.toDouble(), y.toDouble()).toFloat()
fun roundToInt(value: Float): Int = Math.round(value)
fun roundToLong(value: Double): Long = Math.round(value)
fun sin(value: Double) = Math.sin(value)
fun sin(value: Float) = sin(value.toDouble()).toFloat()
fun sqrt(value: Double) = Math.sqrt(value)
fun sqrt(value: Float) = sqrt(value.toDouble()).toFloat()
fun toDegrees(value: Float) = Math.toDegrees(value.toDouble()).toFloat()
fun toRadians(value: Float) = Math.toRadians(value.toDouble()).toFloat()

fun square(v: Float) = v * v
fun square(v: Int) = v * v

/**
 * One shared evaluator of each kind serves every call; the evaluate methods used here keep no
 * state between calls.
 */
private val argbEvaluator = ArgbEvaluator()
private val floatEvaluator = FloatEvaluator()

fun evaluateArgb(fraction: Float, startValue: Int, endValue: Int): Int {
    // The fraction is clamped to 0..1, so 1.5 returns endValue and -0.2 returns startValue.
    return argbEvaluator.evaluate(fraction.coerceIn(0.0f, 1.0f), startValue, endValue) as Int
}

fun evaluateFloat(fraction: Float, startValue: Float, endValue: Float) : Float {
    // Same clamping as evaluateArgb: with a fraction of 0.5, start 10 and end 20, the result is
    // 15.
    return floatEvaluator.evaluate(fraction.coerceIn(0.0f, 1.0f), startValue, endValue).toFloat()
}
