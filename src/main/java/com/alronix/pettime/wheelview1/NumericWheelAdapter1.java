package com.alronix.pettime.wheelview1;

/**
 * The whole numbers from min to max, both included, as plain unpadded text.
 */
public class NumericWheelAdapter1 extends ArrayWheelAdapter1<String> {

    public NumericWheelAdapter1(int min, int max) {
        super(numbers(min, max));
    }

    private static String[] numbers(int min, int max) {
        String[] numbers = new String[Math.max(0, max - min + 1)];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = String.valueOf(min + i);
        }
        return numbers;
    }
}
