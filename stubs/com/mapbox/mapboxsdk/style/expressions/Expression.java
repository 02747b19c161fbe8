/*
 * Stand-in for the map SDK's style.expressions.Expression (the SDK's native renderer can't load
 * here): an operator with its arguments, in the style specification's array form (toArray), which
 * the stand-in map evaluates.
 */
package com.mapbox.mapboxsdk.style.expressions;

public class Expression {

    private final String operator;
    private final Object[] arguments;

    Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Interpolator linear() {
        return new Interpolator("linear");
    }

    public static Stop stop(Object stop, Object value) {
        return new Stop(stop, value);
    }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        Object[] arguments = new Object[2 + 2 * stops.length];
        arguments[0] = interpolation;
        arguments[1] = number;
        for (int i = 0; i < stops.length; i++) {
            arguments[2 + 2 * i] = stops[i].input;
            arguments[3 + 2 * i] = stops[i].output;
        }
        return new Expression("interpolate", arguments);
    }

    /** The expression as nested arrays: operator first, then the arguments. */
    public Object[] toArray() {
        Object[] array = new Object[arguments.length + 1];
        array[0] = operator;
        for (int i = 0; i < arguments.length; i++) {
            array[i + 1] = arguments[i] instanceof Expression ? ((Expression) arguments[i]).toArray() : arguments[i];
        }
        return array;
    }

    public static class Stop {

        private final Object input;
        private final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }

    public static class Interpolator extends Expression {

        Interpolator(String type) {
            super(type);
        }
    }
}
