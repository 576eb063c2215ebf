package com.motorola.commandcenter.weather;

/**
 * Forecasts are stored in Fahrenheit; this gives a stored value in the chosen unit.
 */
public class TemperatureUnit {

    public static int convertTemp(int fahrenheit, String unit) {
        return "Celsius".equals(unit) ? Weather.toCelsius(fahrenheit) : fahrenheit;
    }
}
